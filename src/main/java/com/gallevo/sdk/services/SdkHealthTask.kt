/*
 * Records a snapshot of device and SDK health as a scheduled job. GallevoWorker dispatches to
 * runJob for SDK_HEALTH tags. runJob returns FAILURE when the Job is already cancelled; otherwise
 * it builds an SdkHealth with buildSnapshot and saves it to the DataStore. buildSnapshot keeps no
 * state and fills each field from permissions, system services and global settings, choosing its
 * branch by API level where the platform calls differ.
 */
package com.gallevo.sdk.services

import com.gallevo.sdk.engine.GallevoImpl2
import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import com.gallevo.sdk.GallevoDriveDetectionMode
import com.gallevo.sdk.data.SdkHealth
import com.gallevo.sdk.engine.DataStore
import com.gallevo.sdk.engine.DetectionModeState
import com.gallevo.sdk.engine.LocationPermission
import com.gallevo.sdk.engine.LocationServiceState
import com.gallevo.sdk.engine.GallevoImpl
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.PowerUtils
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import kotlinx.coroutines.Job

class SdkHealthTask(private val context: Context, private val dataStore: DataStore) {

    /**
     * Cancellation is checked once, before the snapshot is built. A cancel after that point does
     * not stop the save.
     */
    fun runJob(coroutineJob: Job) : GallevoWorker.WorkOutcome {
        if (coroutineJob.isCancelled) return GallevoWorker.WorkOutcome.FAILURE

        SdkLogger.debug(TAG, "runJob", "sdkHealthTask running")

        val sharedPreferences = GallevoSharedPreferences.getInstance(context)

        val point = buildSnapshot(context, sharedPreferences)
        dataStore.save(point)

        SdkLogger.debug(TAG, "runJob", "sdkHealthTask point saved, point: $point")

        return GallevoWorker.WorkOutcome.SUCCESS
    }

    companion object {
        private const val TAG = "SdkHealthTask"

        /**
         * Builds one SdkHealth from the current device state. Every field except bucketStatus is
         * assigned on each call.
         */
        @SuppressLint("WrongConstant")
        fun buildSnapshot(
            context: Context,
            sharedPreferences: GallevoSharedPreferences
        ): SdkHealth {
            val snapshot = SdkHealth()
            snapshot.timestamp = SdkClock.getCurrentTime()

            snapshot.isSetup = GallevoImpl2.isSetup(context)

            // The stored configuration is read while holding the preferences object's lock.
            val mode = synchronized(sharedPreferences) {
                sharedPreferences.getGallevoConfiguration()?.gallevoDriveDetectionMode
            }
            // When no configuration is stored, the mode counts as AutoOn. INSURANCE is recorded as
            // AutoOff because it has no automatic detection.
            snapshot.driveDetectionMode = when(mode) {
                null -> DetectionModeState.AutoOn
                GallevoDriveDetectionMode.AUTO_ON -> DetectionModeState.AutoOn
                GallevoDriveDetectionMode.AUTO_OFF -> DetectionModeState.AutoOff
                GallevoDriveDetectionMode.INSURANCE -> DetectionModeState.AutoOff
                else -> DetectionModeState.AutoOn
            }
            // When isAtLeastQ is true, background location maps to Always and fine location alone
            // maps to WhileUsing. Otherwise fine location maps straight to Always.
            snapshot.locationPermission = if (PermissionUtils.isAtLeastQ()) {
                if (PermissionUtils.hasPermission(context, ACCESS_BACKGROUND_LOCATION)) {
                    LocationPermission.Always
                } else if (PermissionUtils.hasPermission(context, ACCESS_FINE_LOCATION)) {
                    LocationPermission.WhileUsing
                } else {
                    LocationPermission.Deny
                }
            } else {
                if (PermissionUtils.hasPermission(context, ACCESS_FINE_LOCATION)) LocationPermission.Always else LocationPermission.Deny
            }
            snapshot.activityPermission = if (PermissionUtils.hasActivityPermission(context)) LocationPermission.Always else LocationPermission.Deny
            // LocationPermission values are reused here: Always when the app is background
            // restricted, and Deny otherwise, including whenever isPieOrAbove is false.
            snapshot.backgroundRestriction = if (PermissionUtils.isPieOrAbove() && context.getSystemService(ActivityManager::class.java).isBackgroundRestricted) LocationPermission.Always else LocationPermission.Deny
            // On the isPieOrAbove branch only on or off is known. Otherwise the LOCATION_MODE
            // setting counts as On only in high-accuracy mode, so any other mode, or a missing
            // setting read as off, gives HighAccuracyOff.
            snapshot.locationService = if (PermissionUtils.isPieOrAbove()) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isLocationEnabled) LocationServiceState.On else LocationServiceState.Off
            } else {
                val locationMode = try {
                    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
                } catch (e: Settings.SettingNotFoundException) {
                    Settings.Secure.LOCATION_MODE_OFF
                }
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) LocationServiceState.On else LocationServiceState.HighAccuracyOff
            }
            snapshot.isBatterySaver = PowerUtils.isPowerSaveMode(context)
            // True only when connected and the network is not unmetered, so no connection at all
            // gives false.
            snapshot.isMobileDataEnabled = SdkUtils.isNetworkConnected(context) && !SdkUtils.isUnmeteredNetwork(context)
            // True if always-available scanning is reported (read only when ACCESS_WIFI_STATE is
            // held) or if Wi-Fi is on.
            snapshot.isWifiScanning = (if (PermissionUtils.hasPermission(context, ACCESS_WIFI_STATE)) {
                (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isScanAlwaysAvailable
            } else false) || SdkUtils.isWifiOn(context)
            // A missing setting defaults to 0, which counts as airplane mode off.
            snapshot.isAirplaneMode = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // Battery charge as a percentage reported by BatteryManager.
            snapshot.batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // The app standby bucket exists from API 28 on. On older versions bucketStatus keeps
            // whatever SdkHealth() gave it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                snapshot.bucketStatus = usageStatsManager.appStandbyBucket
            }
            // Reachability here is connectivity alone, whether or not the network is metered.
            snapshot.isNetworkReachable = SdkUtils.isNetworkConnected(context)
            return snapshot
        }
    }

}
