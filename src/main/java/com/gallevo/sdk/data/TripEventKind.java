/*
 * Kinds of trip event, each with a fixed integer code from 0 to 3.
 */
package com.gallevo.sdk.data;

public enum TripEventKind {

  TRIP_START(0),
  ACCIDENT(1),
  TRIP_END(2),
  TRIP_ANALYZED(3);

  private final int value;

  private TripEventKind(int value) {
    this.value = value;
  }

  public final int getValue() {
    return this.value;
  }

}
