/*
 * Keeps the SDK in step with system changes. A location-permission change is copied into
 * preferences and, when newly granted, cycles tracking on the GallevoImpl2 instance. A change in
 * SdkUtils.isWifiOn triggers a settings check. lastKnownEnabled is the only state kept between
 * calls.
 */
package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.SdkUtils;

public class DriveDetectionStateMonitor {

  private boolean lastKnownEnabled;
  private GallevoSharedPreferences preferences;
  private GallevoSettingsManager sessionHandler;

  public DriveDetectionStateMonitor(Context ctx,
      GallevoSharedPreferences preferences, GallevoSettingsManager sessionHandler) {
    // Sets the baseline for onAccessChanged, so its first call reacts only if the state differs
    // from construction time.
    lastKnownEnabled = SdkUtils.isWifiOn(ctx);

    this.preferences = preferences;
    this.sessionHandler = sessionHandler;
  }

  public void startDetection(Context ctx) {
    // Proceeds only when the permission is currently held and preferences do not yet record it as
    // granted.
    if (!PermissionUtils.hasLocationPermission(ctx) ||
        preferences.isLocationPermissionGranted()) {
      return;
    }

    GallevoImpl2 gallevo = GallevoImpl2.getInstance(ctx);
    if (gallevo == null) {
      return;
    }

    gallevo.resumeTracking();
    gallevo.onStart();
  }

  public void restartSession(Context ctx) {
    sessionHandler.maybeExecuteCompleteSettingsCheck(ctx, null);
  }

  public void onPermissionChanged(Context context) {
    boolean permissionGranted = PermissionUtils.hasLocationPermission(context);
    if (preferences.isLocationPermissionGranted() != permissionGranted) {
      preferences.setLocationPermissionGranted(permissionGranted);
      // Reads back the value just stored, so this branch runs only on a change to granted; resume,
      // start and pause are called in that order.
      if (preferences.isLocationPermissionGranted()) {
        GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
        if (gallevo != null) {
          gallevo.resumeTracking();
          gallevo.startTracking();
          gallevo.pauseTracking();
        }
      }
    }

    sessionHandler.maybeExecuteCompleteSettingsCheck(context, null);
  }

  public void onAccessChanged(Context ctx) {
    boolean currentEnabledState = SdkUtils.isWifiOn(ctx);
    if (lastKnownEnabled == currentEnabledState) {
      return;
    }

    lastKnownEnabled = currentEnabledState;
    restartSession(ctx);
  }
}
