/*
 * Turns geofence events into GeofenceManager transitions and trip signals, but only while
 * isDriving() is true. A missing or failed event, or one that is neither exit nor entry, resets
 * the last geofence addition timestamp to -1 and stops. A valid event with a location becomes a
 * smoothed GPS fix passed to handleTransition. Every valid event is then broadcast locally and
 * handled as an exit. Outside a trip, a MAYBE_IN_DRIVE metric is also recorded and an accurate fix
 * stored.
 */
package com.gallevo.sdk.receiver

import android.content.Context
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.engine.ActivityTransition
import com.gallevo.sdk.engine.DetectionState
import com.gallevo.sdk.engine.GeofenceBreachMetricGenerator
import com.gallevo.sdk.engine.LocalBroadcaster
import com.gallevo.sdk.engine.ScheduledTask
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.TripStartReason
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.manager.GeofenceManager
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType
import com.gallevo.sdk.services.ServiceController
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils

open class GeofenceReceiver : BaseReceiver() {
    private fun handleGeofenceBreach(
        context: Context,
        intent: Intent?,
        isTripInProgress: Boolean
    ) {
        val gallevo: GallevoImpl2? = GallevoImpl2.getInstance(context)

        // With no instance or isDriving() false, the event is dropped without touching
        // preferences.
        if (gallevo == null || !gallevo.isDriving()) {
            return
        }

        val geofencingEvent: GeofencingEvent? =
            if (intent == null) null else GeofencingEvent.fromIntent(intent)
        // Each rejection path below writes -1 as the last geofence addition timestamp before
        // returning.
        if (geofencingEvent == null) {
            SdkLogger.debug("GeofenceReceiver", "handleIntent", "Geofencing event is null from the intent")
            gallevo.getPreferences().setLastGeofenceAdditionTimestamp(-1L)
            return
        } else if (geofencingEvent.hasError()) {
            SdkLogger.debug(
                "GeofenceReceiver",
                "handleIntent",
                "GeofencingEvent error: %d",
                geofencingEvent.errorCode
            )
            gallevo.getPreferences().setLastGeofenceAdditionTimestamp(-1L)
            return
        }

        val transitionType: Int = geofencingEvent.geofenceTransition
        // Dwell is rejected here along with any other code, so only exit and entry continue.
        if (transitionType != Geofence.GEOFENCE_TRANSITION_EXIT &&
            transitionType != Geofence.GEOFENCE_TRANSITION_ENTER
        ) {
            SdkLogger.error(
                "GeofenceReceiver",
                "handleIntent",
                "Geofence transition invalid type: %d",
                transitionType
            )
            gallevo.getPreferences().setLastGeofenceAdditionTimestamp(-1L)
            return
        }

        val triggerKind: GeofenceManager.TriggerKind? = when (transitionType) {
            Geofence.GEOFENCE_TRANSITION_EXIT -> GeofenceManager.TriggerKind.EXIT
            Geofence.GEOFENCE_TRANSITION_ENTER -> GeofenceManager.TriggerKind.ENTRY
            Geofence.GEOFENCE_TRANSITION_DWELL -> GeofenceManager.TriggerKind.DWELL
            else -> null
        }

        val geofenceLocation: Location? = geofencingEvent.triggeringLocation
        // The triggering location may be null, and when present it is smoothed by SdkUtils.
        var geofenceLocationGps: GPS? =
            if (geofenceLocation == null) null else SdkUtils.locationToSmoothedGps(
                geofenceLocation
            )

        val geofenceManager: GeofenceManager = gallevo.getGeofenceManager() as GeofenceManager
        if (geofenceLocationGps != null) {
            // Instead of setting receivedAtTimestamp to locationGps.timestamp,
            // set it to current wall clock time.
            val geofenceBreachGps: GPS = GPS.Builder(geofenceLocationGps)
                .setReceivedAtTimestamp(SdkClock.getCurrentTime()).build()
            // The rebuilt fix carries the time of receipt rather than the fix time. It replaces
            // the local value, so the accuracy check and handleGpsUpdate below use it.
            geofenceLocationGps = geofenceBreachGps
            SdkLogger.debug(
                "GeofenceReceiver",
                "handleIntent",
                "Geofence breach at lat: %f, long: %f with speed: %f, hz acc: %d, transition type: %s",
                geofenceBreachGps.latitude,
                geofenceBreachGps.longitude,
                geofenceBreachGps.rawSpeed,
                geofenceBreachGps.horizontalAccuracy,
                triggerKind
            )
            // This call follows the event's own type, so an entry is reported as ENTRY here.
            geofenceManager.handleTransition(
                context, geofenceBreachGps,
                when (triggerKind!!) {
                    GeofenceManager.TriggerKind.EXIT -> GeofenceTransitionType.EXIT
                    GeofenceManager.TriggerKind.ENTRY -> GeofenceTransitionType.ENTRY
                    GeofenceManager.TriggerKind.DWELL -> GeofenceTransitionType.DWELL
                }
            )
        } else {
            SdkLogger.debug(
                "GeofenceReceiver",
                "handleIntent",
                "Geofence breach location is null with transition type: %s",
                triggerKind
            )
        }

        // Triggering geofences are only logged.
        val triggeringGeofences: List<Geofence>? = geofencingEvent.triggeringGeofences
        if (triggeringGeofences != null) {
            for (triggeringGeofence in triggeringGeofences) {
                SdkLogger.debug(
                    "GeofenceReceiver", "handleIntent", "Triggering Geofence: %s",
                    triggeringGeofence.toString()
                )
            }
        } else {
            SdkLogger.debug("GeofenceReceiver", "handleIntent", "Triggering Geofences: null")
        }

        val defaultCount: Int = GeofenceBreachMetricGenerator.DEFAULT_COUNT
        // Sent for every valid event, with a flag telling listeners whether a location came with
        // it.
        val geofencingBreachEvent: Intent =
            Intent("geofence_breach_event").putExtra(
                "geofenceBreachWithLocation",
                geofenceLocationGps != null
            )
        LocalBroadcaster.getInstance(context).sendBroadcast(geofencingBreachEvent)

        // From here the transition is reported as EXIT with the flag true in both branches, even
        // for an entry event.
        if (isTripInProgress) {
            geofenceManager.handleTransitionEvent(
                context,
                GeofenceTransitionType.EXIT,
                true
            )
        } else {
            SdkLogger.debug(
                "GeofenceReceiver",
                "handleIntent",
                "Detected potential auto trip by geofence breach"
            )

            val impl2 = GallevoImpl2.getInstance(context)
            if (impl2 != null) {
                val activityTransition = ActivityTransition(
                    TripStartReason.GeofenceBreach
                )
                val detectionState = DetectionState.MAYBE_IN_DRIVE
                impl2.recordMetric(
                    4,
                    detectionState,
                    null,
                    activityTransition
                )
                // When the vehicle manager is still null after the first call, the same metric is
                // recorded again with identical arguments.
                if (impl2.getVehicleManager() == null) {
                    impl2.recordMetric(
                        4,
                        detectionState,
                        null,
                        activityTransition
                    )
                }
            }

            geofenceManager.handleTransitionEvent(
                context,
                GeofenceTransitionType.EXIT,
                true
            )

            // Stored only when a fix exists with horizontal accuracy of at most 65: a fix at 40 is
            // saved, one at 80 is not.
            if (geofenceLocationGps != null &&
                geofenceLocationGps.horizontalAccuracy <= 65
            ) {
                SdkLogger.debug("GeofenceReceiver", "handleIntent", "Saving geofence breach location")
                geofenceManager.handleGpsUpdate(context, geofenceLocationGps)
            }
        }
    }

    /**
     * Passes the caller's trip flag straight through.
     */
    override fun handleIntent(context: Context, intent: Intent?, isTripInProgress: Boolean) {
        handleGeofenceBreach(context, intent, isTripInProgress)
    }

    override fun processIntent(context: Context, intent: Intent?) {
        // Asks for the service before posting, and execute below asks for a stop when there is no
        // instance or vehicle manager.
        ServiceController.startService(context, 4)

        TaskRunner.post(
            context,
            object : ScheduledTask {
                override fun run() {
                    // The trip flag is read when the task runs, not when the intent arrives.
                    handleGeofenceBreach(context, intent, isTripServiceActive(context))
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
