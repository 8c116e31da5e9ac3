/*
 * Waits for the vehicle to move: each GPS fix goes into a RecentGpsBuffer. Once its maximum
 * distance passes 500.0, the state logs a possible trip start and moves to IN_DRIVE. Activity,
 * motion and timeout keep the state, and any message moves to MANUAL_DRIVE. The detection mode
 * with ordinal 1 moves to END. enter picks by previous state whether to restart sensors and create
 * the buffer. onEnter picks which GPS batch, if any, to save.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.SdkClock;

public class ReadyForDriveState extends TripStateMachine2 {

    private RecentGpsBuffer tripDetector;

    /**
     * Set by the first fix past the distance and never cleared, so the log keys are written once
     * per instance.
     */
    private boolean tripStarted = false;

    ReadyForDriveState(TripStateMachine machine) {
        super(DetectionState.HIGH_POWER_READY_FOR_DRIVE, machine,
                ActivityConfidence.ActivityType.UNKNOWN.getValue());
    }

    @Override
    public DetectionState nextStateOnActivity(RecognizedActivity activity) {
        return state.state;
    }

    @Override
    public DetectionState endTripOnTimeout() {
        return state.state;
    }

    @Override
    public DetectionState nextStateOnGps(GPS gps) {
        tripDetector.addPoint(gps);
        // Every fix past the threshold returns IN_DRIVE, but the window start time and reason code
        // 3 are logged only the first time.
        if (tripDetector.getMaxDistance() > 500.0) {
            long startTimestamp = tripDetector.getWindowStartTime();
            if (!tripStarted) {
                tripStarted = true;
                state.eventLog.putLong("kMaybeTripStartTimestamp", startTimestamp);
                state.eventLog.putInt("kTripStartReason", 3);
            }
            return DetectionState.IN_DRIVE;
        }
        return state.state;
    }

    @Override
    public DetectionState nextStateOnMotion(Motion motion) {
        return state.state;
    }

    @Override
    public DetectionState nextStateOnMessage(String message) {
        return DetectionState.MANUAL_DRIVE;
    }

    @Override
    public DetectionState nextStateOnStopManualDrive() {
        // Reports the call and stays in this state.
        reportIllegalState("Manual Drive end cannot be called in state: " + state.state.name());
        return state.state;
    }

    @Override
    public void enter(StateHolder prevState, TripManager tripManager, TransitionContext curState) {
        // Dispatch on the ordinal of the previous state.
        switch (prevState.state.ordinal()) {
            // The GPS buffer is created on entry from any other state, so nextStateOnGps and
            // onEnter always have one. Only entry from ordinal 0 also starts the sensors.
            case 0:
                // Collection is stopped before a buffer stamped with the current time is created,
                // and sensors start after.
                tripManager.stopDataCollection();
                tripDetector = new RecentGpsBuffer(SdkClock.getCurrentTime());
                tripManager.startSensors();
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // These ordinals are reported as illegal but still get a fresh buffer.
                reportIllegalState("Illegal state transition");
                tripDetector = new RecentGpsBuffer(SdkClock.getCurrentTime());
                break;
            // Ordinal 3 and ordinals above 9 leave tripDetector unchanged.
            default:
                break;
        }
    }

    @Override
    public void onEnter(StateHolder prevState, TripManager tripManager) {
        // Dispatch on the ordinal of the previous state.
        int ordinal = prevState.state.ordinal();
        // From ordinal 4 the buffered recent points are saved; from 7, 8 or 9 a null batch is
        // saved; any other ordinal saves nothing.
        if (ordinal != 4) {
            if (ordinal == 7 || ordinal == 8 || ordinal == 9) {
                tripManager.saveGpsBatch(null);
            }
        } else {
            tripManager.saveGpsBatch(tripDetector.getRecentPoints());
        }
    }

    @Override
    protected DetectionState nextStateForMode(GallevoDriveDetectionMode gallevoDriveDetectionMode) {
        // Only the mode with ordinal 1 ends detection; any other mode keeps this state.
        if (gallevoDriveDetectionMode.ordinal() != 1) {
            return state.state;
        }
        return DetectionState.END;
    }
}
