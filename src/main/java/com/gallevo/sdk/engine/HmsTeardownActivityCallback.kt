/*
 * Logs the outcome of an asynchronous request to tear down HMS activity updates. It is a stateless
 * singleton that HmsActivityManager.teardownActivityUpdates passes to the service after a
 * confirmed start, and it changes no state.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.utilities.SdkLogger

internal object HmsTeardownActivityCallback : GallevoOperationCallback {
  override fun onCompletion(result: GallevoOperationResult) {
    if (result.isSuccess) {
      SdkLogger.debug(TAG, "onCompletion", "teardown HMS activity updates successful")
    } else {
      SdkLogger.debug(TAG, "onCompletion",
          "failed to teardown HMS activity updates" + result.getErrorMessage())
    }
  }

  private const val TAG = "HmsActivityManager\$teardownActivityUpdates\$1"
}
