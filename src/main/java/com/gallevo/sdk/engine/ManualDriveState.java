/*
 * Keeps the trip detection machine in MANUAL_DRIVE: activity, motion and mode events return the
 * current state, a repeated start message is logged and ignored, and a manual stop records the end
 * reason and moves to END. On entry it starts, resumes or restarts the active drive in the trip
 * manager, depending on which state the machine came from.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

/**
 * State of a manually started drive. It stays in this state until the drive is stopped manually.
 * Only the first GPS point is sent to the trip manager; when an active drive is resumed there is
 * no need to send it again. The gpsSeeded boolean enforces this logic.
 */
class ManualDriveState extends TripStateMachine2 {
  private static final String TAG = "ManualDriveState";

  private String tripId;

  private TripManager tripManager;
  /**
   * True after construction, so the first GPS point after a fresh start is broadcast once; the
   * resume branch of enter clears it so no point is sent.
   */
  private boolean gpsSeeded = true;

  public ManualDriveState(String tripId, TripStateMachine stateMachine, TripManager tripManager) {
    super(DetectionState.MANUAL_DRIVE, stateMachine,
        ActivityConfidence.ActivityType.VEHICLE.getValue());
    this.tripId = tripId;
    this.tripManager = tripManager;
  }

  @Override
  public DetectionState nextStateOnActivity(RecognizedActivity recognizedActivity) {
    return state.state;
  }

  @Override
  public DetectionState nextStateOnGps(GPS gps) {
    if (gpsSeeded) {
      tripManager.broadcastGps(gps);
      gpsSeeded = false;
    }
    return state.state;
  }

  @Override
  public DetectionState nextStateOnMotion(Motion motion) {
    return state.state;
  }

  @Override
  protected DetectionState nextStateForMode(GallevoDriveDetectionMode driveDetectionMode) {
    return state.state;
  }

  @Override
  public DetectionState nextStateOnMessage(String trackingId) {
    SdkLogger.debug(TAG, "processStartOfManualDrive",
        "Manual trip with tracking Id " + trackingId + " already in progress");
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public DetectionState nextStateOnStopManualDrive() {
    // Stored before returning END so that the code stopping the drive can read the reason from the
    // event log under this key.
    state.eventLog.putString("kTripEndReason", "ManualStop");
    return DetectionState.END;
  }

  @Override
  public void enter(TripStateMachine2.StateHolder stateHolder, TripManager tripManager,
                    TransitionContext innerStateHolder) {
    // Branches on the ordinal of the previous state, so the cases depend on the declaration order
    // of DetectionState.
    switch(stateHolder.state.ordinal()) {
      case 0:
      case 3:
        tripManager.startNewActiveDrive(tripId, null, TripStartReason.Manual);
        break;
      case 1:
        // The trip manager already holds this drive, so it is resumed instead of started.
        tripManager.resumeActiveDrive();
        gpsSeeded = false;
        break;
      case 2:
        // The possible trip in progress is ended at the current time with reason ManualStart
        // before the manual drive begins.
        tripManager.endMaybeInDriveTrip(SdkClock.getCurrentTime(), "ManualStart");
        tripManager.startNewActiveDrive(tripId, null, TripStartReason.Manual);
        break;
      case 4:
      case 5:
      case 6:
        // The running drive is saved with the reason stored in the event log, then a new manual
        // drive starts under this tripId.
        tripManager.stopAndSaveActiveDrive(stateHolder.eventLog.getString("kTripEndReason"));
        innerStateHolder.update(-1);
        tripManager.startNewActiveDrive(tripId, null, TripStartReason.Manual);
        break;
      case 8:
      case 9:
        // Ordinals 8 and 9 are reported as illegal transitions; 7 and any other ordinal do
        // nothing.
        reportIllegalTransition(stateHolder.state);
        break;
      default:
        break;
    }
  }


}
