/*
 * Runs location updates through HmsLocationService and delivers them to the given LocationHandler.
 * startLocationUpdates checks the location permission, broadcasts the result and asks the service
 * to start. The private started flag turns true only when the service later reports success. Until
 * then, stopLocationUpdates and teardownLocationUpdates do nothing. After that, each calls the
 * service with a shared logging callback and tells the handler to stop.
 */
package com.gallevo.sdk.engine

import android.content.Context
import android.content.Intent
import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.manager.TripLifecycle
import com.gallevo.sdk.manager.dataprovider.HmsLocationService
import com.gallevo.sdk.manager.dataprovider.LocationHandler
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.SdkLogger

internal class HmsLocationProvider(
    private val locationService: HmsLocationService,
    private val locationHandler: LocationHandler,
    private val intervalMillis: Long
) : TripLifecycle {

    companion object {
    }

    /**
     * Set only when startLocationUpdates reports success, which happens asynchronously.
     * stopLocationUpdates() does nothing while it is false.
     */
    private var started = false

    override fun teardownLocationUpdates(context: Context) {
        if (!started) return

        // Teardown and stop differ only in the service call and in which callback logs the
        // outcome; both reset the handler afterwards.
        locationService.teardownLocationUpdates(context, TeardownLocationCallback)
        locationHandler.handleStop()
    }

    override fun stopLocationUpdates(context: Context) {
        if (!started) return

        locationService.stopLocationUpdates(context, StopLocationCallback)
        locationHandler.handleStop()
    }

    override fun startLocationUpdates(context: Context): Boolean {
        val successfullyStarted = PermissionUtils.hasLocationPermission(context)
        // The permission state is broadcast on every call, including when permission is missing
        // and the method returns false.
        LocalBroadcaster.getInstance(context).sendBroadcast(
            Intent("com.gallevo.sdk.LOCATION_PERMISSION").apply {
                putExtra("LOCATION_PERMISSION_STATE_EXTRA_KEY", successfullyStarted)
            }
        )
        if (!successfullyStarted) return false

        val gallevoOperationCallback: GallevoOperationCallback =
            object : GallevoOperationCallback {
                override fun onCompletion(operationResult: GallevoOperationResult) {
                    // A failed start leaves started false, so later stop and teardown calls return
                    // without contacting the service.
                    if (operationResult.isSuccess) {
                        // Set from the completion callback, which may run after
                        // startLocationUpdates has already returned.
                        started = true
                        SdkLogger.debug(
                            "HmsLocationUpdateManager\$startLocationUpdates\$gallevoOperationCallback\$1",
                            "onCompletion",
                            "started HMS location updates successfully"
                        )
                    } else {
                        SdkLogger.debug(
                            "HmsLocationUpdateManager\$startLocationUpdates\$gallevoOperationCallback\$1",
                            "onCompletion",
                            "failed to start location activity updates " + operationResult.errorMessage
                        )
                    }
                }
            }

        val looper = TaskRunner.getLooper()
        locationService.startLocationUpdates(
            context,
            intervalMillis,
            looper,
            locationHandler,
            gallevoOperationCallback
        )

        // True only means the start request was issued; whether updates actually began shows up in
        // started once the callback runs.
        return true
    }

    override fun setIntervalMillis(intervalMillis: Long) {
        // Interval changes are not applied.
    }
}
