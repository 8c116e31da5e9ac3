package com.gallevo.sdk.manager

import android.app.PendingIntent
import android.content.Context
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.engine.DataStore
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType
import com.gallevo.sdk.utilities.SdkClock
import kotlin.math.roundToInt

abstract class GeofenceHandler {

  abstract fun startMonitoring()

  abstract fun stopMonitoring()

  abstract fun registerGeofences(context: Context)

  abstract fun unregisterGeofences(context: Context)

  abstract fun handleGpsUpdate(context: Context, gps: GPS)

  abstract fun handleTransitionEvent(
    context: Context,
    geofenceTransitionType: GeofenceTransitionType,
    isUserWalking: Boolean
  )

  abstract fun handleTransition(
    context: Context,
    gps: GPS,
    geofenceTransitionType: GeofenceTransitionType
  )

  /**
   * The result is clamped to 200..2000 whatever the input, e.g. 10.0 gives 600, 1.0 gives 200,
   * 50.0 gives 2000; a negative input gives 200.
   */
  fun minutesToClampedMillis(minutes: Double): Int {
    val millis = (minutes * 60).roundToInt()
    return millis.coerceIn(200, 2000)
  }

  abstract fun getPendingIntent(context: Context): PendingIntent?

  /** The pending intent of the registered geofences, or null when none are registered. */
  fun getActiveGeofences(context: Context): PendingIntent? = getPendingIntent(context)

  /** Registers the geofences anew. */
  fun resetGeofences(context: Context) {
    unregisterGeofences(context)
    registerGeofences(context)
  }

  /** Forgets state kept between operations; nothing by default. */
  open fun reset() {}

  /** Drops the geofences kept by the handler; nothing by default. */
  open fun clear() {}

  enum class GeofenceOperation {
    ADD,
    REMOVE,
    NONE
  }

  fun getLastSavedGps(dataStore: DataStore): GPS? {
    val now = SdkClock.getCurrentTime()
    // Newest GPS point stored up to now, limited to one; null when none exist.
    return dataStore.query(
      GPS::class.java, 0, now, 1, DataStore.SortOrder.DESC
    ).firstOrNull()
  }
}
