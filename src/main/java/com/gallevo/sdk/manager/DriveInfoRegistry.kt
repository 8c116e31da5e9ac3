/*
 * Declares the broadcasts for drive start, end, analysis, resume, accident, settings and pending
 * callbacks. It also keeps a process-wide map from a (timestamp, driver id, event kind) triple to
 * the DriveInfo stored for it, which callers fill with set, read with get and empty with remove or
 * clear.
 */
package com.gallevo.sdk.manager

import android.content.Context
import com.gallevo.sdk.AccidentInfo
import com.gallevo.sdk.DriveInfo
import com.gallevo.sdk.data.Event
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.Trip
import com.gallevo.sdk.engine.CollisionStage
import com.gallevo.sdk.data.SdkCallback
import com.gallevo.sdk.data.TripEventKind
import com.gallevo.sdk.utilities.SdkLogger

internal interface DriveInfoRegistry {

  fun broadcastDriveStart(context: Context, trip: Trip, gps: GPS?)

  fun broadcastDriveEnd(context: Context, timestamp: Long, driverId: String)

  fun broadcastDriveAnalyzed(context: Context, timestamp: Long, driverId: String)

  fun broadcastDriveResume(context: Context, trip: Trip, resumeEvent: Event)

  fun broadcastAccident(context: Context, accidentInfo: AccidentInfo, collisionCallbackType: CollisionStage)

  fun broadcastSettings(context: Context, okay: Boolean, warning: Boolean)

  fun broadcastPendingCallbacks(context: Context?)

  object DriveInfoMap {
    // This map is shared by every caller for the process lifetime. Each method builds a fresh
    // SdkCallback key, so lookups match only if SdkCallback treats keys with equal fields as
    // equal.
    private val driveInfos: MutableMap<SdkCallback, DriveInfo> = HashMap()

    @JvmStatic
    fun get(timestamp: Long, driverId: String,
      callbackType: TripEventKind): DriveInfo? {
      var callback = SdkCallback(timestamp, driverId, callbackType)
      // This returns null when nothing was saved for this exact triple.
      return driveInfos[callback]
    }

    fun remove(timestamp: Long, driverId: String, callbackType: TripEventKind) {
      SdkLogger.info(TAG, "remove",
          "Deleting $callbackType callback for driverId: $driverId and trip timestamp:$timestamp")
      var callback = SdkCallback(timestamp, driverId, callbackType)
      // Removing an absent key leaves the map unchanged, but the log line above is still written.
      driveInfos.remove(callback)
    }

    fun set(timestamp: Long,
        driverId: String, callbackType: TripEventKind,
        driveInfo: DriveInfo) {
      SdkLogger.info(TAG, "set",
          "Saving $callbackType callback for driverId: $driverId and trip timestamp:$timestamp")
      var callback = SdkCallback(timestamp, driverId, callbackType)
      // A later set with the same triple replaces the earlier DriveInfo.
      driveInfos[callback] = driveInfo
    }

    @JvmStatic
    fun clear() {
      driveInfos.clear()
    }

    private const val TAG = "DriveInfoMap"
  }
}
