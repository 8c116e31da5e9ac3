/*
 * Result codes for enabling a component. Each code carries an integer numbered 0 to 4 in
 * declaration order, and fromValue maps an integer back to its code.
 */
package com.gallevo.sdk.cdetectorlib;

public enum EnableResultCode {
  OK,
  ERR_COMPONENT_NOT_SUPPORTED,
  ERR_COMPONENT_ALREADY_ENABLED,
  ERR_TRIP_IN_PROGRESS,
  ERR_OTHER;

  public static EnableResultCode fromValue(int value) {
    EnableResultCode[] values = EnableResultCode.class.getEnumConstants();
    // Fast path: if the constant at that index carries the value, return it; otherwise search all
    // constants. An unmatched value throws. For example, 2 gives ERR_COMPONENT_ALREADY_ENABLED.
    if (value < values.length && value >= 0 && values[value].ordinalValue == value)
      return values[value];
    for (EnableResultCode v : values)
      if (v.ordinalValue == value)
        return v;
    throw new IllegalArgumentException("No enum " + EnableResultCode.class + " with value " + value);
  }

  /**
   * Constants are built in declaration order, so the counter assigns 0, 1, 2 and so on. The
   * counter lives in a nested class because an enum constructor may not read the enum's own
   * mutable static field.
   */
  private EnableResultCode() { this.ordinalValue = OrdinalCounter.counter++; }
  private final int ordinalValue;

  private static class OrdinalCounter {
    private static int counter = 0;
  }

}
