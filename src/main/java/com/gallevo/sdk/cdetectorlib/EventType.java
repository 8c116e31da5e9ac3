/*
 * Kinds of driving and phone events, numbered 0 to 10 in declaration order. getValue and fromValue
 * convert between a constant and its integer.
 */
package com.gallevo.sdk.cdetectorlib;

public enum EventType {
  Unknown,
  AggressiveAcceleration,
  DeviceInMount,
  HardBrake,
  OverSpeeding,
  PhoneUse,
  Collision,
  NearCollision,
  HardTurn,
  PhoneTap,
  StopSignViolation;

  /**
   * For example, Unknown is 0, HardBrake is 3 and StopSignViolation is 10.
   */
  public final int getValue() { return ordinalValue; }

  public static EventType fromValue(int value) {
    EventType[] values = EventType.class.getEnumConstants();
    // Every value in the range 0 to 10 returns here. Other values fall to the search and then
    // throw IllegalArgumentException.
    if (value < values.length && value >= 0 && values[value].ordinalValue == value)
      return values[value];
    for (EventType v : values)
      if (v.ordinalValue == value)
        return v;
    throw new IllegalArgumentException("No enum " + EventType.class + " with value " + value);
  }

  /**
   * Inserting or reordering constants renumbers every later one.
   */
  private EventType() { this.ordinalValue = OrdinalCounter.counter++; }
  private final int ordinalValue;

  private static class OrdinalCounter {
    private static int counter = 0;
  }

}
