/*
 * Terminal trip-detection state: every event, message and mode change keeps the machine in END. On
 * entry it reads the trip end reason from the event log and runs teardown chosen by the ordinal of
 * the state being left. It then shuts down the current Gallevo instance.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.SdkClock;

public class EndState extends TripStateMachine2 {
  public EndState(TripStateMachine tripStateMachine) {
    // Built with DetectionState.END and the UNKNOWN activity type value.
    super(DetectionState.END, tripStateMachine,
        ActivityConfidence.ActivityType.UNKNOWN.getValue());
  }

  @Override
  public DetectionState nextStateOnActivity(RecognizedActivity recognizedActivity) {
    // Returns the held state unchanged, as the other transition methods do, so nothing leaves END.
    return state.state;
  }

  @Override
  public DetectionState nextStateOnGps(GPS gps) {
    return state.state;
  }

  @Override
  public DetectionState nextStateOnMotion(Motion motion) {
    return state.state;
  }

  @Override
  public DetectionState nextStateOnMessage(String message) {
    return state.state;
  }

  @Override
  public DetectionState nextStateOnStopManualDrive() {
    return state.state;
  }

  @Override
  public void enter(final StateHolder stateHolder, TripManager tripManager,
      TransitionContext updater) {
    // Read up front because several branches below pass it to stopAndSaveActiveDrive.
    String tripEndReason = stateHolder.eventLog.getString("kTripEndReason");
    updater.update(-1);

    // Branches on the ordinal of the state held before entry; ordinals 0 and 9 are reported as
    // illegal and get no teardown.
    switch (stateHolder.state.ordinal()) {
      case 0:
      case 9:
        reportIllegalTransition(stateHolder.state);
        break;

      case 1:
        // Recovers the partial trip, then falls through to save the drive and stop tracking as
        // cases 4 to 6 do.
        tripManager.recoverPartialTrip();
        // falls through
      case 4:
      case 5:
      case 6:
        tripManager.stopAndSaveActiveDrive(tripEndReason);
        tripManager.stopLocationTracking();
        tripManager.stopSensors();
        break;

      case 2:
        // This branch ends the trip with reason FalseDetection and the current time instead of the
        // stored end reason.
        tripManager.endMaybeInDriveTrip(SdkClock.getCurrentTime(), "FalseDetection");
        tripManager.stopLocationTracking();
        tripManager.stopSensors();
        break;

      case 3:
        // Only sensors are stopped here; location tracking is not touched.
        tripManager.stopSensors();
        break;

      case 7:
        tripManager.stopAndSaveActiveDrive(tripEndReason);
        tripManager.stopLocationTracking();
        tripManager.stopSensors();
        break;

      default:
        break;
    }

    // Shutdown runs after the trip work above so the trip is saved before the instance stops;
    // both geofence managers are reset only if it still reports driving.
    GallevoImpl2 currentGallevoInstance = GallevoImpl2.getCurrentInstance();
    // With no current instance, only the trip teardown above runs.
    if (currentGallevoInstance != null) {
      currentGallevoInstance.shutdown();
      if (currentGallevoInstance.isDriving()) {
        currentGallevoInstance.getGeofenceManager().reset();
        currentGallevoInstance.getGeofenceManager().clear();
        currentGallevoInstance.getHmsGeofenceManager().reset();
        currentGallevoInstance.getHmsGeofenceManager().clear();
      }
    }
  }

  @Override
  protected DetectionState nextStateForMode(GallevoDriveDetectionMode mode) {
    return state.state;
  }
}
