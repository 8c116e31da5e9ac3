/*
 * Terminal detection state: every transition method returns the current state, so no activity,
 * GPS, motion, message, timeout or mode input moves the machine out of teardown. enter shuts down
 * whatever the previous state had running, chosen by the source state.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.SdkClock;

public class TeardownState extends TripStateMachine2 {

    public TeardownState(TripStateMachine parent) {
      super(DetectionState.TEARDOWN, parent, ActivityConfidence.ActivityType.UNKNOWN.getValue());
    }

    @Override
    public DetectionState nextStateOnActivity(RecognizedActivity activity) {
      return state.state;
    }

    @Override
    protected DetectionState nextStateForMode(GallevoDriveDetectionMode mode) {
      return state.state;
    }

    @Override
    public DetectionState endTripOnTimeout() {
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
    public DetectionState nextStateOnMessage(String tag) {
      return state.state;
    }

    @Override
    public DetectionState nextStateOnStopManualDrive() {
      return state.state;
    }

    @Override
    public void enter(StateHolder source,
                      final TripManager tripManager,
                      final TransitionContext stateObserver) {
      // The observer gets -1 before any shutdown step, including in the START and reentrant cases.
      stateObserver.update(-1);
      switch (source.state) {
        case START:
          // Entering teardown from START is reported as illegal and nothing is stopped.
          reportIllegalTransition(source.state);
          break;
        case HIGH_POWER_READY_FOR_DRIVE:
          // Only sensors are paused from HIGH_POWER_READY_FOR_DRIVE, because no drive is stopped and no location
          // tracking is stopped here.
          tripManager.pauseSensors();
          break;
        case IN_DRIVE:
        case DRIVE_ENDING:
        case DRIVE_ENDING_BY_WALKING:
          // Active drives are saved before location tracking and sensors are stopped.
          tripManager.stopAndSaveActiveDrive("Teardown");
          tripManager.stopLocationTracking();
          tripManager.pauseSensors();
          break;
        case MANUAL_DRIVE:
          // Manual drives go through the same three steps as the in-drive states.
          tripManager.stopAndSaveActiveDrive("Teardown");
          tripManager.stopLocationTracking();
          tripManager.pauseSensors();
          break;
        case MAYBE_IN_DRIVE:
          // A tentative drive is ended at the current time instead of being saved as an active
          // drive.
          tripManager.endMaybeInDriveTrip(SdkClock.getCurrentTime(), "Teardown");
          tripManager.stopLocationTracking();
          tripManager.pauseSensors();
          break;
        // Entering teardown from teardown does nothing beyond the observer update, and a source
        // state with no case here likewise stops nothing.
        case TEARDOWN:
          // internal state reentrant
          break;
      }
    }
  }
