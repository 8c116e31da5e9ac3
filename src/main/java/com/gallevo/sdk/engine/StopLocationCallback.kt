/*
 * Logs whether a request to stop HMS location updates succeeded, adding the service's error
 * message on failure. It is a single object with no state, so every stop request can reuse it.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.utilities.SdkLogger

internal object StopLocationCallback : GallevoOperationCallback {
    override fun onCompletion(operationResult: GallevoOperationResult) = if (operationResult.isSuccess) {
        SdkLogger.debug(
            "HmsLocationUpdateManager\$stopLocationUpdates\$1",
            "onCompletion",
            "stopped HMS location updates successfully"
        )
    } else {
        SdkLogger.debug(
            "HmsLocationUpdateManager\$stopLocationUpdates\$1",
            "onCompletion",
            "failed to stop HMS location updates " + operationResult.errorMessage
        )
    }
}
