/*
 * Handles the state in which a trip may be ending because the user is walking. GPS, motion and
 * activity inputs each either send the trip back to IN_DRIVE on signs of driving, end it with a
 * reason written to the event log, or keep the current state. The end timeout counts from
 * lastMovementTime, which the code here sets only in the constructor.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.SdkClock;

import java.util.ArrayList;

class WalkingDriveEndDetector extends TripStateMachine2 {
  private ArrayList<Double> speeds;
  private int inVehicleCount;
  private GPS lastGps;
  private long lastMovementTime;

  WalkingDriveEndDetector(TripStateMachine fsm) {
    super(DetectionState.DRIVE_ENDING_BY_WALKING, fsm, ActivityConfidence.ActivityType.UNKNOWN.getValue());
    speeds = new ArrayList<>(32);
    inVehicleCount = 0;
    lastMovementTime = SdkClock.getCurrentTime();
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

    lastGps = gps;
    // Speeds accumulate for the object's lifetime and are never cleared. The count below therefore
    // covers every GPS point received in this state, not a recent window.
    speeds.add(gps.estimatedSpeed);

    int highSpeedPoints = 0;
    for (double speed : speeds) {
      // About 5 mph in m/s
      if (speed >= 2.2351999282836914) {
        highSpeedPoints++;
      }
    }

    boolean inDriveHighSpeed = highSpeedPoints >= 3;
    if (inDriveHighSpeed) {
      // Enough high speed points seen: go back to in drive.
      return DetectionState.IN_DRIVE;
    }
    return checkWalkingTimeout(lastGps.timestamp);
  }

  @Override
  public DetectionState nextStateOnMotion(Motion motion) {
    return checkWalkingTimeout(motion.timestamp);
  }

  @Override
  public DetectionState nextStateOnActivity(RecognizedActivity activity) {
    // Counts need not be consecutive; the counter resets only when it reaches 3 and IN_DRIVE is
    // returned.
    if (activity.getInVehicleConfidence() >= 90) {
      inVehicleCount += 1;
    }
    if (inVehicleCount >= 3) {
      inVehicleCount = 0;
      // Enough "in vehicle" activities seen: go back to in drive.
      return DetectionState.IN_DRIVE;
    }

    return checkWalkingTimeout(activity.generatedAtTimestamp);
  }

  @Override
  public DetectionState nextStateOnMessage(String message) {
    // Any message switches to the manual drive state.
    state.eventLog.putString("kTripEndReason", "ManualStart");
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public DetectionState nextStateOnStopManualDrive() {
    return state.state;
  }

  @Override
  public void enter(StateHolder prevStateHolder, TripManager tripMgr,
                    TransitionContext newState) {
    // Previous states with ordinal 4 or 5 set 60 on the transition context. Ordinals 0 to 3 and 7
    // to 9 are reported as illegal, and any other ordinal does nothing.
    switch (prevStateHolder.state.ordinal()) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 7:
      case 8:
      case 9:
        reportIllegalTransition(prevStateHolder.state);
        break;
      case 4:
      case 5:
        newState.update(60);
        break;
    }
  }

  @Override
  protected DetectionState nextStateForMode(GallevoDriveDetectionMode mode) {
    // Only mode ordinal 1 ends the trip; every other mode keeps the current state.
    if (mode.ordinal() != 1) {
      return state.state;
    }
    state.eventLog.putString("kTripEndReason", "AutoOff");
    return DetectionState.END;
  }

  private DetectionState checkWalkingTimeout(long timestamp) {
    // For example, when not walking, an object constructed at 1,000,000 ms that gets a motion
    // stamped 1,060,000 ms sees 60,000 ≥ 60,000, so the trip ends. While walking, the timestamp
    // would need to reach 1,300,000 ms.
    long walkingTimeoutSeconds = 60;
    if (callbacks.eventBus.isWalking()) {
      walkingTimeoutSeconds = 300;
    }

    if (timestamp - lastMovementTime >= walkingTimeoutSeconds * 1000) {
      state.eventLog.putString("kTripEndReason", "WalkingDetector");
      return DetectionState.END;
    }
    return state.state;
  }
}
