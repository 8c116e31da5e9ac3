/*
 * Tells the native detector library which sensors the device has. At construction it reads each
 * flag once from DeviceInfo.detect with the application context and copies it into the matching
 * CSensors setter.
 */
package com.gallevo.sdk.cpp;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.CSensors;
import com.gallevo.sdk.data.DeviceInfo;

public class SensorsAdapter extends CSensors {
  public SensorsAdapter(Context appContext) {
    super();
    final DeviceInfo deviceInfo = DeviceInfo.detect(appContext);
    setAccelerometerAvailable(deviceInfo.isAccelerometerAvailable());
    setGpsAvailable(deviceInfo.isGpsAvailable());
    setGravityAvailable(deviceInfo.isGravityAvailable());
    setGyroscopeAvailable(deviceInfo.isGyroscopeAvailable());
    setMagnetometerAvailable(deviceInfo.isMagnetometerAvailable());
    setProximityAvailable(deviceInfo.isProximityAvailable());
  }
}
