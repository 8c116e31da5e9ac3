/*
 * Collects readings from several Android sensors into one shared Motion.Builder and hands periodic
 * snapshots to a listener. onSensorChanged writes into the builder under the object's lock,
 * deriving orientation and world-frame acceleration from gravity and magnetic readings. A
 * single-thread executor runs MotionSampler at a fixed delay; each run copies the builder under
 * the same lock, stamps it, and posts it to the main looper. onStart registers the sensors and
 * schedules the sampler. onStop unregisters them, cancels the sampler and shuts the executor down.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SdkConstants;
import com.gallevo.sdk.utilities.LoggingScheduledExecutor;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SensorHub extends BaseMotionManager {
    /**
     * Last gravity vector, either from the gravity sensor or from the accelerometer filter.
     * Together with geomagnetic, it is needed before a rotation matrix can be computed.
     */
    private float[] gravity;
    private GravityFilter linearFilter;
    private Listener listener;
    private int rate;
    private ScheduledFuture<?> pollFuture;
    private float[] geomagnetic;
    /**
     * Last successful 3x3 row-major rotation matrix. It stays null until both gravity and
     * geomagnetic are known. Until then, linear acceleration is dropped and orientation is not
     * set.
     */
    private float[] rotationMatrix;
    /**
     * Never reset between samples, so each snapshot repeats the last value of any sensor that has
     * not reported since.
     */
    private Motion.Builder motionBuilder;
    private LoggingScheduledExecutor executor;


    public interface Listener {
        void onMotion(Motion motion);
    }

    /**
     * Wires the hub so that every sampled Motion is saved to the given DataStore.
     */
    public static SensorHub create(Context context, DataStore dataStore) {
        Listener listener = new Listener() {
            @Override
            public void onMotion(Motion motion) {
                dataStore.save(motion);
            }
        };
        return new SensorHub(context, listener, SdkConstants.SENSOR_RATE);
    }

    private void updateOrientation() {

        // If getRotationMatrix fails, the previous matrix is kept, so orientation continues from
        // the last good value.
        if (gravity != null && geomagnetic != null) {
            float[] rotationMatrix = new float[9];
            if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                this.rotationMatrix = rotationMatrix;
            }
        }
        if (rotationMatrix != null) {

            // Pitch, roll and yaw are read straight from entries of the row-major matrix kept in
            // the rotationMatrix field.
            motionBuilder.setPitch(Math.asin(-rotationMatrix[5]));
            motionBuilder.setRoll(Math.atan2(rotationMatrix[2], rotationMatrix[8]));
            motionBuilder.setYaw(Math.atan2(rotationMatrix[3], rotationMatrix[4]));
        }
    }

    private void updateLinearAcceleration(float[] linearAcceleration) {
        float[] fixedLinearAcceleration = null;

        if (rotationMatrix != null) {
                // rotate the device-frame acceleration into the world frame
                fixedLinearAcceleration = new float[3];
                fixedLinearAcceleration[0] = rotationMatrix[0] * linearAcceleration[0] + rotationMatrix[1] * linearAcceleration[1] + rotationMatrix[2] * linearAcceleration[2];
                fixedLinearAcceleration[1] = rotationMatrix[3] * linearAcceleration[0] + rotationMatrix[4] * linearAcceleration[1] + rotationMatrix[5] * linearAcceleration[2];
                fixedLinearAcceleration[2] = rotationMatrix[6] * linearAcceleration[0] + rotationMatrix[7] * linearAcceleration[1] + rotationMatrix[8] * linearAcceleration[2];


        }
        // Null until the first rotation matrix exists, so early readings do not touch the builder.
        if (fixedLinearAcceleration != null) {
            motionBuilder.setAccelerationX(fixedLinearAcceleration[0]);
            motionBuilder.setAccelerationY(fixedLinearAcceleration[1]);
            motionBuilder.setAccelerationZ(fixedLinearAcceleration[2]);
        }
    }


    @Override
    protected synchronized void onStop() {
        // Requires onStart to have run first, because pollFuture is only assigned there.
        unregisterSensors();
        gravity = null;
        geomagnetic = null;
        // A soft cancel first lets a sample already running finish. The code then waits up to 5
        // seconds, and the outcome is checked with isDone instead of through the swallowed
        // exceptions.
        pollFuture.cancel(false);
        try {
            pollFuture.get(5L, TimeUnit.SECONDS);
        } catch (CancellationException e) {
        } catch (ExecutionException e2) {
        } catch (InterruptedException e3) {
        } catch (TimeoutException e4) {
        }
        if (!pollFuture.isDone()) {
            // The sampler did not stop within the wait, so its thread is interrupted.
            pollFuture.cancel(true);
        }
        // The executor cannot be reused after this, which is why onStart replaces a shut-down one.
        executor.shutdown();
        SdkLogger.debug("MotionManager", "handleStop", "Stopped motion updates", new Object[0]);
    }


    @Override
    public synchronized void onSensorChanged(SensorEvent sensorEvent) {
        boolean z = true;
        if (sensorEvent != null) {
            // An event whose values contain any NaN is discarded whole.
            if (sensorEvent.values != null && !containsNaN(sensorEvent.values)) {
                switch (sensorEvent.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        if (linearFilter != null) {
                            // A null result leaves gravity and orientation untouched and drops
                            // this reading.
                            float[] fliteredLinear = linearFilter.filterGravity(sensorEvent.values, SdkClock.getCurrentTime());
                            if (fliteredLinear != null) {
                                gravity = fliteredLinear;

                                updateOrientation();
                                // Subtracting the filtered gravity from the raw reading gives the
                                // linear part. For example, a raw z of 10.0 with a filtered z of
                                // 9.8 gives 0.2.
                                updateLinearAcceleration(new float[]{
                                        sensorEvent.values[0] - fliteredLinear[0],
                                        sensorEvent.values[1] - fliteredLinear[1],
                                        sensorEvent.values[2] - fliteredLinear[2]
                                });
                                break;
                            }
                        }
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        geomagnetic = sensorEvent.values.clone();
                        updateOrientation();
                        break;
                    case Sensor.TYPE_GYROSCOPE:
                        motionBuilder.setGyroscopeX(sensorEvent.values[0]);
                        motionBuilder.setGyroscopeY(sensorEvent.values[1]);
                        motionBuilder.setGyroscopeZ(sensorEvent.values[2]);
                        break;
                    case Sensor.TYPE_PROXIMITY:
                        // A reading at or below 2.0 sets proximity to true, and anything above
                        // sets false.
                        if (sensorEvent.values[0] > 2.0) {
                            z = false;
                        }
                        motionBuilder.setProximity(z);
                        break;
                    case Sensor.TYPE_GRAVITY:
                        // Cloned because the framework may reuse the event's values array.
                        gravity = sensorEvent.values.clone();
                        updateOrientation();
                        break;
                    case Sensor.TYPE_LINEAR_ACCELERATION:
                        updateLinearAcceleration(sensorEvent.values);
                        break;
                    case Sensor.TYPE_ROTATION_VECTOR:

                        float[] quaternion = new float[4];
                        // With a fourth value, the reading already carries the scalar part of the
                        // quaternion.
                        if (sensorEvent.values.length >= 4) {
                            quaternion[0] = sensorEvent.values[3];
                        } else {
                            // With only x, y and z, w is derived from the unit-length rule as
                            // sqrt(1 - x² - y² - z²), clamped to 0 if rounding makes it negative.
                            // For example, x = 0.6, y = 0, z = 0 gives sqrt(0.64) = 0.8.
                            quaternion[0] = (((1.0f - (sensorEvent.values[0] * sensorEvent.values[0])) - (sensorEvent.values[1] * sensorEvent.values[1])) - (sensorEvent.values[2] * sensorEvent.values[2]));
                            quaternion[0] = quaternion[0] > 0.0f ? (float) Math.sqrt(quaternion[0]) : 0.0f;
                        }
                        quaternion[1] = sensorEvent.values[0];
                        quaternion[2] = sensorEvent.values[1];
                        quaternion[3] = sensorEvent.values[2];

                        motionBuilder.setQuaternionX(quaternion[1]);
                        motionBuilder.setQuaternionY(quaternion[2]);
                        motionBuilder.setQuaternionZ(quaternion[3]);
                        motionBuilder.setQuaternionW(quaternion[0]);
                        break;
                }
            }
        }
    }


    static Motion buildMotion(SensorHub sensorHub) {
        Motion a;
        // Locks the same monitor as the synchronized onSensorChanged, so a snapshot never mixes
        // fields from the middle of an update.
        synchronized (sensorHub) {
            a = sensorHub.motionBuilder.build();
        }
        return a;
    }


    private class MotionSampler implements Runnable {
        private MotionSampler() {
        }


        @Override
        public void run() {
            final Motion sampled = SensorHub.buildMotion(SensorHub.this);
            // The sampling time is taken on the executor thread, before the hop to the main
            // thread.
            sampled.timestamp = SdkClock.getCurrentTime();

            // The listener runs on the main looper. The second timestamp records when the sample
            // arrived there, so the gap between the two shows the posting delay.
            TaskRunner.post(getAppContext(), new Runnable() {

                @Override
                public void run() {
                    SdkUtils.assertOnMainLooper();
                    Motion received = new Motion.Builder(sampled).setReceivedAtTimestamp(SdkClock.getCurrentTime()).build();

                    listener.onMotion(received);
                }
            });
        }
    }

    private SensorHub(Context context, Listener listener, int i) {
        super(context);
        this.gravity = null;
        this.geomagnetic = null;
        this.rotationMatrix = null;
        this.motionBuilder = new Motion.Builder();
        this.listener = listener;
        this.rate = i;
        // One thread, so sampler runs never overlap.
        this.executor = new LoggingScheduledExecutor(1, new NamedThreadFactory("ZDExecService2"));
        this.linearFilter = new GravityFilter();
    }

    @Override
    protected synchronized void onStart() {

        // Converts the rate in events per second into a period in microseconds. For example, a
        // rate of 50 with a MICROS_PER_SECOND of 1000000 gives 20000.
        int sensorEvents = (int) (1.0f / this.rate * BaseMotionManager.MICROS_PER_SECOND);
        // Without a magnetometer, a fixed vector stands in so that getRotationMatrix can still
        // work from gravity alone.
        if (!hasSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
            // fallback magnetic field when no magnetometer is present
            geomagnetic = new float[]{11.0f, 54.0f, -21.0f};
        }
        registerSensor(Sensor.TYPE_PROXIMITY, sensorEvents);
        registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, sensorEvents);
        // The raw accelerometer is registered only when the device has no linear-acceleration
        // sensor. In that case, gravity is estimated by linearFilter.
        if (hasSensor(Sensor.TYPE_LINEAR_ACCELERATION)) {
            registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, sensorEvents);
        } else {
            registerSensor(Sensor.TYPE_ACCELEROMETER, sensorEvents);
        }
        registerSensor(Sensor.TYPE_GYROSCOPE, sensorEvents);
        // Half of sensorEvents is passed for the magnetic, gravity and rotation-vector sensors.
        int samplingRate = sensorEvents / 2;
        registerSensor(Sensor.TYPE_MAGNETIC_FIELD, samplingRate);
        registerSensor(Sensor.TYPE_GRAVITY, samplingRate);
        registerSensor(Sensor.TYPE_ROTATION_VECTOR, samplingRate);

        // Needed when start follows a stop, because onStop shuts the executor down.
        if (executor.isShutdown()) {
            executor = new LoggingScheduledExecutor(1, new NamedThreadFactory("ZDExecService2"));
        }
        // The first sample comes one period after start, and later ones come one period after the
        // previous one finishes.
        pollFuture = executor.scheduleWithFixedDelay(new MotionSampler(), sensorEvents, sensorEvents, TimeUnit.MICROSECONDS);
        SdkLogger.debug("MotionManager", "handleStart", "Started motion updates", new Object[0]);
    }
}
