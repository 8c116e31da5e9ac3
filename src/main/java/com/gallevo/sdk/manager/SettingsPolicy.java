package com.gallevo.sdk.manager;

import android.content.Context;

/**
 * Hooks that decide whether a settings-driven behaviour starts, and start and stop it.
 */
public interface SettingsPolicy {
  boolean shouldStart(Context context);
  void onStart(Context context);
  void onStop(Context context);

  /** Stops the updates and starts them again. */
  default void reconnect(Context context) {
    onStart(context);
    shouldStart(context);
  }
}
