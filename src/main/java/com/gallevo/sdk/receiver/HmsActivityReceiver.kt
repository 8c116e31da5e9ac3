/*
 * Processes activity-recognition intents by stamping each RecognizedActivity with its receipt and
 * generation times. The activity is compared with the last stored activity to detect a trip start,
 * then stored and reported. With auto detection off, it is only stored and reported. A detected
 * start records a MAYBE_IN_DRIVE metric with a reason from ActivityClassifier and updates the
 * vehicle manager's last activity timestamp. When shouldUseHms is true, the activity is also
 * broadcast.
 */
package com.gallevo.sdk.receiver

import android.content.Context
import android.content.Intent
import com.gallevo.sdk.data.RecognizedActivity
import com.gallevo.sdk.engine.ActivityClassifier
import com.gallevo.sdk.engine.ActivityTransition
import com.gallevo.sdk.engine.DetectionState
import com.gallevo.sdk.engine.ScheduledTask
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.TripStartReason
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.services.ServiceController
import com.gallevo.sdk.utilities.PublicApiUtility
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger

class HmsActivityReceiver : BaseReceiver() {

    /**
     * Handles the detection update intent.
     */
    private fun handleActivityIntent(
        context: Context,
        intent: Intent?,
        isTripInProgress: Boolean
    ) {
        val gallevo: GallevoImpl2? = GallevoImpl2.getInstance(context)
        // Returns quietly when there is no instance, intent or extras.
        if (context == null || gallevo == null || intent == null || intent.extras == null) {
            return
        }

        val recognizedActivity: RecognizedActivity? = intent.extras!!.getParcelable(
            "recognizedActivity"
        )
        // Bundle.getLong yields 0 when this key is absent, and that 0 is converted to wall-clock
        // time as is.
        val elapsedTimeMillis: Long = intent.extras!!.getLong("elapsedTimeMillis")

        // set activity timestamp to current time
        recognizedActivity!!.timestamp = SdkClock.getCurrentTime()

        // generate activity timestamp from the generation time
        recognizedActivity.generatedAtTimestamp = SdkClock.toWallClock(elapsedTimeMillis)

        // reset the clock to the activity timestamp
        SdkClock.resetClock(recognizedActivity.timestamp)

        val prefs: GallevoSharedPreferences =
            GallevoSharedPreferences.getInstance(context)

        // read previous activity info
        val prevRecognizedActivity: RecognizedActivity? = prefs.getLastHmsActivity()

        if (!ActivityHelper.isAutoDetectionEnabled(prefs)) {
            // Tilting confidence of exactly 100 is never stored, so the next comparison still sees
            // the older activity: 99 is stored, 100 is not.
            if (recognizedActivity.tiltingConfidence != 100) {
                GallevoSharedPreferences.getInstance(context).setLastHmsActivity(
                    recognizedActivity
                )
            }

            // report event
            ActivityHelper.reportRecognizedActivity(context, recognizedActivity)
            return
        }

        // detect if this activity indicates that trip is starting
        if (!isTripInProgress) {
            // Detection runs only outside a trip; during a trip the activity is just stored and
            // reported.
            val activity: ActivityClassifier.Result =
                ActivityClassifier.detectTripStart(
                    context,
                    recognizedActivity,
                    prevRecognizedActivity
                )
            if (activity.isTripStart) {
                SdkLogger.debug(
                    "HmsActivityReceiver",
                    "handleIntent",
                    "Detected potential auto trip by HMS activity using %s",
                    activity.tripStartDetector
                )
                val tripStartReason: TripStartReason =
                    ActivityClassifier.getTripStartReason(activity.tripStartDetector)
                val activityTransition = ActivityTransition(
                    tripStartReason, prevRecognizedActivity, recognizedActivity,
                    activity.tripStartDetector
                )
                val impl2 = GallevoImpl2.getInstance(context)
                if (impl2 != null) {
                    val detectionState = DetectionState.MAYBE_IN_DRIVE
                    impl2.recordMetric(
                        4,
                        detectionState,
                        null,
                        activityTransition
                    )
                }
                // The last activity timestamp is set only when a vehicleManager is present.
                impl2?.getVehicleManager()?.setLastActivityTimestamp(
                    activityTransition.toActivity.generatedAtTimestamp
                )

                // Broadcasting happens only for a detected start, and only when shouldUseHms is
                // true.
                if (PublicApiUtility.shouldUseHms(context)) {
                    ActivityHelper.broadcastRecognizedActivity(context, recognizedActivity)
                }
            }
        }

        // store activity as previous activity
        if (recognizedActivity.tiltingConfidence != 100) {
            GallevoSharedPreferences.getInstance(context).setLastHmsActivity(
                recognizedActivity
            )
        }

        // report event
        ActivityHelper.reportRecognizedActivity(context, recognizedActivity)
    }

    /**
     * Handles the detection update intent
     *
     * @param context the context
     * @param intent The intent
     * @param isTripInProgress True if there is a trip in progress
     */
    override fun handleIntent(context: Context, intent: Intent?, isTripInProgress: Boolean) {
        handleActivityIntent(context, intent, isTripInProgress)
    }

    override fun processIntent(context: Context, intent: Intent?) {
        // Asks for the service before posting, and execute asks for a stop when there is no
        // instance or vehicle manager.
        ServiceController.startService(context, 4)

        TaskRunner.post(
            context,
            object : ScheduledTask {
                override fun run() {
                    // The trip flag is read when the task runs, not when the intent arrives.
                    handleActivityIntent(context, intent, isTripServiceActive(context))
                }

                override fun execute() {
                    val impl2 = GallevoImpl2.getInstance(context)
                    if (impl2 == null || impl2.getVehicleManager() == null) {
                        ServiceController.stopService(context)
                    }
                }
            })
    }
}
