/*
 * Shared base for sensor consumers. The constructor keeps the application context, the system
 * SensorManager and a Handler from SensorUpdateThread, and registerSensor passes that handler so
 * sensor callbacks for this listener are delivered on it. Subclasses implement onStart and onStop,
 * usually through the register and unregister helpers, and start and stop skip calling them when
 * the started flag already matches the requested state.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.gallevo.sdk.utilities.SdkLogger;

/**
 * Base class for Motion sensors
 */
public abstract class BaseMotionManager implements SensorEventListener {

  /**
   * Number of microseconds in a second
   */
  public static final int MICROS_PER_SECOND = (int) Math.pow(10, 6);

  private Context appContext;

  private SensorManager sensorManager;

  private Handler handler;

  private boolean started;

  public BaseMotionManager(Context context) {
    this.appContext = context.getApplicationContext();
    this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    handler = SensorUpdateThread.getHandler();
  }

  protected boolean hasSensor(int type) {
    // getDefaultSensor returns null when the device has no sensor of this type.
    return sensorManager.getDefaultSensor(type) != null;
  }

  protected abstract void onStart();

  protected abstract void onStop();

  public void start() {
    boolean alreadyStarted = false;

    synchronized (this) {
      alreadyStarted = started;
    }

    if (alreadyStarted) {
      return;
    }

    onStart();
    // The flag is set only after onStart returns, so an exception thrown from onStart leaves the
    // manager marked as stopped.
    started = true;

    SdkLogger.debug("BaseMotionManager", "start", getClass() + ":Started motion updates");
  }

  public void stop() {
    boolean alreadyStopped = false;
    synchronized (this) {
      alreadyStopped = !started;
    }

    if (alreadyStopped) {
      return;
    }

    onStop();
    started = false;
  }

  protected synchronized void unregisterSensors() {
    // Removes this listener from every sensor it was registered for, whatever the type.
    sensorManager.unregisterListener(this);
  }

  protected synchronized boolean registerSensor(int type, int samplingPeriodUs) {
    Sensor sensor = sensorManager.getDefaultSensor(type);
    // The listener is this object, so readings arrive in the subclass's onSensorChanged on the
    // shared handler's thread.
    return sensorManager.registerListener(this, sensor, samplingPeriodUs, handler);
  }

  protected boolean containsNaN(float[] values) {
    for (float v : values) {
      if (Float.isNaN(v)) {
        return true;
      }
    }

    return false;
  }

  protected Context getAppContext() {
    return appContext;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
