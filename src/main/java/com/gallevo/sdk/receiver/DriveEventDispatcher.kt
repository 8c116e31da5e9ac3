/*
 * Sends drive-lifecycle notifications out through one lazily created SdkCallbackManager. These
 * cover start, end, analysis, resume, accident, settings and pending callbacks. Each dispatch
 * method gets the shared manager, casts it, and calls one broadcast method on it. dispatchIntent
 * handles incoming intents that carry the SDK's drive actions. For drive start, end and analysis
 * it clears the matching stored callback, and for end and analysis also the registry entry. For an
 * accident it logs the callback timing and re-sends that timing as a local broadcast.
 */
package com.gallevo.sdk.receiver

import android.content.Context
import android.content.Intent
import com.gallevo.sdk.AccidentInfo
import com.gallevo.sdk.DriveStartInfo
import com.gallevo.sdk.data.Event
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.Trip
import com.gallevo.sdk.data.TripEventKind
import com.gallevo.sdk.engine.CollisionStage
import com.gallevo.sdk.engine.DataStore
import com.gallevo.sdk.engine.LocalBroadcaster
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.manager.DriveInfoRegistry
import com.gallevo.sdk.manager.SdkCallbackManager
import com.gallevo.sdk.utilities.SdkUtils

object DriveEventDispatcher {
    /**
     * Created on first use by getManager and never cleared in this object, so
     * isManagerUninitializedOrNull reports whether any dispatch has happened yet.
     */
    private var sharedManager: DriveInfoRegistry? = null

    @JvmStatic
    @Synchronized
    private fun getManager(): DriveInfoRegistry {
        // @Synchronized keeps two threads calling at the same moment from creating two managers.
        if (sharedManager == null) {
            sharedManager = SdkCallbackManager()
        }
        // The casts in the dispatch methods hold because this is the only place the field is
        // assigned, and it is always given an SdkCallbackManager.
        return sharedManager!!
    }

    @JvmStatic
    fun dispatchLocation(context: Context, trip: Trip, currentGps: GPS) {
        (getManager() as SdkCallbackManager).broadcastDriveStart(context, trip, currentGps)
    }

    /**
     * Only the trip's timestamp reaches the manager; the Trip object itself is not passed on.
     */
    @JvmStatic
    fun forwardTripNotice(context: Context, trip: Trip, errorMessage: String) {
        (getManager() as SdkCallbackManager).broadcastDriveEnd(context, trip.timestamp, errorMessage)
    }

    /**
     * As with forwardTripNotice, only trip.timestamp is passed, together with the message.
     */
    @JvmStatic
    fun forwardTripMessage(context: Context, trip: Trip, message: String) {
        (getManager() as SdkCallbackManager).broadcastDriveAnalyzed(context, trip.timestamp, message)
    }

    @JvmStatic
    fun isManagerUninitializedOrNull(): Boolean {
        return sharedManager == null
    }

    @JvmStatic
    fun dispatchEvent(context: Context, trip: Trip, event: Event) {
        (getManager() as SdkCallbackManager).broadcastDriveResume(context, trip, event)
    }

    @JvmStatic
    fun dispatchAccident(context: Context, crashInfo: AccidentInfo, candidate: CollisionStage) {
        (getManager() as SdkCallbackManager).broadcastAccident(context, crashInfo, candidate)
    }

    @JvmStatic
    fun dispatchDriveState(context: Context, wifiOnly: Boolean, metricsUpload: Boolean) {
        (getManager() as SdkCallbackManager).broadcastSettings(context, wifiOnly, metricsUpload)
    }

    @JvmStatic
    fun dispatchContext(context: Context) {
        (getManager() as SdkCallbackManager).broadcastPendingCallbacks(context)
    }

    @JvmStatic
    fun dispatchIntent(context: Context, intent: Intent) {
        // makes sure the shared manager exists before handling the intent
        getManager() as SdkCallbackManager
        val action = intent.action
        when (action) {
            "com.gallevo.sdk.drive_start" -> {
                // For drive_start, the callback is removed from the current DataStore, not a
                // per-driver one. The trip id comes from the DriveStartInfo parcel, and the !!
                // throws if the "data" extra is missing.
                val driveId = DataStore.getCurrent()
                val tripId = intent.getParcelableExtra<DriveStartInfo>("data")!!.driveId.toLong()
                driveId?.callbackStore?.deleteCallback(tripId, TripEventKind.TRIP_START)
            }
            "com.gallevo.sdk.drive_end" -> {
                // A missing "data" extra yields -1, and that value is still passed to both remove
                // and deleteCallback.
                val tripId = intent.getLongExtra("data", -1)
                val driverId = intent.getStringExtra("driver_id")
                // The driver id selects the store; if that store is null, only the registry entry
                // is removed.
                val driveId = DataStore.forDriver(driverId)
                DriveInfoRegistry.DriveInfoMap.remove(tripId, driverId, TripEventKind.TRIP_END)
                driveId?.callbackStore?.deleteCallback(tripId, TripEventKind.TRIP_END)
            }
            "com.gallevo.sdk.drive_analyzed" -> {
                val tripId = intent.getLongExtra("data", -1)
                val driverId = intent.getStringExtra("driver_id")
                val driveId = DataStore.forDriver(driverId)
                // This mirrors drive_end, with TRIP_ANALYZED as the kind.
                DriveInfoRegistry.DriveInfoMap.remove(tripId, driverId, TripEventKind.TRIP_ANALYZED)
                driveId?.callbackStore?.deleteCallback(tripId, TripEventKind.TRIP_ANALYZED)
            }
            "com.gallevo.sdk.accident" -> {
                // Missing timestamps default to -1 and are logged and broadcast unchanged.
                val callbackStartTimestamp = intent.getLongExtra("public_callback_start_timestamp_key", -1L)
                val callbackEndTimestamp = intent.getLongExtra("public_callback_end_timestamp_key", -1L)
                var accident: AccidentInfo? = null
                if ("com.gallevo.sdk.accident" == intent.action) {
                    accident = intent.getParcelableExtra<AccidentInfo?>("data")
                }
                val callbackType = SdkUtils.getAccidentCallback(intent)
                val gallevoImpl = GallevoImpl2.getCurrentInstance()
                // Delay logging needs a current engine instance; the latency broadcast below is
                // sent either way.
                if (gallevoImpl != null) {
                    gallevoImpl.getTripManager().logCollisionCallbackDelay(accident!!.driveId.toLong(),
                            accident.timestampMillis,
                            callbackStartTimestamp,
                            callbackEndTimestamp,
                            SdkUtils.getAccidentCallback(intent))
                }
                // If the intent carries no AccidentInfo under "data", the !! throws here, or
                // earlier at the logging call.
                val eventTimestamp = accident!!.timestampMillis
                val localIntent = Intent("collision_latency_callback_event")
                localIntent.putExtra("callback_start_timestamp", callbackStartTimestamp)
                localIntent.putExtra("callback_end_timestamp", callbackEndTimestamp)
                // The callback type is sent as its code rather than as the enum value.
                localIntent.putExtra("callback_type", callbackType.code)
                localIntent.putExtra("event_timestamp", eventTimestamp)
                LocalBroadcaster.getInstance(context).sendBroadcast(localIntent)
            }
        }
    }

}
