/*
 * Drives the drive-ending phase of trip detection: each handler takes one activity, GPS, motion,
 * message or mode event and returns the next DetectionState, falling back to state.state when
 * nothing decides. Activity and GPS evidence can send the trip back to IN_DRIVE, walking signals
 * from callbacks.eventBus hand it to DRIVE_ENDING_BY_WALKING, and several checks end it with a
 * reason stored under kTripEndReason. The shared checkTimeout ends the trip once an event's time
 * is more than 300 seconds past the start time taken in the constructor.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.SdkClock;

import java.util.ArrayList;

public class DriveEndingState extends TripStateMachine2 {
    /**
     * Every GPS fix that passes the accuracy check is appended and none is ever removed, so the
     * five fast samples needed below can be spread over the whole phase.
     */
    private ArrayList<Double> speedSamples = new ArrayList<>(32);
    private long startTimeSeconds = -1;
    /**
     * Counts activities with in-vehicle confidence of 90 or more; lower readings do not reset it,
     * only reaching 3 does.
     */
    private int inVehicleCount = 0;
    private GPS lastGps;

    public DriveEndingState(TripStateMachine parentFSM) {
        super(DetectionState.DRIVE_ENDING, parentFSM, ActivityConfidence.ActivityType.VEHICLE.getValue());
        // Divided by 1000 like every event timestamp in this class, so all times compared here are
        // on the same seconds scale.
        startTimeSeconds = SdkClock.getCurrentTime() / 1000;
    }

    @Override
    public DetectionState nextStateOnActivity(RecognizedActivity recognizedActivity) {
        long activityTime = recognizedActivity.generatedAtTimestamp / 1000;
        ActivityConfidence mostProbableActivity = recognizedActivity.getMostProbableActivity();
        // Walking or cycling above 50 confidence ends the trip only after the first 150 seconds;
        // earlier such readings fall through to the vehicle count and the timeout.
        if (mostProbableActivity != null &&
                (ActivityConfidence.ActivityType.FOOT == mostProbableActivity.getType() ||
                ActivityConfidence.ActivityType.BICYCLE == mostProbableActivity.getType()) &&
                mostProbableActivity.getConfidence() > 50 &&
                activityTime - startTimeSeconds > 150) { // more than 150 s after drive ending began
            state.eventLog.putString("kTripEndReason", "WalkingActivity");
            return DetectionState.END;
        }
        if (recognizedActivity.getInVehicleConfidence() >= 90) {
            inVehicleCount++;
        }
        // Example: confidences 95, 40, 92, 91 take the count to 1, 1, 2, 3, and the fourth reading
        // returns IN_DRIVE.
        if (inVehicleCount >=3) {
            inVehicleCount = 0;
            return DetectionState.IN_DRIVE;
        }
        return checkTimeout(activityTime);
    }

    @Override
    public DetectionState nextStateOnGps(GPS gps) {
        // Validity and low displacement are checked before walking and accuracy, so they end the
        // trip even on an inaccurate fix.
        if (!callbacks.eventBus.isTripValid()) {
            state.eventLog.putString("kTripEndReason", "InvalidTrip");
            return DetectionState.END;
        }

        if (callbacks.eventBus.hasLowDisplacement()) {
            state.eventLog.putString("kTripEndReason", "LowDisplacement");
            return DetectionState.END;
        }
        if (callbacks.eventBus.isWalking()) {
            return DetectionState.DRIVE_ENDING_BY_WALKING;
        }

        // A fix less accurate than 65 is not kept as a speed sample but can still trigger the
        // timeout.
        if (gps.horizontalAccuracy > 65) {
            return checkTimeout(gps.timestamp / 1000);
        }
        this.lastGps = gps;
        this.speedSamples.add(gps.estimatedSpeed);
        int significantSpeedSamples = 0;
        for (double ss : speedSamples) {
            // about 5 mph in m/s
            if (ss >= 2.2351999282836914) {
                significantSpeedSamples++;
            }
        }
        // Example: samples 3.0, 1.0, 2.5, 2.3 and 2.24 give four at or above the threshold; one
        // more fix at 4.0 makes five and returns IN_DRIVE.
        if (significantSpeedSamples >= 5) {
            return DetectionState.IN_DRIVE;
        }
        return checkTimeout(this.lastGps.timestamp / 1000);
    }

    @Override
    public DetectionState nextStateOnMotion(Motion motion) {
        if (callbacks.eventBus.isWalking()) {
            return DetectionState.DRIVE_ENDING_BY_WALKING;
        }
        long motionTimeSeconds = motion.timestamp / 1000;
        return checkTimeout(motionTimeSeconds);
    }

    private
    DetectionState checkTimeout(long timeSeconds) {
        // Example: with a start of 1000 s, an event at 1300 s keeps the state and one at 1301 s
        // ends the trip.
        long timeSinceDriveEnding = timeSeconds - startTimeSeconds;
        // Runs on every timeout check, before the outcome is known.
        callbacks.refresh();
        if (timeSinceDriveEnding > 300) {
            state.eventLog.putString("kTripEndReason", "DriveTimeout");
            return DetectionState.END;
        }
        return state.state;
    }

    @Override
    public DetectionState nextStateOnMessage(String message) {
        // Any message, whatever its text, switches to a manual drive.
        state.eventLog.putString("kTripEndReason", "ManualStart");
        return DetectionState.MANUAL_DRIVE;
    }

    @Override
    public DetectionState nextStateOnStopManualDrive() {
        return state.state;
    }

    @Override
    public void enter(TripStateMachine2.StateHolder event, TripManager manager, TransitionContext context) {
        // Entering from any state but IN_DRIVE (4) or this one (5) is reported as illegal.
        switch (event.state.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                reportIllegalTransition(event.state);
                break;
            default:
                break;
        }
    }

    @Override
    protected DetectionState nextStateForMode(GallevoDriveDetectionMode detectionMode) {
        // AUTO_ON and any mode not listed fall through to state.state; only AUTO_OFF ends the trip
        // here.
        switch (detectionMode) {
            case AUTO_ON:
                break;
            case AUTO_OFF:
                state.eventLog.putString("kTripEndReason", "AutoOff");
                return DetectionState.END;
        }
        return state.state;
    }
}
