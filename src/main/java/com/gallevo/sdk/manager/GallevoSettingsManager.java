/*
 * Collects device and permission problems that affect drive detection, reports them to the host
 * app and broadcasts changes. maybeExecuteCompleteSettingsCheck decides whether to launch a
 * SettingsCheckTask on the Scheduler. When the task runs, onValue calls getSettingErrors and
 * getSettingWarnings, drops ignored Play services codes, logs a diagnostic, then calls
 * maybeSendSettingsBroadcast and finally the app callback. The last broadcast error and warning
 * flags live in GallevoSharedPreferences, so a broadcast fires only when those flags change, apart
 * from a single partial trip broadcast.
 */
package com.gallevo.sdk.manager;

import android.Manifest;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.gallevo.sdk.GooglePlayConnectionError;
import com.gallevo.sdk.GooglePlaySettingsError;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoIssueType;
import com.gallevo.sdk.GallevoResolvableError;
import com.gallevo.sdk.GallevoSettingError;
import com.gallevo.sdk.GallevoSettingWarning;
import com.gallevo.sdk.GallevoSettings;
import com.gallevo.sdk.GallevoSettingsCallback;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.engine.DetectionMode;
import com.gallevo.sdk.engine.PermissionChecker;
import com.gallevo.sdk.engine.PhoneScreenTapDetector;
import com.gallevo.sdk.engine.ValueCallback2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.receiver.DriveEventDispatcher;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.DeviceManufacturerUtil;
import com.gallevo.sdk.utilities.PlayApiHelper;
import com.gallevo.sdk.utilities.PowerUtils;
import com.gallevo.sdk.utilities.PublicApiUtility;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.GallevoSettingsLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import kotlinx.coroutines.Job;

import org.json.JSONException;

public class GallevoSettingsManager {

  /**
   * Supplies the config read during checks and persists the last broadcast error and warning
   * flags.
   */
  private GallevoSharedPreferences driveConfig;
  private Scheduler taskScheduler;

  // Play services connection error codes that are not reported
  private final List<Integer> ignoredConnectionErrorCodes = Arrays.asList(
      8,
      13,
      15,
      10,
      14);
  // Location settings status codes that are not reported
  private final List<Integer> ignoredPlaySettingsStatusCodes = Arrays.asList(
      8,
      16,
      14,
      10,
      17,
      15,
      13);
  /**
   * Because this is static, the 60000 throttle window is shared by every instance of this manager,
   * not kept per instance.
   */
  static long lastSettingsCheckTime = 0;

  /**
   * Holds the most recently launched check; it is replaced on each launch and cleared by
   * cancelSettingsCheck.
   */
  private SettingsCheckTask settingsCheckTask;

  private TripEventLogger debugDataSaver;

  /**
   * Guards the AUTO_OFF partial trip broadcast so it goes out once, until it is set back to false
   * through setPartialTripBroadcastSent.
   */
  private boolean partialTripBroadcastSent = false;

  public void setPartialTripBroadcastSent(boolean partialTripBroadcastSent) {
    this.partialTripBroadcastSent = partialTripBroadcastSent;
  }

  public GallevoSettingsManager(GallevoSharedPreferences driveConfig,
                                 TripEventLogger dataSaver,
                                 Scheduler taskScheduler) {
    this.driveConfig = driveConfig;
    this.taskScheduler = taskScheduler;
    this.debugDataSaver = dataSaver;
  }

  /**
   * Cancelling the job and dropping the task means the next maybeExecuteCompleteSettingsCheck call
   * launches a fresh check.
   */
  public void cancelSettingsCheck() {
    if (settingsCheckTask != null) {
      settingsCheckTask.cancelJob();
      settingsCheckTask = null;
    }
  }

  public void maybeExecuteCompleteSettingsCheck(Context context,
                                                @Nullable GallevoSettingsCallback callback) {
    // Without a scheduler no check runs, and the callback is never invoked.
    if (taskScheduler == null) {
      return;
    }

    // A new check launches in three cases: there is no task; the last job has completed and either
    // more than 60000 (20 * 3 * 1000) has passed or a callback is given; or the current task has
    // no callback but this call has one. For example, with the last check at 1000, now at 50000
    // and the job done, a call without a callback finds 49000 inside the window and runs nothing,
    // while a call with a callback runs a check. A call made while a job with a callback is still
    // running launches nothing, and its callback is not invoked.
    if (settingsCheckTask == null
        || (settingsCheckTask.isJobCompleted()
            && ((SdkClock.getCurrentTime() - lastSettingsCheckTime) > 20 * 3 * 1000
                || callback != null))
        || (settingsCheckTask.callback == null && callback != null)) {
      SdkLogger.debug("GallevoSettingsManager",
                      "maybeExecuteCompleteSettingsCheck",
                      "creating a completeSettingsCheckTask");
      settingsCheckTask = new SettingsCheckTask(context, callback);
      taskScheduler.launch(settingsCheckTask);
      // The time is recorded at launch, not at completion, so the window is measured from when the
      // previous check was scheduled.
      lastSettingsCheckTime = SdkClock.getCurrentTime();
    }
  }

  /**
   * Runs one complete check on the scheduler. The scheduler calls onValue with the coroutine Job,
   * which is kept so the task can be cancelled or tested for completion.
   */
  private class SettingsCheckTask implements ValueCallback2 {
    Context context;
    private Job job;
    GallevoSettingsCallback callback;

    private SettingsCheckTask(Context context,
                              GallevoSettingsCallback callback) {
      this.context = context;
      this.callback = callback;
    }

    void cancelJob() {
      if (job != null) {
        job.cancel(null);
      }
    }

    boolean isJobCompleted() {
      // This returns false until onValue has run, so a launched task that has not started yet
      // counts as still running.
      return job != null && job.isCompleted();
    }

    @Override
    public void onValue(Object start) {
      // The job must be stored first, because cancelJob and isJobCompleted only see it after this
      // assignment.
      job = (Job) start;
      List<GallevoSettingError> errorList = getSettingErrors(context);
      List<GallevoSettingError> filteredErrors =
          new ArrayList<>(errorList.size());

      for (GallevoSettingError error : errorList) {
        // Play settings and connection errors are kept unless their status code is in the matching
        // ignored list; every other error type passes through unchanged.
        if (error.type == GallevoIssueType.GOOGLE_PLAY_SETTINGS_ERROR) {
          GooglePlaySettingsError settingsError =
              (GooglePlaySettingsError) error;
          int statusCode = settingsError.googlePlaySettingsResult.getStatus()
              .getStatusCode();
          // we are ignoring few of the error codes
          if (!ignoredPlaySettingsStatusCodes.contains(statusCode)) {
            filteredErrors.add(error);
          }
        } else if (error.type == GallevoIssueType.GOOGLE_PLAY_CONNECTION_ERROR) {
          GooglePlayConnectionError connectionError =
              (GooglePlayConnectionError) error;
          int statusCode = connectionError.connectionResult.getErrorCode();
          // we are ignoring few of the error codes
          if (!ignoredConnectionErrorCodes.contains(statusCode)) {
            filteredErrors.add(error);
          }
        } else {
          filteredErrors.add(error);
        }
      }

      List<GallevoSettingWarning> warnings = getSettingWarnings(context);

      GallevoSettings settings =
          new GallevoSettings(filteredErrors, warnings);

      if (debugDataSaver != null) {
        // App standby bucket is only supported from Android P onwards.
        int appStandbyBucket = -1;
        if (PermissionUtils.isPieOrAbove()) {
          UsageStatsManager usageStatsManager =
              (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
          if (usageStatsManager != null) {
            appStandbyBucket = usageStatsManager.getAppStandbyBucket();
          }
        }

        try {
          debugDataSaver.logSdkDiagnostic(settings, appStandbyBucket);
        } catch (JSONException jsonException) {
          SdkLogger.debug("GallevoSettingsManager$SettingsCheckRunnable",
              "run", "Failed to save settings in debug data.");
        }
      }

      // The broadcast check runs on every check, whether or not an app callback was supplied.
      maybeSendSettingsBroadcast(context, settings);

      if (callback != null) {
        SdkLogger.debug("GallevoSettingsManager$SettingsCheckRunnable",
            "run", "Gallevo settings fetched by application.");

        GallevoSettingsLogger.logSettings(settings);
        callback.onComplete(settings);
      }
    }
  }

  List<GallevoSettingError> getSettingErrors(Context context) {
    List<GallevoSettingError> errors = new ArrayList<>();

    // Power saver counts as an error only when location power saving is also on. Power saver alone
    // becomes a warning in getSettingWarnings, so the two lists never both report it.
    if (PowerUtils.isPowerSaveMode(context) &&
            PowerUtils.isLocationPowerSaveMode(context)) {
      errors.add(new GallevoSettingError(GallevoIssueType.POWER_SAVER_MODE_ENABLED));
    }

    if (PermissionUtils.isPieOrAbove()
        && context.getSystemService(ActivityManager.class).isBackgroundRestricted()) {
      errors.add(new GallevoSettingError(GallevoIssueType.BACKGROUND_RESTRICTION_ENABLED));
    }

    int appOpPermission = PermissionChecker.checkAppOpPermission(context,
        Manifest.permission.ACCESS_FINE_LOCATION);

    // When checkAppOpPermission returns -2, the ordinary permission check is skipped, and an error
    // is added only if a partial trip exists.
    if (-2 == appOpPermission) {
      if (driveConfig.isPartialTripExists()) {
        errors.add(new GallevoSettingError(
            GallevoIssueType.LOCATION_UNAVAILABLE_WHILE_DRIVE_RESUME));
      }
    } else if (!PermissionUtils.hasLocationPermission(context)) {
      errors.add(new GallevoSettingError(
          GallevoIssueType.LOCATION_PERMISSION_DENIED));
    }

    if (DeviceManufacturerUtil.isSamsung()) {
      if (PermissionUtils.isAtLeastApi23()) {
        // Check for Doze Mode on Marshmallow+
        PowerManager powerManager =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
          errors.add(new GallevoSettingError(
              GallevoIssueType.BATTERY_OPTIMIZATION_ENABLED));
        }
      }
    }

    boolean isOnePlus = DeviceManufacturerUtil.isOnePlus();
    // The OnePlus deep optimization check runs only when a foreground service is not required. It
    // reads the doze_mode_policy system string and counts a value of "1" as enabled; a failed read
    // is logged and treated as not enabled.
    if (isOnePlus && !PermissionUtils.isForegroundServiceRequired()) {
      boolean isDeepOptimized = false;
      if (DeviceManufacturerUtil.isOnePlus()) {
        try {
          String dozeModePolicy = Settings.System.getString(context.getContentResolver(),
              "doze_mode_policy");
          isDeepOptimized = dozeModePolicy != null && dozeModePolicy.equals("1");
        } catch (Exception exception) {
          SdkLogger.debugWithThrowable("PowerManagementUtil", "isDeepOptimizationEnabledForOnePlus",
              exception, "Error in fetching Deep Optimization system string: %s",
              "doze_mode_policy");
        }
      }

      if (isDeepOptimized) {
        Intent settingsIntent = new Intent();
        settingsIntent.setComponent(new ComponentName("com.android.settings",
            "com.android.settings.Settings$BgOptimizeSwitchActivity"));
        settingsIntent.setAction("com.android.settings.action.BACKGROUND_OPTIMIZE_SWITCH");
        // Check if activity is resolvable before adding it as error
        if (context.getPackageManager().resolveActivity(settingsIntent, 0) != null) {
          errors.add(new GallevoResolvableError(GallevoIssueType.ONE_PLUS_DEEP_OPTIMIZATION, settingsIntent));
        } else {
          SdkLogger.debug("GallevoSettingsManager", "getSettingErrors",
                          "OnePlus Deep Optimization is enabled but couldn't fetch navigable activity");
        }
      }
    }

    // Activity recognition permission is required only in AUTO_ON mode when the SDK config
    // includes the Default detection mode.
    if (GallevoDriveDetectionMode.AUTO_ON ==
        driveConfig.getDriveDetectionMode()
        && SdkHelpers.containsDetectionMode(driveConfig.getSdkConfig(), DetectionMode.Default)
        && !PermissionUtils.hasActivityPermission(context)) {
      errors.add(new GallevoSettingError(
          GallevoIssueType.ACTIVITY_RECOGNITION_PERMISSION_DENIED));
    }

    boolean isAirplaneModeOn = Settings.Global.getInt(context.getContentResolver(),
        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    // If phone is in airplane mode, then we need to continue rest of the checks.
    if (isAirplaneModeOn) {
      // Airplane mode adds its error and skips only the Play services location check; the overlay
      // check after this block still runs.
      errors.add(new GallevoSettingError(GallevoIssueType.AIRPLANE_MODE_ENABLED));
    } else {
      if (PublicApiUtility.isGooglePlayServicesAvailable2(context)) {
        GallevoSettingError playServicesError = null;
        if (Looper.getMainLooper() == Looper.myLooper()) {
          new IllegalStateException(
              "GooglePlayApiHelper#checkIsHighAccuracyLocationEnabledSync called on main thread");
        }
        GoogleApiClient client =
            new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        // blockingConnect and the later await each block the calling thread for up to 5 seconds,
        // so this part can hold its thread for about 10 seconds.
        ConnectionResult connectionResult = client.blockingConnect(5, TimeUnit.SECONDS);
        // A failed connection becomes a GooglePlayConnectionError, and a failed high-accuracy
        // location settings check becomes a GooglePlaySettingsError; onValue later filters both by
        // code.
        if (connectionResult.isSuccess() && client.isConnected()) {
          LocationRequest locationRequest = new LocationRequest();
          locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
          LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
              .addLocationRequest(locationRequest);
          LocationSettingsResult settingsResult = LocationServices.SettingsApi
              .checkLocationSettings(client, builder.build()).await(5, TimeUnit.SECONDS);
          if (!settingsResult.getStatus().isSuccess()) {
            playServicesError = new GooglePlaySettingsError(settingsResult);
          }
        } else {
          SdkLogger.debug("GooglePlayApiHelper", "checkIsHighAccuracyLocationEnabledSync",
              PlayApiHelper.class + ":Play services connection failed - "
                  + connectionResult.getErrorCode());
          playServicesError = new GooglePlayConnectionError(connectionResult);
        }
        // The client is disconnected on both outcomes before any error is added.
        client.disconnect();
        if (playServicesError != null) {
          errors.add(playServicesError);
        }
      }
    }

    // The overlay check applies only if the app's manifest requests SYSTEM_ALERT_WINDOW; a missing
    // package is logged and leaves this false.
    boolean isOverlayPermissionInManifest = false;
    try {
      String[] requestedPermissions = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
          .requestedPermissions;
      if (requestedPermissions != null) {
        for (String permission : requestedPermissions) {
          if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            isOverlayPermissionInManifest = true;
            break;
          }
        }
      }
    } catch (PackageManager.NameNotFoundException exception) {
      SdkLogger.debug("AndroidApiHelper", "isPermissionInManifest",
                      "Could not find package: %s", context.getPackageName());
    }

    if (isOverlayPermissionInManifest) {
      if (PhoneScreenTapDetector.isEventEnabled(context, driveConfig.getSdkConfig())) {
        // OVERLAY_PERMISSION_DENIED is added when phone tap events are enabled in config but
        // isSupportedOnDevice returns false.
        if (!PhoneScreenTapDetector.isSupportedOnDevice(context)) {
          errors.add(new GallevoSettingError(GallevoIssueType.OVERLAY_PERMISSION_DENIED));
        }
      } else {
        SdkLogger.debug("GallevoSettingsManager", "getSettingErrors",
                        "No overlay permission in the manifest but PhoneTap enabled in config.");
      }
    }

    return errors;
  }

  /**
   * Collects two warnings: power saver without location power saving, and Bluetooth turned off
   * when the app holds BLUETOOTH permission and has at least one saved vehicle.
   */
  List<GallevoSettingWarning> getSettingWarnings(Context context) {
    List<GallevoSettingWarning> warnings = new ArrayList<>();

    // Power saver mode is on.
    if (PowerUtils.isPowerSaveMode(context)) {
      // Location services might not be unavailable, so warn the user that data might be missed.
      if (!PowerUtils.isLocationPowerSaveMode(context)) {
        warnings.add(new GallevoSettingWarning(
                GallevoIssueType.POWER_SAVER_MODE_ENABLED));
      }
    }

    // Check if the user has disabled Bluetooth.
    if (PermissionUtils.hasPermission(context, Manifest.permission.BLUETOOTH)
        && !(driveConfig.getVehicleInfoList().isEmpty())) {
      BluetoothAdapter bluetoothAdapter =
          BluetoothAdapter.getDefaultAdapter();
      // A device without a Bluetooth adapter gives null here and produces no warning.
      if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
        warnings.add(new GallevoSettingWarning(
            GallevoIssueType.BLUETOOTH_DISABLED));
      }

    }

    return warnings;
  }

  /**
   * Broadcasts only when the presence of errors or of warnings differs from the stored flags, then
   * stores the new flags. For example, stored false/false and a check with one error and no
   * warnings sends true/false and stores it; an identical next check sends nothing.
   */
  void maybeSendSettingsBroadcast(Context context, GallevoSettings settings) {
    boolean hasSettingErrors = !settings.errors.isEmpty();
    boolean hasSettingWarnings = !settings.warnings.isEmpty();
    if (hasSettingErrors != driveConfig.isSettingsErrors()
        || hasSettingWarnings != driveConfig.isSettingsWarnings()) {
      SdkLogger.debug("GallevoSettingsManager", "maybeSendSettingsBroadcast",
              "sending settings broadcast.");
      GallevoSettingsLogger.logSettings(settings);
      DriveEventDispatcher.dispatchDriveState(context, hasSettingErrors,
              hasSettingWarnings);
      driveConfig.setSettingsErrors(hasSettingErrors);
      driveConfig.setSettingsWarnings(hasSettingWarnings);
    } else if (!partialTripBroadcastSent &&
        GallevoDriveDetectionMode.AUTO_OFF == driveConfig.getDriveDetectionMode()) {
      // Otherwise, in AUTO_OFF mode, a LOCATION_UNAVAILABLE_WHILE_DRIVE_RESUME error triggers a
      // broadcast with the current, unchanged flags, and partialTripBroadcastSent blocks repeats
      // on later checks.
      for (GallevoSettingError error : settings.errors) {
        if (error.type.name()
                .equals(GallevoIssueType.LOCATION_UNAVAILABLE_WHILE_DRIVE_RESUME.name())) {
          SdkLogger.debug("GallevoSettingsManager", "maybeSendSettingsBroadcast",
                          "sending settings broadcast for partial trip");
          partialTripBroadcastSent = true;
          DriveEventDispatcher.dispatchDriveState(context, hasSettingErrors,
                  hasSettingWarnings);
        }
      }
    }
  }
}
