/*
 * Runnable that, when run, asks the manager's geofence service for the last known GPS and passes
 * the result, together with this task's radius choice and transition type, to an
 * HmsGeofenceLocationCallback.
 */
package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType

internal class HmsGeofenceAddTask constructor(internal val geofenceManager: HmsGeofenceManager,
                                     internal val context: Context,
                                     internal val useSpeedRadius: Boolean,
                                     internal val transitionType: GeofenceTransitionType) : Runnable {
  override fun run() {
    val updateCallback = HmsGeofenceLocationCallback(this)
    geofenceManager.hmsGeofenceService.withLastKnownGps(context, updateCallback)
  }
}
