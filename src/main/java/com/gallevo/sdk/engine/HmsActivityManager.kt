/*
 * Starts, stops and tears down activity-recognition updates through an HmsActivityService, guarded
 * by the activity permission. A start requests updates at a fixed interval, and only its
 * asynchronous callback marks the updates as started. Stop and teardown check that flag: after a
 * confirmed start they call the service, otherwise they only cancel any pending intent the service
 * still holds.
 */
package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.manager.SettingsPolicy
import com.gallevo.sdk.manager.dataprovider.HmsActivityService
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.SdkLogger

class HmsActivityManager(
    private val hmsActivityProvider: HmsActivityService)
  : SettingsPolicy {

  /**
   * Becomes true only when the service reports a successful start; stop and teardown choose their
   * path from it.
   */
  private var activityUpdatesStarted = false
  override fun startActivityUpdates(context: Context): Boolean {
    // Without the permission nothing is requested from the service, so no callback runs and the
    // flag stays as it was.
    if (!PermissionUtils.hasActivityPermission(context)) {
      SdkLogger.debug(TAG, "startActivityUpdates",
          "Activity permission denied, cannot start updates")
      return false
    }

    val gallevoOperationCallback = object : GallevoOperationCallback {
      override fun onCompletion(result: GallevoOperationResult) {
        if (result.isSuccess) {
          SdkLogger.debug("HmsActivityManager\$startActivityUpdates\$gallevoOperationCallback\$1",
              "onCompletion", "started HMS activity updates successfully")
          activityUpdatesStarted = true
        } else {
          SdkLogger.debug("HmsActivityManager\$startActivityUpdates\$gallevoOperationCallback\$1",
              "onCompletion",
              "failed to start HMS activity updates " + result.getErrorMessage())
        }
      }
    }

    // The request is asynchronous: activityUpdatesStarted changes later, inside the callback, not
    // by the time this call returns.
    hmsActivityProvider.startActivityUpdates(context, ACTIVITY_RECOGNITION_INTERVAL_IN_SECS, gallevoOperationCallback)
    return false
  }

  override fun teardownActivityUpdates(context: Context) {
    if (!activityUpdatesStarted) {
      cancelPendingIntent(context)
    } else {
      hmsActivityProvider.teardownActivityUpdates(context,
          HmsTeardownActivityCallback)
    }
  }

  /**
   * Same rule as teardownActivityUpdates: without a confirmed start there is nothing to stop in
   * the service.
   */
  override fun stopActivityUpdates(context: Context) {
    if (!activityUpdatesStarted) {
      cancelPendingIntent(context)
    } else {
      hmsActivityProvider.stopActivityUpdates(context,
          HmsStopActivityCallback)
    }
  }

  /**
   * Used when no start was confirmed: cancels the service's pending intent if one exists, and
   * otherwise only logs.
   */
  private fun cancelPendingIntent(context: Context) {
    val pendingIntent = hmsActivityProvider.getPendingIntentIfExists(context)
    if (pendingIntent != null) {
      pendingIntent.cancel()
    } else {
      SdkLogger.debug(TAG, "cancelPendingIntentIfExists",
          "No HMS activity pending intent found for cancelling updates.")
    }
  }

  companion object {
    private val TAG = HmsActivityManager::class.java.simpleName

    private const val ACTIVITY_RECOGNITION_INTERVAL_IN_SECS = 60
  }

}
