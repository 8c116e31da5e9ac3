package com.gallevo.sdk.manager

import com.gallevo.sdk.DriveInfo
import com.gallevo.sdk.data.SdkCallback
import com.gallevo.sdk.data.TripEventKind
import com.gallevo.sdk.utilities.SdkLogger

internal interface DriveInfoRegistry {

  object DriveInfoMap {
    /**
     * Keys depend on SdkCallback equality over timestamp, driver id and kind; a plain HashMap with
     * no locking, so callers must not use it from several threads at once.
     */
    private val driveInfos: MutableMap<SdkCallback, DriveInfo> = HashMap()

    @JvmStatic
    fun get(timestamp: Long, driverId: String,
      callbackType: TripEventKind): DriveInfo? {
      // A new key is built for each lookup, so a hit relies on value equality, not on the same
      // instance.
      var callback = SdkCallback(timestamp, driverId, callbackType)
      return driveInfos[callback]
    }

    fun remove(timestamp: Long, driverId: String, callbackType: TripEventKind) {
      SdkLogger.info(TAG, "remove",
          "Deleting $callbackType callback for driverId: $driverId and trip timestamp:$timestamp")
      var callback = SdkCallback(timestamp, driverId, callbackType)
      // Removing a key that is not present does nothing.
      driveInfos.remove(callback)
    }

    fun set(timestamp: Long,
        driverId: String, callbackType: TripEventKind,
        driveInfo: DriveInfo) {
      SdkLogger.info(TAG, "set",
          "Saving $callbackType callback for driverId: $driverId and trip timestamp:$timestamp")
      var callback = SdkCallback(timestamp, driverId, callbackType)
      // A repeated timestamp, driver id and kind replaces the earlier DriveInfo.
      driveInfos[callback] = driveInfo
    }

    @JvmStatic
    fun clear() {
      driveInfos.clear()
    }

    private const val TAG = "DriveInfoMap"
  }
}
