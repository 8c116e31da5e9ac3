/*
 * Three levels with explicit integers: 0 for NOT_AVAILABLE, 1 for LOW and 2 for HIGH. getValue and
 * fromValue convert both ways.
 */
package com.gallevo.sdk.cdetectorlib;

public enum Level {
  NOT_AVAILABLE(0),
  LOW(1),
  HIGH(2);

  public final int getValue() { return value; }

  public static Level fromValue(int value) {
    Level[] values = Level.class.getEnumConstants();
    // Each value equals its index, so 0 to 2 return on the fast path and any other integer throws.
    if (value < values.length && value >= 0 && values[value].value == value)
      return values[value];
    for (Level v : values)
      if (v.value == value)
        return v;
    throw new IllegalArgumentException("No enum " + Level.class + " with value " + value);
  }

  @SuppressWarnings("unused")
  private Level(int value) { this.value = value; }
  private final int value;
}
