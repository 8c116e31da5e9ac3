/*
 * Decides trip transitions while a drive is in progress, reacting to GPS, motion, activity,
 * message and detection-mode inputs. The GPS and motion handlers end the trip when the event bus
 * reports an invalid trip or low displacement. When walking is seen, they hand off to the
 * walking-end state. lastTimestamp holds the time of the last valid GPS fix, starting at
 * construction time. Motion events end the drive after more than 300 seconds pass without such a
 * fix. enter starts, resumes or refreshes the active drive depending on which state it came from.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkUtils;

public class InDriveState extends TripStateMachine2 {
    /**
     * In milliseconds, like the GPS and motion timestamps it is compared with.
     */
    private long lastTimestamp;

    public InDriveState(TripStateMachine callbacks, TimeoutScheduler timeoutScheduler) {
        super(DetectionState.IN_DRIVE, callbacks, ActivityConfidence.ActivityType.VEHICLE.getValue());
        this.lastTimestamp = SdkClock.getCurrentTime();
    }

    @Override
    public DetectionState nextStateOnGps(GPS gps) {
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
        if (SdkUtils.isValidGps(gps)) {
            // Only valid fixes reset the timeout; invalid ones leave the clock running.
            this.lastTimestamp = gps.timestamp;
        }
        return state.state;
    }

    @Override
    public DetectionState nextStateOnMotion(Motion motion) {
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
        // seconds since the last valid GPS point
        long secondsSinceLastGps = motion.timestamp / 1000L - lastTimestamp / 1000L;
        // refresh runs on every motion event that gets past the checks above, whether or not the
        // timeout then ends the drive.
        callbacks.refresh();
        if (secondsSinceLastGps > 300) {
            state.eventLog.putString("kTripEndReason", "DriveTimeout");
            return DetectionState.END;
        }
        return state.state;
    }

    @Override
    public DetectionState nextStateOnMessage(String message) {
        // Any message, whatever its text, switches to manual drive and records ManualStart as the
        // end reason.
        state.eventLog.putString("kTripEndReason", "ManualStart");
        return DetectionState.MANUAL_DRIVE;
    }

    @Override
    public DetectionState nextStateOnStopManualDrive() {
        return state.state;
    }

    @Override
    public void enter(StateHolder oldState,
                      TripManager manager,
                      TransitionContext timeoutScheduler) {
        // Branches on the ordinal of the previous state, so reordering DetectionState changes
        // which branch runs.
        switch (oldState.state.ordinal()) {
            case 0: {
                Integer reasonValue = oldState.eventLog.getInteger("kTripStartReason");
                // Coming from state 0 is legal only when the trip was started by Bluetooth. Any
                // other reason is reported and nothing is started.
                if (TripStartReason.Bluetooth != TripStartReason.fromValue(reasonValue)) {
                    reportIllegalTransition(oldState.state);
                    break;
                }
                // Bluetooth-started trips are handled like cases 2 and 3
            }
            case 2:
            case 3: {
                // Falls back to the current time when no tentative start was recorded.
                Long startTimestamp = oldState.eventLog.getLong("kMaybeTripStartTimestamp");
                Long tripStartTimestamp = startTimestamp == null ?
                        SdkClock.getCurrentTime() :
                        startTimestamp.longValue();
                Integer reasonValue = oldState.eventLog.getInteger("kTripStartReason");
                TripStartReason startReason;
                // A missing or unrecognized start reason defaults to Auto.
                if (reasonValue == null || (startReason = TripStartReason.fromValue(reasonValue)) == null) {
                    startReason = TripStartReason.Auto;
                }
                if (oldState.state == DetectionState.MAYBE_IN_DRIVE) {
                    // The tentative maybe-in-drive trip is closed before the new active drive is
                    // started.
                    manager.endMaybeInDriveTrip(SdkClock.getCurrentTime(), "InvalidTrip");
                }
                manager.startNewActiveDrive(null, tripStartTimestamp, startReason);
                callbacks.refresh();
                timeoutScheduler.update(300);
                manager.broadcastGps((GPS) oldState.eventLog.getObject("kTripStartLocation"));
                break;
            }
            // Coming from this state resumes the existing drive rather than starting a new one.
            case 1: {
                callbacks.refresh();
                timeoutScheduler.update(300);
                manager.resumeActiveDrive();
                break;
            }
            case 5:
            case 6: {
                callbacks.refresh();
                timeoutScheduler.update(300);
                break;
            }
            case 7:
            case 8:
            case 9:
                reportIllegalTransition(oldState.state);
                break;
            default:
                break;
        }
    }

    @Override
    protected DetectionState nextStateForMode(GallevoDriveDetectionMode mode) {
        // Only the mode with ordinal 1 ends the drive, recorded as AutoOff. Every other mode keeps
        // the current state.
        if (mode.ordinal() != 1) {
            return state.state;
        }
        state.eventLog.putString("kTripEndReason", "AutoOff");
        return DetectionState.END;
    }

    @Override
    public DetectionState nextStateOnActivity(RecognizedActivity activity) {
        // Example: confidence 25 gives DRIVE_ENDING. Confidence 26 with the most probable activity
        // at ordinal 3 keeps the drive, while 26 with ordinal 1 gives DRIVE_ENDING.
        boolean isInDrivingState = activity.getInVehicleConfidence() > 25;
        if (isInDrivingState) {
            int activityOrdinal = activity.getMostProbableActivity().getType().ordinal();
            isInDrivingState = activityOrdinal == 0 ||
                                activityOrdinal == 3 ||
                                activityOrdinal == 4 ||
                                activityOrdinal == 5;
        }
        if (!isInDrivingState) {
            return DetectionState.DRIVE_ENDING;
        }
        return state.state;
    }
}
