/*
 * Sends drive, accident and settings events as explicit broadcasts to the class that
 * GallevoSharedPreferences holds as the app intent service, and does nothing when no such class is
 * stored. Drive start, end and analyzed events are also saved as SdkCallback records in the data
 * sink's callback store. Each record is keyed by timestamp and TripEventKind, and its JSON holds a
 * driver id or a GPS timestamp. broadcastPendingCallbacks loads these records, orders them and
 * replays each one. End and analyzed replays run back through broadcastDriveEnd and
 * broadcastDriveAnalyzed.
 */
package com.gallevo.sdk.manager

import android.content.Context
import android.content.Intent
import com.gallevo.sdk.AccidentInfo
import com.gallevo.sdk.AnalyzedDriveInfo
import com.gallevo.sdk.DriveResumeInfo
import com.gallevo.sdk.DriveStartInfo
import com.gallevo.sdk.EstimatedDriveInfo
import com.gallevo.sdk.LocationPoint
import com.gallevo.sdk.data.Event
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.PartialTrip
import com.gallevo.sdk.data.SdkCallback
import com.gallevo.sdk.data.Trip
import com.gallevo.sdk.data.TripEventKind
import com.gallevo.sdk.engine.CollisionStage
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import org.json.JSONObject

class SdkCallbackManager : DriveInfoRegistry {
  /**
   * Gates every broadcast: true only when the preferences hold an app intent service class, which
   * is the target that sendIntent addresses.
   */
  private fun hasReceiver(context: Context): Boolean {
    val preferences = GallevoSharedPreferences.getInstance(context)
    return preferences.getAppIntentService() != null
  }

  override fun broadcastDriveStart(context: Context, trip: Trip, gps: GPS?) {
    if (hasReceiver(context)) {
      // When getInstance gives null, the callback is not saved, but the intent below is still
      // sent.
      val gallevo = GallevoImpl2.getInstance(context)
      // Save the callback.
      gallevo?.getDataSink()?.callbackStore?.saveCallback(
        SdkCallback(
          trip.timestamp,
          buildTripData(null, gps),
          TripEventKind.TRIP_START
        )
      )
      val intent = buildDriveStartInfo(trip, gps).let { info ->
        Intent("com.gallevo.sdk.drive_start").also {
          // The receiver gets the full DriveStartInfo, while the stored record keeps only the GPS
          // timestamp, from which a replay rebuilds the info.
          it.putExtra("data", info)
        }
      }
      sendIntent(context, intent)
    }
  }

  override fun broadcastDriveEnd(context: Context, timestamp: Long, driverId: String) {
    if (hasReceiver(context)) {
      // Save or delete the persisted callback.
      val gallevo = GallevoImpl2.getInstance(context) ?: return
      val info = EstimatedDriveInfo()
      // populateDriveInfo fills info from the data sink for this timestamp. Its result decides
      // between saving and sending, or deleting any stored TRIP_END record with no broadcast.
      if (SdkUtils.populateDriveInfo(gallevo.getDataSink(), timestamp, info)) {
        // Save the callback.
        gallevo.getDataSink()?.callbackStore?.saveCallback(
          SdkCallback(timestamp, buildTripData(driverId, null), TripEventKind.TRIP_END)
        )

        DriveInfoRegistry.DriveInfoMap.set(timestamp, driverId, TripEventKind.TRIP_END, info)
        val intent = Intent("com.gallevo.sdk.drive_end").also {
          // Only the timestamp and driver id travel in the intent; the EstimatedDriveInfo goes
          // into DriveInfoMap, which is set before the send.
          it.putExtra("data", timestamp)
          it.putExtra("driver_id", driverId)
        }
        sendIntent(context, intent)
      } else {
        logDebug(
          "broadcastTripEnd",
          String.format(
            "Skipping driveEnd broadcast for driverId: %s and trip timestamp: %d",
            driverId,
            timestamp
          )
        )
        // Delete the persisted callback.
        gallevo.getDataSink()?.callbackStore?.deleteCallback(timestamp, TripEventKind.TRIP_END)
      }
    }
  }

  override fun broadcastDriveAnalyzed(context: Context, timestamp: Long, driverId: String) {
    if (hasReceiver(context)) {
      // Save or delete the persisted callback.
      val gallevo = GallevoImpl2.getInstance(context) ?: return
      val info = AnalyzedDriveInfo()
      // Same flow as broadcastDriveEnd, with AnalyzedDriveInfo and TRIP_ANALYZED.
      if (SdkUtils.populateDriveInfo(gallevo.getDataSink(), timestamp, info)) {
        // Save the callback.
        gallevo.getDataSink()?.callbackStore?.saveCallback(
          SdkCallback(timestamp, buildTripData(driverId, null), TripEventKind.TRIP_ANALYZED)
        )

        DriveInfoRegistry.DriveInfoMap.set(timestamp, driverId, TripEventKind.TRIP_ANALYZED, info)
        val intent = Intent("com.gallevo.sdk.drive_analyzed").also {
          it.putExtra("data", timestamp)
          it.putExtra("driver_id", driverId)
        }
        sendIntent(context, intent)
      } else {
        logDebug(
          "broadcastTripAnalyzed",
          String.format(
            "Skipping driveAnalyzed broadcast for driverId: %s and trip timestamp: %d",
            driverId,
            timestamp
          )
        )
        // Delete the persisted callback.
        gallevo.getDataSink()?.callbackStore?.deleteCallback(timestamp, TripEventKind.TRIP_ANALYZED)
      }
    }
  }

  override fun broadcastDriveResume(context: Context, trip: Trip, resumeEvent: Event) {
    if (hasReceiver(context)) {
      // Unlike drive start, a resume saves no SdkCallback, so broadcastPendingCallbacks never
      // replays it.
      val info = DriveResumeInfo().also {
        it.driveId = trip.timestamp.toString()
        it.startTimeMillis = trip.timestamp
        it.trackingId = SdkUtils.emptyToNull(trip.trackingId)
        it.sessionId = SdkUtils.emptyToNull(trip.sessionId)
        it.driveGapStartTimestampMillis = resumeEvent.timestamp
        it.driveGapEndTimestampMillis = resumeEvent.timestampEnd
        it.insurancePeriod = SdkUtils.toInsurancePeriod(trip.insurancePeriod)
      }
      val intent = Intent("com.gallevo.sdk.drive_resume").also {
        it.putExtra("data", info)
      }
      sendIntent(context, intent)
    }
  }

  /**
   * driveId is the start timestamp as text: a trip at 1000 gets driveId "1000" and startTimeMillis
   * 1000. Tracking and session ids pass through SdkUtils.emptyToNull.
   */
  private fun buildDriveStartInfo(trip: Trip, gps: GPS?) =
    DriveStartInfo().also {
      it.driveId = trip.timestamp.toString()
      it.startTimeMillis = trip.timestamp
      it.trackingId = SdkUtils.emptyToNull(trip.trackingId)
      it.sessionId = SdkUtils.emptyToNull(trip.sessionId)
      it.insurancePeriod = SdkUtils.toInsurancePeriod(trip.insurancePeriod)
      // startLocation is set only when a GPS fix is given, from its smoothed latitude and
      // longitude.
      gps?.let { location ->
        it.startLocation = LocationPoint(
          location.smoothedLatitude,
          location.smoothedLongitude
        )
      }
    }

  /**
   * Nothing is saved to the callback store here; stored ACCIDENT records are only deleted, by
   * broadcastPendingCallbacks.
   */
  override fun broadcastAccident(
    context: Context,
    accidentInfo: AccidentInfo,
    collisionCallbackType: CollisionStage
  ) {
    if (hasReceiver(context)) {

      val intent =
        if (accidentInfo == null) {
          null
        } else {
          Intent("com.gallevo.sdk.accident").also {
            it.putExtra("data", accidentInfo)
            // The stage travels as its code under "accident_callback_key", next to the
            // AccidentInfo in "data".
            it.putExtra(
              "accident_callback_key",
              collisionCallbackType.code
            )
          }
        }
      sendIntent(context, intent)
    }
  }

  override fun broadcastSettings(context: Context, okay: Boolean, warning: Boolean) {
    if (hasReceiver(context)) {
      val intent = Intent("com.gallevo.sdk.settings").also {
        it.putExtra("data", okay)
        it.putExtra("warning", warning)
      }
      sendIntent(context, intent)
    }
  }

  // Replays the persisted callbacks, ordered by timestamp and then by type.
  override fun broadcastPendingCallbacks(context: Context?) {
    // A null context or no registered receiver skips the replay and leaves every stored record in
    // place.
    if (context == null || !hasReceiver(context)) {
      return
    }

    val gallevoImpl = GallevoImpl2.getInstance(context)
    if (gallevoImpl != null) {
      val dataSink = gallevoImpl.getDataSink()
      val callbackStore = dataSink.callbackStore
      // Orders by timestamp, then by type value. For example, records at 200 and 100 and 100 come
      // out as the two at 100 first, ordered by their kinds' value, and then the one at 200.
      val callbacks = callbackStore.loadCallbacks().sortedWith(compareBy(TimestampKey, TypeValueKey))
      for (tripEvent in callbacks) {
        logDebug(
          "broadcastPendingCallbacks",
          "broadcasting pending callback: Type: ${tripEvent.type}, id: ${tripEvent.timestamp}"
        )
        when (tripEvent.type) {
          TripEventKind.TRIP_START -> {
            val eventData = JSONObject(tripEvent.data)
            var intent: Intent? = null

            // The stored trip is looked up by the record's timestamp, which broadcastDriveStart
            // set from trip.timestamp.
            val trip = GallevoImpl2.getCurrentInstance()!!.getDataSink().get(
              PartialTrip::class.java,
              tripEvent.timestamp
            )

            val info = trip?.let { partialTrip ->
              val gps = if (eventData.has("gps_timestamp")) {
                // getString reads the number that buildTripData stored as text, and toLong turns
                // it back into the GPS record key.
                val gpsTimestamp = eventData.getString("gps_timestamp").toLong()
                GallevoImpl2.getCurrentInstance()!!.getDataSink().get(
                  GPS::class.java,
                  gpsTimestamp
                )
              } else {
                null
              }
              buildDriveStartInfo(partialTrip, gps)
            }
            if (info != null) {
              intent = Intent("com.gallevo.sdk.drive_start").also {
                it.putExtra("data", info)
              }
            }
            // A missing trip leaves intent null, so the record is deleted and later replays skip
            // it. After a successful send, the record stays stored.
            if (intent == null) {
              logDebug("broadcastPendingCallbacks", "failed to build intent, skipping broadcast")
              callbackStore.deleteCallback(tripEvent.timestamp, tripEvent.type)
            } else {
              sendIntent(context, intent)
            }
          }
          TripEventKind.TRIP_END -> {
            val data = JSONObject(tripEvent.data)
            val driverId = data.getString("driver_id")
            // Re-runs the live path, which populates the info again and then either saves and
            // sends or deletes the record.
            broadcastDriveEnd(context, tripEvent.timestamp, driverId)
          }
          TripEventKind.TRIP_ANALYZED -> {
            val data = JSONObject(tripEvent.data)
            val driverId = data.getString("driver_id")
            broadcastDriveAnalyzed(context, tripEvent.timestamp, driverId)
          }
          TripEventKind.ACCIDENT -> {
            // Stored accident records are dropped without any broadcast.
            callbackStore.deleteCallback(tripEvent.timestamp, TripEventKind.ACCIDENT)
          }
        }
      }
    }
  }

  /**
   * The service class is read again here, so a receiver cleared after hasReceiver ran means no
   * broadcast; a null intent is ignored.
   */
  private fun sendIntent(context: Context, intent: Intent?) {
    if (intent != null) {
      val preferences = GallevoSharedPreferences.getInstance(context)
      val intentService = preferences.getAppIntentService()
      if (intentService != null) {
        intent.setClass(context, intentService)
        context.sendBroadcast(intent)
      }
    }
  }

  /**
   * Only non-null fields go into the JSON: driverId "d1" with no fix gives {"driver_id":"d1"}, and
   * neither gives {}.
   */
  private fun buildTripData(driverId: String?, gps: GPS?) = JSONObject().apply {
    driverId?.let {
      put("driver_id", it)
    }
    gps?.let {
      put("gps_timestamp", it.timestamp)
    }
  }.toString()

  private fun logDebug(
    func: String,
    message: String
  ) {
    SdkLogger.debug("SdkCallbackManager", func, message)
  }
}
