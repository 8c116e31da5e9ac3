package com.gallevo.sdk.engine;

/**
 * Vehicle type of a driver or trip; the values match GallevoVehicleType.
 */
public enum VehicleType implements com.gallevo.sdk.engine.IntValued {
  Unknown(-1),
  Car(0),
  Motorcycle(1);

  public final int value;

  VehicleType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /** The constant with the given value, or null for an unknown value. */
  public static VehicleType fromValue(int value) {
    for (VehicleType item : values()) {
      if (item.value == value) {
        return item;
      }
    }
    return null;
  }
}
