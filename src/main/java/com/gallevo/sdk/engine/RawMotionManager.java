/*
 * Streams accelerometer, rotation-vector and pressure readings to a listener. onStart registers
 * the three sensors and onStop unregisters them. Each sensor event is checked, stamped with
 * wall-clock milliseconds, converted to a data object, and delivered by posting a runnable through
 * TaskRunner rather than calling the listener inline. All three methods synchronize on the
 * instance, so start, stop and event handling never overlap.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

public class RawMotionManager extends BaseMotionManager {

  private MotionListener listener;

  RawMotionManager(Context context, MotionListener listener) {
    super(context);
    this.listener = listener;
  }

  @Override
  synchronized protected void onStart() {
    SdkLogger.debug("RawMotionManager", "handleStart", "Started motion updates");
    registerSensor(Sensor.TYPE_ACCELEROMETER, (int) (0.01f * MICROS_PER_SECOND)); //100Hz
    registerSensor(Sensor.TYPE_ROTATION_VECTOR, (int) (0.01f * MICROS_PER_SECOND)); //100Hz
    registerSensor(Sensor.TYPE_PRESSURE, (int) (0.2f * MICROS_PER_SECOND)); //5Hz
  }

  @Override
  synchronized protected void onStop() {
    unregisterSensors();
    SdkLogger.debug("RawMotionManager", "handleStop", "Stopped motion updates");
  }

  @Override
  synchronized public void onSensorChanged(final SensorEvent event) {
    // Null or NaN-containing readings are dropped before any object is built, so the listener
    // never sees them.
    if (event == null || event.values == null || containsNaN(event.values)) {
      return;
    }

    // SensorEvent timestamps are nanoseconds; for example 5,000,000,000 ns becomes 5,000 ms before
    // conversion to wall-clock time.
    long millis = event.timestamp / 1000000L;
    long timestamp = SdkClock.toWallClock(millis);

    Runnable runnable = null;
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER: {
        final AccidentRawAccelerometer accelerometer = new AccidentRawAccelerometer();
        accelerometer.accelerationX = event.values[0];
        accelerometer.accelerationY = event.values[1];
        accelerometer.accelerationZ = event.values[2];
        accelerometer.timestamp = timestamp;

        // The reading is captured in a final local so the posted runnable delivers exactly this
        // sample.
        runnable = new Runnable() {
          @Override
          public void run() {
            listener.onRawAccelerometer(accelerometer);
          }
        };
        break;
      }
      case Sensor.TYPE_ROTATION_VECTOR: {
        float[] quaternion = new float[4];
        // Uses the scalar part at index 3 when the sensor supplies it. Otherwise it rebuilds the
        // scalar as sqrt(1 - x² - y² - z²), clamped to 0 when rounding makes the value negative;
        // for example x = 0.6, y = z = 0 gives 0.8.
        if (event.values.length >= 4) {
          quaternion[0] = event.values[3];
        } else {
          quaternion[0] = 1 - event.values[0] * event.values[0] -
              event.values[1] * event.values[1] - event.values[2] * event.values[2];
          quaternion[0] = quaternion[0] > 0 ? (float) Math.sqrt(quaternion[0]) : 0;
        }
        // The quaternion is ordered [w, x, y, z].
        quaternion[1] = event.values[0];
        quaternion[2] = event.values[1];
        quaternion[3] = event.values[2];
        double[] eulerAngles = new double[3];

        // roll
        eulerAngles[0] = Math.atan2(2 * (quaternion[1] * quaternion[3] + quaternion[2] *
                quaternion[0]), -(quaternion[1] * quaternion[1]) - quaternion[2] * quaternion[2] +
                quaternion[3] * quaternion[3] + quaternion[0] * quaternion[0]);

        // pitch
        eulerAngles[1] = Math.asin(-2 * (quaternion[2] * quaternion[3] - quaternion[1] *
            quaternion[0]));

        // yaw
        eulerAngles[2] = Math.atan2(2 * (quaternion[1] * quaternion[2] + quaternion[3] *
                quaternion[0]), -(quaternion[1] * quaternion[1]) + quaternion[2] * quaternion[2] -
                quaternion[3] * quaternion[3] + quaternion[0] * quaternion[0]);

        final AccidentMotion motion = new AccidentMotion.Builder().
            setRoll(eulerAngles[0]).
            setPitch(eulerAngles[1]).
            setYaw(eulerAngles[2]).setTimestamp(timestamp).build();

        runnable = new Runnable() {
          @Override
          public void run() {
            listener.onAccidentMotion(motion);
          }
        };
        break;
      }
      case Sensor.TYPE_PRESSURE: {
        final Barometer barometer = new Barometer();
        barometer.pressure = event.values[0];
        barometer.timestamp = timestamp;

        runnable = new Runnable() {
          @Override
          public void run() {
            listener.onBarometer(barometer);
          }
        };
        break;
      }
    }
    // Sensor types other than the three registered leave runnable null, so nothing is posted.
    if (runnable != null) {
      TaskRunner.post(getAppContext(), runnable);
    }
  }

  /**
   * Interface used to listen for raw motion events.
   */
  public interface MotionListener {
    /**
     * Called when an accelerometer reading is received.
     *
     * @param rawAccelerometer The raw accelerometer reading which was received.
     */
    void onRawAccelerometer(AccidentRawAccelerometer rawAccelerometer);

    /**
     * Called when an orientation reading of the phone is received.
     *
     * @param motion The motion reading which was received.
     */
    void onAccidentMotion(AccidentMotion motion);

    /**
     * Called when pressure is received.
     *
     * @param barometer The pressure reading which was received.
     */
    void onBarometer(Barometer barometer);
  }
}
