package com.gallevo.sdk.manager;

import android.content.Context;

/**
 * Starts, stops and tears down location updates, and sets their interval.
 */
public interface TripLifecycle {
  void setIntervalMillis(long intervalMillis);

  void teardownLocationUpdates(Context context);
  void stopLocationUpdates(Context context);

  boolean startLocationUpdates(Context context);

  /** Stops the location updates and starts them again. */
  default void restart(Context context) {
    stopLocationUpdates(context);
    startLocationUpdates(context);
  }
}
