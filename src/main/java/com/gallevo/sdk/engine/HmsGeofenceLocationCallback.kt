/*
 * Receives the last known location for an HmsGeofenceAddTask and turns it into a GPS through the
 * manager, which falls back to the saved GPS when the location is null. It then picks a radius and
 * asks the manager to add the geofence.
 */
package com.gallevo.sdk.engine

import android.location.Location
import com.gallevo.sdk.manager.dataprovider.LocationUpdateCallback
import com.gallevo.sdk.utilities.SdkLogger

class HmsGeofenceLocationCallback internal constructor(private val task: HmsGeofenceAddTask)
  : LocationUpdateCallback {
  override fun onLocationReceived(location: Location?) {
    val gps = task.geofenceManager.getGps(location)
    // The add is skipped when neither the location nor the saved GPS yielded a point.
    if (gps == null) {
      SdkLogger.debug(TAG, "onLocationReceived",
          "The last known gps is null, skipping HMS geofence addition")
      return
    }

    // Pick the radius from the speed of that GPS if requested,
    // else use the default geofence radius
    val radius: Int
    if (task.useSpeedRadius) {
      radius = task.geofenceManager.minutesToClampedMillis(gps.rawSpeed)
    } else {
      radius = 200
    }
    task.geofenceManager.addGeofences(gps, radius, task.transitionType)
  }

  companion object {
    private const val TAG = "HmsGeofenceManager\$addGeofence\$1\$1"
  }
}
