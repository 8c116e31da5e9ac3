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

    /**
     * Teardown is terminal: every event keeps the current state.
     */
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
    public DetectionState getState() {
      return state.state;
    }

    @Override
    public void enter(StateHolder source,
                      final TripManager tripManager,
                      final TransitionContext stateObserver) {
      // The observer is told -1 before the teardown work starts.
      stateObserver.update(-1);
      // Each source state tears down whatever it had running. A drive is stopped and saved before
      // location tracking and sensors are stopped.
      switch (source.state) {
        case IDLE:
          // Entering teardown from IDLE is reported as illegal and nothing is stopped.
          reportIllegalTransition(source.state);
          break;
        case WARMING_UP:
          // Only sensors are paused from WARMING_UP, because no drive is stopped and no location
          // tracking is stopped here.
          tripManager.pauseSensors();
          break;
        case IN_DRIVE:
        case IN_DRIVE_MAYBE_PAUSED:
        case IN_NON_DRIVE_MAYBE_RESUMED:
          tripManager.stopAndSaveActiveDrive("Teardown");
          tripManager.stopLocationTracking();
          tripManager.pauseSensors();
          break;
        case IN_NON_DRIVE:
          tripManager.stopAndSaveActiveDrive("Teardown");
          tripManager.stopLocationTracking();
          tripManager.pauseSensors();
          break;
        case MAYBE_IN_DRIVE:
          tripManager.endMaybeInDriveTrip(SdkClock.getCurrentTime(), "Teardown");
          tripManager.stopLocationTracking();
          tripManager.pauseSensors();
          break;
        case TEARDOWN:
          // internal state reentrant
          break;
      }
    }
  }
