/*
 * Trip-start detection modes with fixed integer codes from 0 to 4, exposed through IntValued and
 * mapped back by fromValue.
 */
package com.gallevo.sdk.engine;

/**
 * How the SDK detects trip starts on Android.
 */
public enum DetectionMode implements com.gallevo.sdk.engine.IntValued {
  Default(0),
  NoGoogleActivityRecognitionMode(1),
  FallbackNoPowerLocation(2),
  Geofence(3),
  DeviceBasedGeofence(4);

  public final int value;

  DetectionMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /** The constant with the given value, or null for an unknown value. */
  public static DetectionMode fromValue(int value) {
    for (DetectionMode item : values()) {
      if (item.value == value) {
        return item;
      }
    }
    return null;
  }
}
