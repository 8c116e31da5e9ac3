package com.gallevo.sdk.engine;

/**
 * This is the transport mode of a trip.
 */
public enum TransportMode2 implements IntValued {
  /**
   * Int values are the serialized form, and -1 is Invalid.
   */
  Invalid(-1),

  Drive(0),

  Driver(1),

  Passenger(2),

  Bicycle(3),

  Transit(4),

  HighSpeedVehicle(5),

  Motorcycle(6);

  public final int value;

  TransportMode2(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /** The constant with the given value, or null for an unknown value. */
  public static TransportMode2 parseFromValue(int value) {
    for (TransportMode2 item : values()) {
      if (item.value == value) {
        return item;
      }
    }
    return null;
  }
}
