/*
 * Logs whether a request to tear down HMS location updates succeeded, adding the service's error
 * message on failure. As a stateless single object, it can be passed to every teardown request.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.utilities.SdkLogger

internal object TeardownLocationCallback : GallevoOperationCallback {
    override fun onCompletion(operationResult: GallevoOperationResult) = if (operationResult.isSuccess) {
        SdkLogger.debug(
            "HmsLocationUpdateManager\$teardownLocationUpdates\$1",
            "onCompletion",
            "teardown HMS location updates successful"
        )
    } else {
        SdkLogger.debug(
            "HmsLocationUpdateManager\$teardownLocationUpdates\$1",
            "onCompletion",
            "failed to teardown HMS location updates" + operationResult.errorMessage
        )
    }
}
