/*
 * Declares how geofences are controlled. Callers add a geofence around a GPS point with a radius
 * and transition type, or delete it, and each reports through a GallevoOperationCallback. They can
 * also fetch the nullable pending intent or get the last known GPS through a
 * LocationUpdateCallback.
 */
package com.gallevo.sdk.manager.dataprovider

import android.app.PendingIntent
import android.content.Context
import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.data.GPS

interface HmsGeofenceService {

    fun addGeofence(
        context: Context,
        gps: GPS,
        radius: Int,
        transitionType: GeofenceTransitionType,
        gallevoOperationCallback: GallevoOperationCallback
    )

    fun deleteGeofence(context: Context, gallevoOperationCallback: GallevoOperationCallback)

    fun getPendingIntentIfExists(context: Context): PendingIntent?

    fun withLastKnownGps(
        context: Context,
        locationUpdateCallback: LocationUpdateCallback
    )

}
