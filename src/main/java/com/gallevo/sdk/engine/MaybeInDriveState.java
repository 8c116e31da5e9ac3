/*
 * Decides, while detection sits in MAYBE_IN_DRIVE, whether a possible trip becomes a drive. Each
 * activity, GPS, motion, message and mode handler returns the next DetectionState. IN_DRIVE
 * follows enough fast GPS points and MANUAL_DRIVE follows any message. END follows timeout,
 * walking, low displacement, an invalid trip, lack of movement or mode 1; otherwise the state
 * stays. Handlers that leave store their reason in exitReason, which exit() puts into a broadcast
 * DrivingEvent and, for false starts, an analytics event.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

public class MaybeInDriveState extends TripStateMachine2 {
    private ActivityTransition activityPair;
    private Context context;
    private TripManager tripManager;
    private int gpsPointCount;
    /**
     * Set when the object is constructed, not in enter(). The 125000 timeouts and the 25000
     * no-movement limit are measured from it, and so is exit()'s elapsed time.
     */
    private long tripStartTimestamp = SdkClock.getCurrentTime();
    /**
     * Guards recordTripStart so the start is logged and passed to the trip manager only once; it
     * also gates the walking check in nextStateOnMotion.
     */
    private boolean maybeTripStartRecorded = false;
    private boolean tripStartLocationLogged = false;
    /**
     * Counts points at speed 4.0 or more over the whole stay, not consecutive ones; reaching 3
     * moves to IN_DRIVE.
     */
    private int fastSpeedCount = 0;
    private int movingPointCount = 0;
    private TransitionReason exitReason = TransitionReason.TEARDOWN;

    public MaybeInDriveState(
        TripStateMachine parent,
        Context context,
        ActivityTransition activityPair,
        TripManager tripManager) {
        super(DetectionState.MAYBE_IN_DRIVE, parent, ActivityConfidence.ActivityType.UNKNOWN.getValue());
        this.context = context;
        this.gpsPointCount = 0;
        this.activityPair = activityPair;
        this.tripManager = tripManager;
    }

    @Override
    public DetectionState nextStateOnActivity(RecognizedActivity activity) {
        // Timeout is checked before anything else, so a late activity ends the state even with
        // high in-vehicle confidence.
        if ((activity.generatedAtTimestamp - this.tripStartTimestamp) > 125000L) {
            exitReason = TransitionReason.TIMEOUT;
            return DetectionState.END;
        }
        // An in-vehicle confidence of 90 or more fixes the trip start at this activity's time,
        // even when the same activity then ends the state as walking.
        if (activity.getInVehicleConfidence() >= 90) {
            recordTripStart(activity.generatedAtTimestamp);
        }
        ActivityConfidence mostProbableActivity = activity.getMostProbableActivity();
        // For example, FOOT with confidence 60 ends the state, but FOOT at exactly 50 does not,
        // because the test is strictly greater.
        if (mostProbableActivity != null && (ActivityConfidence.ActivityType.FOOT == mostProbableActivity.getType()) && (mostProbableActivity.getConfidence() > 50)) {
            exitReason = TransitionReason.WALKING_ACTIVITY;
            return DetectionState.END;
        }
        return this.state.state;
    }

    /**
     * Timeouts are handled inside each event handler instead, so this never leaves the state.
     */
    @Override
    public DetectionState endTripOnTimeout() {
        return this.state.state;
    }

    @Override
    public DetectionState nextStateOnGps(GPS gps) {
        if ((gps.timestamp - this.tripStartTimestamp) > 125000L) {
            exitReason = TransitionReason.TIMEOUT;
            return DetectionState.END;
        }
        this.gpsPointCount++;
        long gpsTimestamp = gps.timestamp;
        // Every GPS point calls recordTripStart before the validity checks, but only the first
        // call takes effect.
        recordTripStart(gpsTimestamp);
        if (!this.tripStartLocationLogged) {
            this.state.eventLog.putObject("kTripStartLocation", gps);
            this.tripStartLocationLogged = true;
        }

        // The checks run in a fixed order, so when several hold, the recorded reason is the first
        // one: invalid, then walking, then low displacement.
        if (!callbacks.eventBus.isTripValid()) {
            exitReason = TransitionReason.NOT_VALID;
            return DetectionState.END;
        }
        if (callbacks.eventBus.isWalking()) {
            exitReason = TransitionReason.WALKING;
            return DetectionState.END;
        }
        if (callbacks.eventBus.hasLowDisplacement()) {
            exitReason = TransitionReason.LOW_DISPLACEMENT;
            return DetectionState.END;
        }

        double gpsSpeed = gps.estimatedSpeed;
        if (gpsSpeed >= 4.0d) {
            this.fastSpeedCount++;
            if (this.fastSpeedCount >= 3) {
                exitReason = TransitionReason.AUTO_DRIVE_STARTS;
                return DetectionState.IN_DRIVE;
            }
        }
        if (gpsSpeed >= 1.0d) {
            this.movingPointCount++;
        }

        // For example, a first point at speed 0.5 arriving 30000 after tripStartTimestamp leaves
        // movingPointCount at 0, so the state ends; the same point at 20000 keeps it.
        if (this.movingPointCount < 1 && (gpsTimestamp - this.tripStartTimestamp) > 25000L) {
            exitReason = TransitionReason.NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD;
            return DetectionState.END;
        }

        return this.state.state;
    }

    @Override
    public DetectionState nextStateOnMotion(Motion motion) {
        // Walking ends the state here only after the trip start was recorded; before that, motion
        // can end it only by timeout.
        if (this.maybeTripStartRecorded && callbacks.eventBus.isWalking()) {
            exitReason = TransitionReason.WALKING;
            return DetectionState.END;
        }
        if ((motion.timestamp - this.tripStartTimestamp) > 125000L) {
            exitReason = TransitionReason.TIMEOUT;
            return DetectionState.END;
        }
        return this.state.state;
    }

    @Override
    public DetectionState nextStateOnMessage(String message) {
        exitReason = TransitionReason.MANUAL_DRIVE_STARTS;
        return DetectionState.MANUAL_DRIVE;
    }

    @Override
    public DetectionState nextStateOnStopManualDrive() {
        return this.state.state;
    }

    /**
     * The parameter shadows the tripStartTimestamp field, and the field itself is never changed
     * here.
     */
    private void recordTripStart(long tripStartTimestamp) {
        if (!maybeTripStartRecorded) {
            this.state.eventLog.putLong("kMaybeTripStartTimestamp", tripStartTimestamp);
            tripManager.startMaybeInDriveTrip(tripStartTimestamp);
            maybeTripStartRecorded = true;
        }
    }

    @Override
    public void enter(TripStateMachine2.StateHolder transition, TripManager tripManager, TransitionContext transitionContext) {
        // Only the state with ordinal 0 starts tracking; ordinal 2 is accepted without action.
        switch (transition.state.ordinal()) {
            case 0:
                tripManager.startSensors();
                tripManager.startTripTracking();
                this.state.eventLog.putInt("kTripStartReason", transition.eventLog.getInteger("kTripStartReason").intValue());
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                reportIllegalTransition(transition.state);
                break;
            default:
                break;
        }
        // Resets the GPS counter on every entry, including entries the switch ignores or reports
        // as illegal.
        this.gpsPointCount = 0;
    }

    @Override
    protected DetectionState nextStateForMode(GallevoDriveDetectionMode mode) {
        // Only the mode with ordinal 1 ends the state; every other mode keeps it.
        if (mode.ordinal() != 1) {
            return state.state;
        }
        exitReason = TransitionReason.AUTO_DETECTION_OFF;
        return DetectionState.END;
    }

    @Override
    public void exit(TripStateMachine2.StateHolder transition, TripManager manager) {
        if (transition.state != DetectionState.MAYBE_IN_DRIVE) {
            // Elapsed time uses the clock at exit, not the time of the event that caused the exit.
            long elapsedTime = SdkClock.getCurrentTime() - this.tripStartTimestamp;
            Integer tripStartReasonValue = this.state.eventLog.getInteger("kTripStartReason");
            // Falls back to Auto when the log holds no start reason, or one that
            // TripStartReason.fromValue cannot map.
            TripStartReason tripStartReason = TripStartReason.Auto;
            if (tripStartReasonValue != null) {
                TripStartReason t = TripStartReason.fromValue(tripStartReasonValue);
                if (t != null) {
                    tripStartReason = t;
                }
            }
            if (transition.state == DetectionState.TEARDOWN) {
                exitReason = TransitionReason.TEARDOWN;
            }
            if (transition.state == DetectionState.END)   {
                SdkLogger.debug(
                    "MaybeInDriveState", "onTransitionOut", "MAYBE_IN_DRIVE exit reason: %s", exitReason.name());
            }
            // Both confidences stay -1 unless both activities of the pair are present.
            int firstInVehicleConfidence = -1;
            int secondInVehicleConfidence = -1;
            if (activityPair.getFromActivity() != null && activityPair.getToActivity() != null) {
                firstInVehicleConfidence = activityPair.getFromActivity().getInVehicleConfidence();
                secondInVehicleConfidence = activityPair.getToActivity().getInVehicleConfidence();
            }
            DrivingEvent inDetectionOn = new DrivingEvent(transition.state, elapsedTime, tripStartReason, this.gpsPointCount, exitReason.name(),
                firstInVehicleConfidence, secondInVehicleConfidence, tripStartTimestamp, activityPair.getLabel());
            Intent i = new Intent();
            i.setAction("in_detection_event");
            i.putExtra("in_detection_event", inDetectionOn);
            LocalBroadcaster.getInstance(context).sendBroadcast(i);

            // Every exit other than into IN_DRIVE or TEARDOWN, such as END or MANUAL_DRIVE, is
            // reported as a false detection.
            if (transition.state != DetectionState.IN_DRIVE && transition.state != DetectionState.TEARDOWN) {
                Analytics.broadcast(
                    context, Analytics.TripPhase.falseInDetection, elapsedTime, tripStartReason.name(), gpsPointCount);
            }
            this.gpsPointCount = 0;
        }
    }
}
