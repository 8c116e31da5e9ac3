/*
 * Logs the outcome of an asynchronous request to stop HMS activity updates. It is a stateless
 * singleton that HmsActivityManager.stopActivityUpdates passes to the service after a confirmed
 * start, and it changes no state.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.utilities.SdkLogger

internal object HmsStopActivityCallback : GallevoOperationCallback {
  override fun onCompletion(result: GallevoOperationResult) {
    if (result.isSuccess) {
      SdkLogger.debug(TAG, "onCompletion", "stopped HMS activity updates successfully")
    } else {
      SdkLogger.debug(TAG, "onCompletion",
          "failed to stop HMS activity updates " + result.getErrorMessage())
    }
  }

  private const val TAG = "HmsActivityManager\$stopActivityUpdates\$1"
}
