package com.gallevo.sdk.manager;

import android.content.Context;

/**
 * Starts, stops and tears down activity recognition updates.
 */
public interface SettingsPolicy {
  boolean startActivityUpdates(Context context);
  void stopActivityUpdates(Context context);
  void teardownActivityUpdates(Context context);

  /** Stops the updates and starts them again. */
  default void reconnect(Context context) {
    stopActivityUpdates(context);
    startActivityUpdates(context);
  }
}
