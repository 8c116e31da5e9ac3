/*
 * A partial-trip detection state that ignores activity, GPS, motion, timeout and stop-manual-drive
 * events by returning state.state, so the state does not change. Only a message moves it on, to
 * MANUAL_DRIVE. Entering it has no side effects.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;

public class PartialTripState extends TripStateMachine2 {

  public PartialTripState(TripStateMachine stateMachine) {
    // Registered as PARTIAL_TRIP, with the UNKNOWN activity type value.
    super(DetectionState.PARTIAL_TRIP, stateMachine, ActivityConfidence.ActivityType.UNKNOWN.getValue());
  }

  @Override
  protected DetectionState nextStateForMode(GallevoDriveDetectionMode mode) {
    return state.state;
  }


  @Override
  public void onEnter(StateHolder holder, TripManager tripManager) {
    // do nothing
  }

  @Override
  public void enter(
      StateHolder source,
      TripManager manager,
      TransitionContext destination) {
    // do nothing
  }

  @Override
  public DetectionState nextStateOnActivity(RecognizedActivity ra) {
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
  public DetectionState nextStateOnMessage(String message) {
    // The message is not inspected, so any string, including an empty one, leads to MANUAL_DRIVE.
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public DetectionState nextStateOnStopManualDrive() {
    return state.state;
  }
}
