package com.gallevo.sdk.engine;

/**
 * Defines various states for Event Detection
 */
public enum DetectionState {
  /**
   * Declaration order defines the ordinal, so reordering changes ordinal-based comparisons.
   */
  START,

  // waiting for a partial trip.
  PARTIAL_TRIP,

  MAYBE_IN_DRIVE,

  HIGH_POWER_READY_FOR_DRIVE,

  IN_DRIVE,

  /// PATIENTLY waiting for a trip end
  DRIVE_ENDING,

  DRIVE_ENDING_BY_WALKING,

  // waiting for a manual trip
  MANUAL_DRIVE,

  END,

  //ready to teardown the state
  TEARDOWN
}
