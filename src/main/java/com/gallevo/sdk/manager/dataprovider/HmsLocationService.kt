/*
 * Declares how location updates are controlled. Callers start updates at an interval in
 * milliseconds, unlike the seconds used for activity, on a given Looper that feeds a
 * LocationHandler. They can then stop or tear the updates down, and each call reports through a
 * GallevoOperationCallback.
 */
package com.gallevo.sdk.manager.dataprovider

import android.content.Context
import android.os.Looper
import com.gallevo.sdk.GallevoOperationCallback

interface HmsLocationService {
    fun startLocationUpdates(
        context: Context,
        locationRequestIntervalMillis: Long,
        looper: Looper,
        locationHandler: LocationHandler,
        gallevoOperationCallback: GallevoOperationCallback
    )

    fun stopLocationUpdates(
        context: Context,
        gallevoOperationCallback: GallevoOperationCallback
    )

    fun teardownLocationUpdates(
        context: Context,
        gallevoOperationCallback: GallevoOperationCallback
    )

}
