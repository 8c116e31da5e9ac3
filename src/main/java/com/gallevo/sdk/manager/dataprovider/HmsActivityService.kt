/*
 * Declares how activity updates are controlled. Callers start updates at an interval given in
 * seconds, then stop or tear them down. Each of these calls reports its outcome through a
 * GallevoOperationCallback. getPendingIntentIfExists is nullable.
 */
package com.gallevo.sdk.manager.dataprovider

import android.app.PendingIntent
import android.content.Context
import com.gallevo.sdk.GallevoOperationCallback

interface HmsActivityService {

    fun startActivityUpdates(
        context: Context,
        requestIntervalSecs: Int,
        gallevoOperationCallback: GallevoOperationCallback
    )

    fun stopActivityUpdates(
        context: Context,
        gallevoOperationCallback: GallevoOperationCallback
    )

    fun teardownActivityUpdates(
        context: Context,
        gallevoOperationCallback: GallevoOperationCallback
    )

    fun getPendingIntentIfExists(context: Context): PendingIntent?

}
