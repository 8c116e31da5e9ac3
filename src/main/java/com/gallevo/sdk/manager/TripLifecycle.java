package com.gallevo.sdk.manager;

import android.content.Context;

/**
 * Start, stop and interval control for a recurring trip process.
 */
public interface TripLifecycle {
  void setIntervalMillis(long intervalMillis);

  void start(Context context);
  void stop(Context context);

  boolean isActive(Context context);

  /** Stops the process and starts it again. */
  default void restart(Context context) {
    stop(context);
    start(context);
  }
}
