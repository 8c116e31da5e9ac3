/*
 * Wraps checkSelfPermission and Build.VERSION.SDK_INT comparisons, so the SDK asks one place
 * whether location and activity permissions are granted and which API-level paths apply. Checks
 * for permissions that exist only from Android 10 on count as granted on older releases.
 */
package com.gallevo.sdk.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Permission and API-level checks of the SDK.
 */
public class PermissionUtils {
    /** The Android release, e.g. "14". */
    public static final String androidVersion = Build.VERSION.RELEASE;
    /** The API level, e.g. "34". */
    public static final String deviceVersion = String.valueOf(Build.VERSION.SDK_INT);

    public static boolean hasPermission(Context context, String permission) {
        // True only for PERMISSION_GRANTED; a denied permission, or one the app does not declare,
        // gives false.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Fine location, and from Android 10 on, background location too. */
    public static boolean hasLocationPermission(Context context) {
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        // Below API 29, background location is not a separate permission, so fine location alone
        // passes; for example, API 28 with fine location granted gives true, while API 34 also
        // needs ACCESS_BACKGROUND_LOCATION.
        return !isAtLeastQ() || hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Activity recognition is a runtime permission from Android 10 on. */
    public static boolean hasActivityPermission(Context context) {
        // On API 28 or lower this gives true without any check.
        return !isAtLeastQ() || hasPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    public static boolean isAtLeastApi23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isPieOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** From Android 8 on, a started service must go to the foreground. */
    public static boolean isForegroundServiceRequired() {
        // True from API 26 on; ServiceController then uses startForegroundService instead of
        // startService.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Power state logging reads PowerManager calls that came with Android 9. */
    public static boolean isPowerLoggingAllowed() {
        return isPieOrAbove();
    }

    /** Whether the SDK's trip service runs in the foreground. */
    public static boolean isServiceRunning() {
        return com.gallevo.sdk.services.TripService.isForeground();
    }
}
