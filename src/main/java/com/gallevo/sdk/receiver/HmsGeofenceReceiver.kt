/*
 * Receives HMS geofence intents. It starts the service, then moves the work onto the TaskRunner
 * through a ScheduledTask. The task's execute step stops the service again when there is no engine
 * or vehicle manager. Its run step handles the intent, using the current trip-service state.
 * Handling happens only while the engine reports driving. A failed event resets the last
 * geofence-addition timestamp. A successful breach becomes a GPS fix for the geofence manager and,
 * when no trip is in progress, is recorded as a possible trip start.
 */
package com.gallevo.sdk.receiver

import android.content.Context
import android.content.Intent
import android.location.Location
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.engine.ActivityTransition
import com.gallevo.sdk.engine.DetectionState
import com.gallevo.sdk.engine.ScheduledTask
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.TripStartReason
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType
import com.gallevo.sdk.services.ServiceController
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils

class HmsGeofenceReceiver : BaseReceiver() {

    override fun processIntent(context: Context, intent: Intent?) {
        // The service is started before any checks, which is why the task's execute step may need
        // to stop it.
        ServiceController.startService(context, 4)

        TaskRunner.post(context, object : ScheduledTask {
            override fun execute() {
                val engine = GallevoImpl2.getInstance(context)
                if (engine == null || engine.getVehicleManager() == null) {
                    ServiceController.stopService(context)
                }
            }

            override fun run() {
                dispatchIntent2(context, intent, isTripServiceActive(context))
            }
        })
    }

    /**
     * This follows the same path as the posted task, but takes the trip state from the caller
     * instead of isTripServiceActive.
     */
    override fun handleIntent(context: Context, intent: Intent?, isTripInProgress: Boolean) {
        dispatchIntent2(context, intent, isTripInProgress)
    }

    private fun dispatchIntent2(context: Context, intent: Intent?, isTripInProgress: Boolean) {
        // The intent is ignored, with nothing logged, when it has no extras, when there is no
        // engine, or when the engine is not driving.
        if (intent != null && intent.extras != null) {
            val engine = GallevoImpl2.getInstance(context)
            if (engine != null) {
                if (engine.isDriving()) {
                    // A missing "isSuccess" extra counts as a failure. On failure, the addition
                    // timestamp is set to -1 and the method returns.
                    if (!intent.getBooleanExtra("isSuccess", false)) {
                        SdkLogger.debug("HmsGeofenceReceiver", "handleIntent", "HMS Geofence error %s: %s",
                                intent.getStringExtra("geofenceStatusCode"),
                                intent.getStringExtra("geofenceErrorCode"))
                        val sharedPrefs = GallevoSharedPreferences.getInstance(context)
                        sharedPrefs.setLastHmsGeofenceAdditionTimestamp(-1L)
                        return
                    }

                    // breachType must exactly match a GeofenceTransitionType constant name, or
                    // valueOf throws IllegalArgumentException. When breachType is absent or null,
                    // EXIT is used.
                    val transitionType: GeofenceTransitionType = if (intent.hasExtra("breachType") && intent.getStringExtra("breachType") != null) {
                        GeofenceTransitionType.valueOf(intent.getStringExtra("breachType")!!)
                    } else {
                        GeofenceTransitionType.EXIT
                    }

                    val location: Location? = intent.getParcelableExtra("convertingLocation")
                    val geofenceManager = engine.getHmsGeofenceManager()
                    var gps: GPS? = null
                    if (location != null) {
                        val converted = SdkUtils.locationToSmoothedGps(location)
                        // The fix is stamped with the receive time from SdkClock.
                        gps = GPS.Builder(converted).setReceivedAtTimestamp(SdkClock.getCurrentTime()).build()
                        SdkLogger.debug("HmsGeofenceReceiver", "handleIntent", "HMS Geofence breach at lat: %f, long: %f with speed: %f, hz acc: %d, transition type: %s",
                                gps.latitude, gps.longitude, gps.rawSpeed, gps.horizontalAccuracy, transitionType)
                        // The parsed transition is passed on only together with a fix. Without a
                        // location, only a log line is written, and processing continues below.
                        geofenceManager.handleTransition(context, gps, transitionType)
                    } else {
                        SdkLogger.debug("HmsGeofenceReceiver", "handleIntent", "HMS geofence breach location is null with transition type: %s", transitionType)
                    }

                    if (isTripInProgress) {
                        // During a trip, the manager is told of an EXIT whatever transition type
                        // was parsed.
                        geofenceManager.handleTransitionEvent(context, GeofenceTransitionType.EXIT, true)
                    } else {
                        SdkLogger.debug("HmsGeofenceReceiver", "handleIntent", "Detected potential auto trip by HMS geofence breach")
                        val i = GallevoImpl2.getInstance(context)
                        if (i != null) {
                            // The possible trip is recorded with GeofenceBreach as its reason and
                            // MAYBE_IN_DRIVE as its state.
                            val detectionInfo = ActivityTransition(TripStartReason.GeofenceBreach)
                            i.recordMetric(4, DetectionState.MAYBE_IN_DRIVE, null, detectionInfo)
                            if (i.getVehicleManager() == null) {
                                i.recordMetric(4, DetectionState.MAYBE_IN_DRIVE, null, detectionInfo)
                            }
                        }

                        geofenceManager.handleTransitionEvent(context, GeofenceTransitionType.EXIT, true)

                        // The fix is saved only when horizontal accuracy is 65 or lower; for
                        // example, 40 is saved and 80 is dropped. With no location, nothing is
                        // saved.
                        if (gps != null && gps.horizontalAccuracy <= 65) {
                            SdkLogger.debug("HmsGeofenceReceiver", "handleIntent", "Saving geofence breach location")
                            geofenceManager.handleGpsUpdate(context, gps)
                        }
                    }
                }
            }
        }
    }
}
