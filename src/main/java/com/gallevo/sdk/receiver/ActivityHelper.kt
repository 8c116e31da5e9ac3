/*
 * Handles recognized activities: it checks whether automatic drive detection is on, sends an
 * activity out as a local broadcast, and stores it in the engine's data sink. The store step
 * always writes the sink on the TaskRunner thread. When the caller is already on that thread it
 * writes at once; otherwise it posts the write there.
 */
package com.gallevo.sdk.receiver

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.gallevo.sdk.GallevoDriveDetectionMode
import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.data.RecognizedActivity
import com.gallevo.sdk.engine.DetectionMode
import com.gallevo.sdk.engine.LocalBroadcaster
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.engine.GallevoSharedPreferences

object ActivityHelper {

    @JvmStatic
    fun isAutoDetectionEnabled(preferences: GallevoSharedPreferences): Boolean {
        // Both conditions must hold: the stored mode must be AUTO_ON and the SDK config must
        // contain DetectionMode.Default. If either one fails, the result is false.
        return preferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
                SdkHelpers.containsDetectionMode(preferences.getSdkConfig(), DetectionMode.Default)
    }

    @JvmStatic
    fun broadcastRecognizedActivity(context: Context, activity: RecognizedActivity) {
        // Receivers must use this same action string and the "DATA_POINT_EXTRA_KEY" extra key to
        // read the activity back.
        val intent = Intent("com.gallevo.sdk.RecognizedActivity").putExtra("DATA_POINT_EXTRA_KEY", activity)
        LocalBroadcaster.getInstance(context).sendBroadcast(intent)
    }

    @JvmStatic
    fun reportRecognizedActivity(context: Context, currentActivity: RecognizedActivity) {
        var isAlreadyOnHandlerThread = false
        val taskRunnerLooper = TaskRunner.getLooper()
        val currentLooper = Looper.myLooper()
        // Comparing loopers tells whether the caller already runs on the TaskRunner thread; only
        // then is the sink written synchronously.
        if (currentLooper == taskRunnerLooper) {
            isAlreadyOnHandlerThread = true
        }

        if (isAlreadyOnHandlerThread) {
            val gallevo = GallevoImpl2.getInstance(context)
            // With no engine instance, the activity is dropped and nothing is queued for later.
            if (gallevo != null) {
                val dataSink = gallevo.getDataSink()
                // The activity is stored before the new-activity flag is raised.
                dataSink.setCurrentActivity(currentActivity)
                dataSink.setHasNewActivity(true)
                return
            }
            return
        }

        // The engine is looked up inside the task, so what counts is the instance that exists when
        // the task runs, not when it was posted.
        TaskRunner.post(context, Runnable {
            val gallevo = GallevoImpl2.getInstance(context)
            if (gallevo != null) {
                val dataSink = gallevo.getDataSink()
                dataSink.setCurrentActivity(currentActivity)
                dataSink.setHasNewActivity(true)
            }
        })
    }
}
