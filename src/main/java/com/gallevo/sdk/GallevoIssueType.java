package com.gallevo.sdk;

/**
 * GallevoIssueType represents the various permissions/settings that are required for the
 * GallevoSdk to fully function.
 */
public enum GallevoIssueType {

    /** Current OS battery mode prevents app from running in background. */
    POWER_SAVER_MODE_ENABLED,

    /** App is prevented from running in background. */
    BACKGROUND_RESTRICTION_ENABLED,

    /** Location permission denied. */
    LOCATION_PERMISSION_DENIED,

    /** Current OS battery mode restricts access to location API in background. */
    BATTERY_OPTIMIZATION_ENABLED,

    /** Current OnePlus battery mode prevents app from running in background. */
    ONE_PLUS_DEEP_OPTIMIZATION,

    /** Location settings error. */
    @Deprecated LOCATION_SETTINGS_ERROR,

    /** WiFi scans are disabled. */
    @Deprecated WIFI_SCANNING_DISABLED,

    /** Connection to Google Play Services failed. */
    GOOGLE_PLAY_CONNECTION_ERROR,

    /** Location settings provided by Google Play Services are disabled. */
    GOOGLE_PLAY_SETTINGS_ERROR,

    /** Activity recognition permission denied. */
    ACTIVITY_RECOGNITION_PERMISSION_DENIED,

    /** Overlay permission denied. */
    OVERLAY_PERMISSION_DENIED,

    /** Airplane mode enabled. */
    AIRPLANE_MODE_ENABLED,

    /** Bluetooth disabled. */
    BLUETOOTH_DISABLED,

    /** Location unavailable due to wrong location settings while resuming drive. */
    LOCATION_UNAVAILABLE_WHILE_DRIVE_RESUME
}
