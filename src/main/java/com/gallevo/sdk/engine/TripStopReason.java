/*
 * Lists reasons a trip stops, each constant carrying a fixed int from 0 to 11 that getValue
 * returns through IntValued.
 */
package com.gallevo.sdk.engine;

public enum TripStopReason implements IntValued {
  AutoOff(0),
  ManualStop(1),
  ManualStart(2),
  Teardown(3),
  WalkingActivity(4),
  WalkingDetector(5),
  DriveTimeout(6),
  PartialTrip(7),
  InvalidTrip(8),
  LowDisplacement(9),
  FalseDetection(10),
  MaxTripTime(11);

  public final int value;

  TripStopReason(int value) {
    this.value = value;
  }

  @Override public int getValue() {
    return value;
  }
}
