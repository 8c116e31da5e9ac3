/*
 * Forms the base for trip detection states. Each subclass turns inputs such as GPS fixes,
 * recognized activity, motion, messages and mode changes into the next DetectionState. A
 * StateHolder carries the current state and an event log, and callbacks are kept for subclasses.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;

public abstract class TripStateMachine2 {
  /**
   * Pairs the current DetectionState with a property log that records details such as why a trip
   * ended.
   */
  public static class StateHolder {
    public DetectionState state;
    public PropertyBag eventLog;

    public StateHolder() {
      this.eventLog = new PropertyBag();
    }
  }

  protected StateHolder state;
  protected final TripStateMachine callbacks;

  public TripStateMachine2(DetectionState initialState, TripStateMachine callbacks, int getDriveType) {
    this.state = new StateHolder();
    this.state.state = initialState;

    this.callbacks = callbacks;
  }

  protected void reportIllegalTransition(DetectionState next) {
    new IllegalStateException("Illegal TSM state " + this.state.state.name() +" from " + next.name());
  }

  protected void reportIllegalState(String message) {
    new IllegalStateException("Illegal state " + this.state.state.name() +" msg: " + message);
  }

  public abstract DetectionState nextStateOnStopManualDrive();

  public void onEnter(StateHolder from, TripManager source) {

  }

  /** Called when the machine leaves this state for the given one; nothing by default. */
  public void exit(StateHolder to, TripManager source) {
  }


  public abstract DetectionState nextStateOnMessage(String message);

  protected abstract DetectionState nextStateForMode(GallevoDriveDetectionMode newMode);
  public abstract DetectionState nextStateOnGps(GPS gps);
  public abstract DetectionState nextStateOnActivity(RecognizedActivity recognizedActivity);
  public abstract DetectionState nextStateOnMotion(Motion motion);

  /**
   * Records MaxTripTime as the trip end reason in the event log, then moves to END.
   */
  public DetectionState endTripOnTimeout() {
    this.state.eventLog.putString("kTripEndReason", "MaxTripTime");
    return DetectionState.END;

  }
  public abstract void enter(StateHolder from, TripManager source, TransitionContext to);
}
