package com.gallevo.sdk;

/**
 * Codes follow declaration order from 0 to 7. A new type needs a new, unused code so that existing
 * values keep their meaning.
 */
public enum GallevoEventType implements GallevoValueEnum {

  /**
   * A maneuver involving abruptly decelerating the vehicle to a
   * halt or lower velocity.
   */
  HARD_BRAKE(0),

  /**
   * A maneuver involving abruptly accelerating the vehicle to higher velocity.
   */
  AGGRESSIVE_ACCELERATION(1),

  /**
   * The driver handling the phone while driving.
   */
  PHONE_HANDLING(2),

  /**
   * Maneuvers that indicate driver driving above speed limit.
   */
  SPEEDING(3),

  /**
   * Car crash resulting in force on the vehicle.
   */
  COLLISION(4),

  /**
   * Acute turning of car at corners / cross sections.
   */
  HARD_TURN(5),

  /**
   * A maneuver involving the user interacting with its phone.
   */
  PHONE_SCREEN_INTERACTION(6),

  /**
   * A maneuver involving the user not stopping at a stop sign.
   */
  STOP_SIGN_VIOLATION(7);

  private final int value;

  private GallevoEventType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

}
