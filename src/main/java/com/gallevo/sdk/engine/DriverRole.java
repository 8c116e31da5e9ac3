/*
 * Maps driver roles to fixed integer codes, with -1 marking an invalid role.
 */
package com.gallevo.sdk.engine;

public enum DriverRole implements IntValued {
  Invalid(-1),
  Driver(0),
  Passenger(1);

  public final int value;

  private DriverRole(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
