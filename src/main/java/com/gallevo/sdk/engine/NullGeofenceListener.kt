package com.gallevo.sdk.engine

import android.app.PendingIntent
import android.content.Context
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.manager.GeofenceListener
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType

/**
 * No-op [GeofenceListener]; every callback does nothing and no pending intent is provided.
 */
internal class NullGeofenceListener : GeofenceListener() {
    /**
     * Returning null means no geofence transitions can be delivered through this listener.
     */
    override fun getPendingIntent(context: Context): PendingIntent? = null

    override fun clear() {}

    override fun addGeofence(context: Context, gps: GPS) {}

    override fun addTransitionGeofence(context: Context, gps: GPS, transitionType: GeofenceTransitionType) {}

    override fun removeGeofence(context: Context, transitionType: GeofenceTransitionType, force: Boolean) {}

    override fun reset() {}

    override fun enable(context: Context) {}

    override fun disable(context: Context) {}
}
