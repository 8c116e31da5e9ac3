/*
 * General operation result codes, numbered 0 to 4 in declaration order. The numbering matches
 * EnableResultCode, except that index 2 is ERR_COMPONENT_NOT_ENABLED.
 */
package com.gallevo.sdk.cdetectorlib;

public enum ResultCode {
  OK,
  ERR_COMPONENT_NOT_SUPPORTED,
  ERR_COMPONENT_NOT_ENABLED,
  ERR_TRIP_IN_PROGRESS,
  ERR_OTHER;

  public static ResultCode fromValue(int value) {
    ResultCode[] values = ResultCode.class.getEnumConstants();
    // The constant at the given index is returned when its number matches; otherwise a search
    // runs, and an unknown value throws IllegalArgumentException.
    if (value < values.length && value >= 0 && values[value].ordinalValue == value)
      return values[value];
    for (ResultCode v : values)
      if (v.ordinalValue == value)
        return v;
    throw new IllegalArgumentException("No enum " + ResultCode.class + " with value " + value);
  }

  /**
   * The nested counter numbers constants 0 to 4 as they are built, in declaration order.
   */
  private ResultCode() { this.ordinalValue = OrdinalCounter.counter++; }
  private final int ordinalValue;

  private static class OrdinalCounter {
    private static int counter = 0;
  }

}
