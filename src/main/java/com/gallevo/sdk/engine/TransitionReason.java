package com.gallevo.sdk.engine;

/**
 * Reasons recorded for detection state transitions.
 */
public enum TransitionReason {
  TIMEOUT,

  LOW_CONFIDENCE_POINT,

  NOT_VALID,

  WALKING,

  /**
   * Used when a point fails the min displacement check.
   */
  LOW_DISPLACEMENT,

  /**
   * Used when a point fails the min speed check.
   */
  NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD,

  /**
   * Auto detection is off.
   */
  AUTO_DETECTION_OFF,

  /**
   * Auto drive starts.
   */
  AUTO_DRIVE_STARTS,

  /**
   * Manual drive starts.
   */
  MANUAL_DRIVE_STARTS,

  /**
   * Teardown of the detection state, as opposed to a rejected point.
   */
  TEARDOWN,

  /**
   * walking activity detected
   */
  WALKING_ACTIVITY,
}
