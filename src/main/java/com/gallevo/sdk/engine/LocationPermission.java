/*
 * Lists location permission levels, each tied to a fixed integer code from 0 to 3.
 */
package com.gallevo.sdk.engine;

public enum LocationPermission implements IntValued {
  Always(0),
  WhileUsing(1),
  AllowOnce(2),
  Deny(3);

  public final int value;

  private LocationPermission(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
