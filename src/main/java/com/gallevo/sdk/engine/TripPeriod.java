/*
 * Enumerates trip periods, each with a fixed integer value; Invalid is -1.
 */
package com.gallevo.sdk.engine;

public enum TripPeriod implements IntValued {
  Invalid(-1),
  Period1(1),
  Period2(2),
  Period3(3);

  public final int value;

  TripPeriod(int v) { value = v; }
  public int getValue() { return value; }
}
