/*
 * Saved by DataStore in its own table, apart from finished trips, because tables are named after
 * the class.
 */
package com.gallevo.sdk.data;

/**
 * The running trip as last saved while it was in progress, so that a trip cut off by the death
 * of the process can be closed later.
 */
public class PartialTrip extends Trip {

  public PartialTrip() {
  }

  public PartialTrip(Trip trip) {
    super(trip);
  }
}
