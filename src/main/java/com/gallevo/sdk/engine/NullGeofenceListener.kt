/*
 * Lets code run the GeofenceHandler lifecycle unconditionally; registration, monitoring, and GPS
 * or transition callbacks are all accepted and ignored.
 */
package com.gallevo.sdk.engine

import android.app.PendingIntent
import android.content.Context
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.manager.GeofenceHandler
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType

/**
 * No-op [GeofenceHandler]; every callback does nothing and no pending intent is provided.
 */
internal class NullGeofenceListener : GeofenceHandler() {
    /**
     * Callers must handle a null pending intent, because no geofence registration can be attached
     * to one.
     */
    override fun getPendingIntent(context: Context): PendingIntent? = null

    override fun startMonitoring() {}

    override fun stopMonitoring() {}

    override fun registerGeofences(context: Context) {}

    override fun unregisterGeofences(context: Context) {}

    override fun handleGpsUpdate(context: Context, gps: GPS) {}

    override fun handleTransitionEvent(context: Context, geofenceTransitionType: GeofenceTransitionType, isUserWalking: Boolean) {}

    override fun handleTransition(context: Context, gps: GPS, geofenceTransitionType: GeofenceTransitionType) {}
}
