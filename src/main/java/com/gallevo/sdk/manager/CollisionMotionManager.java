/*
 * Relays accident-detection motion from a RawMotionManager to a TripProcessor, stamping each
 * sample with the SdkClock time at which it arrived. The constructor builds a listener and passes
 * it to LocationProviderFactory.createActivityProvider, so the source exists from construction but
 * is only started by startMotionUpdates. A flag pairs start and stop calls: a repeated start, or a
 * stop before any start, is logged and ignored.
 */
package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.engine.LocationProviderFactory;
import com.gallevo.sdk.engine.RawMotionManager;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

public class CollisionMotionManager {
    private RawMotionManager.MotionListener motionListener;
    private RawMotionManager motionSource;

    private boolean motionUpdatesStarted;

    public CollisionMotionManager(Context context, TripProcessor tripProcessor) {
        motionListener = new RawMotionManager.MotionListener() {
            @Override
            public void onRawAccelerometer(AccidentRawAccelerometer accel) {
                // Raw accelerometer and barometer samples are stamped in place, so the
                // TripProcessor receives the same object with receivedAtTimestamp set.
                accel.receivedAtTimestamp = SdkClock.getCurrentTime();

                tripProcessor.onRawAccelerometer(accel);
            }

            @Override
            public void onAccidentMotion(AccidentMotion motion) {
                // AccidentMotion is instead rebuilt through its Builder, seeded from the incoming
                // motion, and the rebuilt instance is forwarded rather than the original.
                AccidentMotion accidentMotion = new AccidentMotion.Builder(motion)
                                                    .setReceivedAtTimestamp(SdkClock.getCurrentTime())
                                                    .build();
                tripProcessor.onAccidentMotion(accidentMotion);
            }

            @Override
            public void onBarometer(Barometer barometer) {
                barometer.receivedAtTimestamp = SdkClock.getCurrentTime();

                tripProcessor.onBarometer(barometer);
            }
        };

        motionSource = LocationProviderFactory.createActivityProvider(context, motionListener);
    }

    public void startMotionUpdates() {
        if (motionUpdatesStarted) {
            SdkLogger.debug("CollisionMotionManager", "startMotionUpdates",
                            "Cannot restart CollisionMotionManager");
            return;
        }

        motionSource.start();
        // The flag is set only after start() returns, so if start throws, the manager stays
        // stopped and a later call can try again.
        motionUpdatesStarted = true;

        SdkLogger.debug("CollisionMotionManager", "startMotionUpdates",
                        "Started motion updates for accident detection");
    }

    public void stopMotionUpdates() {
        if (!motionUpdatesStarted) {
            SdkLogger.debug("CollisionMotionManager", "stopMotionUpdates",
                            "Cannot stop, Accident motion manager not started.");
            return;
        }

        motionSource.stop();
        motionUpdatesStarted = false;

        SdkLogger.debug("CollisionMotionManager", "stopMotionUpdates",
                        "Stopped motion updates for accident detection");
    }
}
