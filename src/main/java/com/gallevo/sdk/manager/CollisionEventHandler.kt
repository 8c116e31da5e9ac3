/*
 * Buffers recent raw accelerometer and motion samples, then turns each accident or near-accident
 * event into an app callback, a stored event and, when the upload policy allows, a saved window of
 * samples plus queued collision uploads. Samples must reach addRawAccelerometer and addMotion
 * before handleAccidentEvent runs, because the window is read once, at handling time.
 * scheduleMockAccident builds synthetic events and routes them through the same
 * handleAccidentEvent path. createAccidentInfo builds the object handed to the app, and
 * isFirstCallback lets callers tell a FIRST-stage accident from later stages.
 */
package com.gallevo.sdk.manager

import android.content.Context
import android.content.Intent
import com.gallevo.sdk.AccidentInfo
import com.gallevo.sdk.LocationPoint
import com.gallevo.sdk.GallevoAccidentConfidence
import com.gallevo.sdk.GallevoMockAccidentConfiguration
import com.gallevo.sdk.cdetectorlib.CCollisionEvent
import com.gallevo.sdk.cdetectorlib.Level
import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.data.AccidentMotion
import com.gallevo.sdk.data.AccidentRawAccelerometer
import com.gallevo.sdk.data.Event
import com.gallevo.sdk.engine.CollisionStage
import com.gallevo.sdk.engine.DataStore
import com.gallevo.sdk.engine.DriveEventType
import com.gallevo.sdk.engine.EventManager
import com.gallevo.sdk.engine.LocalBroadcaster
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.UploadPolicy
import com.gallevo.sdk.engine.UploadScheduler
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.receiver.DriveEventDispatcher
import com.gallevo.sdk.utilities.DataPointBuffer
import com.gallevo.sdk.utilities.EventUtils
import com.gallevo.sdk.utilities.SdkLogger
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class CollisionEventHandler(
    private val dataStore: DataStore,
    private val scheduler: Scheduler,
    private val context: Context) {

    /**
     * Half-width of the sample window around the event timestamp, so an event at 100000 ms reads
     * samples from 90000 to 110000 ms.
     */
    private val ACCIDENT_WINDOW_MILLIS: Long = TimeUnit.SECONDS.toMillis(10)

    /**
     * Read only inside handleAccidentEvent when saveDataOnAccident is true; otherwise buffered
     * samples are never persisted.
     */
    private val accelerometerBuffer: DataPointBuffer<AccidentRawAccelerometer> =
        DataPointBuffer(150, AccidentRawAccelerometer::class.java)

    private val motionBuffer: DataPointBuffer<AccidentMotion> =
        DataPointBuffer(150, AccidentMotion::class.java)

    /**
     * Called as samples arrive; a sample added after an event was handled is not saved for that
     * event.
     */
    fun addRawAccelerometer(accelerometer: AccidentRawAccelerometer) {
        accelerometerBuffer.add(accelerometer)
    }

    fun addMotion(motion: AccidentMotion) {
        motionBuffer.add(motion)
    }

    /**
     * Filters by type, short-circuits mock-detector events, applies stage and config gates to
     * decide whether and how to notify the app, always persists events that pass the gates, and
     * then applies the upload policy to decide on sample saving and uploads.
     */
    fun handleAccidentEvent(event: Event, tripStartTimestamp: Long) {
        // Any other event type is only logged: nothing is dispatched or stored.
        if (event.eventType != DriveEventType.Accident && event.eventType != DriveEventType.NearAccident) {
            SdkLogger.debug("CollisionEventHandler",
                "handleAccidentEvent", "Cannot process event of type: ${event.eventType}")
            return
        }

        val collisionEvent: CCollisionEvent = EventUtils.toCollisionEvent(event)

        // Events from the mock_collision detector are dispatched at their own stage and saved
        // without any config gating, sample saving or upload.
        if (event.eventDetectorId.equals("mock_collision")) {
            val accidentInfo = createAccidentInfo(context, collisionEvent, event, tripStartTimestamp)
            SdkLogger.debug("CollisionEventHandler",
                "handleFakeAccidentEvent", "Broadcasting fake accident event: ${event}")
            DriveEventDispatcher.dispatchAccident(context, accidentInfo, CollisionStage.fromCollisionEvent(collisionEvent))
            dataStore.save(event)
            return
        }

        // Broadcast to the app first, then save and upload
        val zsp = GallevoSharedPreferences.getInstance(context)
        val config = zsp.getSdkConfig()
        // The !! throws if no configuration has been stored, so handling needs a stored
        // configuration.
        val gallevoConfiguration = zsp.getGallevoConfiguration()!!
        // Falls back to HighSeverityNearAccident when any link in the config chain is null.
        val shouldSaveAccidentData = config?.eventDetection?.v4Config?.accidentConfig?.accidentLevelForRawDataUpload
            ?: UploadPolicy.HighSeverityNearAccident

        // Defaults to true only when accidentConfig itself is missing; a present config with a
        // null or false flag yields false.
        val sendMaxAccuracyConfirmationCallback = config?.eventDetection?.v4Config?.accidentConfig
            ?.let { it.sendMaxAccuracyConfirmationCallback == true } ?: true
        // Multi-stage handling needs both battery optimization off and an app that implements
        // multiple callbacks; either one missing makes collisionOn false.
        val collisionOn = SdkHelpers.isBatteryOptimizationOff(config) && gallevoConfiguration.implementsMultipleAccidentCallbacks
        val callbackType = CollisionStage.fromCollisionEvent(collisionEvent)
        val firstCallback = callbackType == CollisionStage.FIRST

        val isNearAccident = event.eventType == DriveEventType.NearAccident
        val eventWithAccidentCallback = event.eventType == DriveEventType.Accident

        val logAllAccidentOnConsole = callbackType == CollisionStage.SECOND ||
            callbackType == CollisionStage.THIRD

        // The first matching branch wins, and the early returns skip storage and uploads entirely.
        // For example, an Accident at SECOND with sendMaxAccuracyConfirmationCallback true is
        // dropped, because THIRD is expected. A NearAccident is dispatched only through the last
        // branch, and only when collisionOn holds and the stage is SECOND or THIRD. Otherwise it
        // falls through without a callback but is still saved below.
        when {
            eventWithAccidentCallback && firstCallback && !collisionOn -> {
                SdkLogger.debug("CollisionEventHandler",
                    "handleAccidentEvent", "Ignoring intermediate accident since config is disabled")
                return
            }
            callbackType == CollisionStage.THIRD && !sendMaxAccuracyConfirmationCallback -> {
                SdkLogger.debug("CollisionEventHandler",
                    "handleAccidentEvent", "Ignoring third collision/NC callback, as second is the confirmation")
                return
            }
            eventWithAccidentCallback && callbackType == CollisionStage.SECOND && sendMaxAccuracyConfirmationCallback -> {
                SdkLogger.debug("CollisionEventHandler",
                    "handleAccidentEvent", "Ignoring second collision callback since third is configured to be send")
                return
            }
            eventWithAccidentCallback || (collisionOn && logAllAccidentOnConsole) -> {
                val accidentInfo = createAccidentInfo(context, collisionEvent, event, tripStartTimestamp)
                SdkLogger.debug("CollisionEventHandler",
                    "handleAccidentEvent", "Broadcasting accident callback of " +
                    "type: ${callbackType.name}, timestamp: ${event.timestamp} to application")
                // Sends a synthetic FIRST ahead of a later-stage Accident when the app expects
                // multiple callbacks but the stage is UNKNOWN, or when battery optimization is on,
                // since a real FIRST was dropped by the first branch in that case. Example:
                // Accident at THIRD, multiple callbacks implemented, battery optimization on gives
                // FIRST then THIRD.
                val shouldDispatchFirstCallback = eventWithAccidentCallback &&
                    !firstCallback &&
                    ((callbackType == CollisionStage.UNKNOWN &&
                        gallevoConfiguration.implementsMultipleAccidentCallbacks) ||
                        (logAllAccidentOnConsole &&
                            gallevoConfiguration.implementsMultipleAccidentCallbacks &&
                            !SdkHelpers.isBatteryOptimizationOff(config)))
                if (shouldDispatchFirstCallback) {
                    DriveEventDispatcher.dispatchAccident(context, accidentInfo, CollisionStage.FIRST)
                }
                DriveEventDispatcher.dispatchAccident(context, accidentInfo, callbackType)
            }
        }

        // With multi-stage handling on, SECOND and THIRD update the stored event instead of saving
        // a new one; every other accepted event is saved.
        if ((callbackType == CollisionStage.SECOND || callbackType == CollisionStage.THIRD) && collisionOn) {
            dataStore.update(event)
        } else {
            dataStore.save(event)
        }
        // Flushes the event before sample saving and upload scheduling begin.
        dataStore.flush(true)

        // Should we send accident data to server ?
        val firstCallbackInOldBehaviour = firstCallback && eventWithAccidentCallback
        val saveDataOnAccident = if (firstCallbackInOldBehaviour) {
            false
        } else if (eventWithAccidentCallback || isNearAccident) {
            // Under HighSeverityNearAccident, an Accident always qualifies and a NearAccident
            // qualifies only when EventUtils rates it high confidence. Any policy value not listed
            // here saves nothing.
            when (shouldSaveAccidentData) {
                UploadPolicy.All -> true
                UploadPolicy.HighSeverityNearAccident -> event.eventType == DriveEventType.Accident ||
                    EventUtils.isHighConfidenceNearAccident(event)
                UploadPolicy.Accident -> event.eventType == DriveEventType.Accident
                else -> false
            }
        } else {
            false
        }

        if (saveDataOnAccident) {
            // Save accidentRawAcc points
            val accidentTime = event.timestamp
            // Both reads use the same ACCIDENT_WINDOW_MILLIS bounds around event.timestamp, so the
            // accelerometer and motion samples cover the same span.
            val accidentRawAcc = accelerometerBuffer.getPointsInRange(
                accidentTime - ACCIDENT_WINDOW_MILLIS,
                accidentTime + ACCIDENT_WINDOW_MILLIS,
                true,
                true
            )
            for (accel in accidentRawAcc) {
                dataStore.save(accel)
            }
            // An empty window is only logged; the collision upload request below is still created.
            if (accidentRawAcc.isEmpty()) {
                SdkLogger.debug("CollisionEventHandler",
                    "saveDataOnAccident", "No accidentRawAcc points found")
            } else {
                SdkLogger.debug("CollisionEventHandler", "saveDataOnAccident",
                    "Saved ${accidentRawAcc.size} accidentRawAcc points from: " +
                        "${accidentRawAcc[0].timestamp}, to: ${accidentRawAcc[accidentRawAcc.size - 1].timestamp}")
            }
            // Save motion points
            val motions = motionBuffer.getPointsInRange(
                accidentTime - ACCIDENT_WINDOW_MILLIS,
                accidentTime + ACCIDENT_WINDOW_MILLIS,
                true,
                true
            )
            for (motion in motions) {
                dataStore.save(motion)
            }
            if (motions.isEmpty()) {
                SdkLogger.debug("CollisionEventHandler",
                    "saveDataOnAccident", "No accident motion points found")
            } else {
                SdkLogger.debug("CollisionEventHandler",
                    "saveDataOnAccident", "Saved ${motions.size} accident motion points from: " +
                        "${motions[0].timestamp}, to: ${motions[motions.size - 1].timestamp}")
            }
            // Flushes the saved samples before collision requests are created from the data store.
            dataStore.flush(true)
            // The last argument is true only for near accidents, since eventWithAccidentCallback
            // is false for them.
            CollisionUploader.getOrCreateInstance().saveNewCollisionRequests(dataStore, tripStartTimestamp, !eventWithAccidentCallback)
            // Set up upload of summary data
            if (event.eventType == DriveEventType.Accident) {
                SdkLogger.debug("CollisionEventHandler",
                    "uploadOnAccident", "Scheduling accident summary upload on collision")
                CollisionUploader.getOrCreateInstance()
                // A trip summary upload is launched only for real Accidents, followed by a general
                // upload schedule on the same scheduler.
                scheduler.launch(CollisionUploader.ActiveTripUploader(context, dataStore, tripStartTimestamp, event))
                UploadScheduler.schedule(context, scheduler)
            }
            // Report accident event
            if (event.eventType == DriveEventType.NearAccident ||
                event.eventType == DriveEventType.Accident) {
                // The action comes from the event type; the extras carry the event, the trip start
                // and the raw data string under fixed keys.
                val intent: Intent = Intent(EventManager.getEventAction(event.eventType))
                intent.putExtra("DATA_POINT_EXTRA_KEY", event)
                intent.putExtra("EventTripStartTimestamp", tripStartTimestamp)
                intent.putExtra("EVENT_DATA_EXTRA_KEY", event.data)
                LocalBroadcaster.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    /**
     * With sendPotentialCallback set, a FIRST-stage event is handled at once and a THIRD-stage
     * event after the configured delay, for example 5 seconds becomes 5000 ms. Without it, only
     * THIRD is handled, synchronously on the calling thread. Both pass through
     * handleAccidentEvent's gates.
     */
    fun scheduleMockAccident(
        mockConfig: GallevoMockAccidentConfiguration,
        tripStartTimestamp: Long,
        location: LocationPoint,
        eventTimestamp: Long,
        sendPotentialCallback: Boolean) {

        // Built up front so the immediate and delayed paths share one body and the same
        // eventTimestamp and location.
        val sendCallback = Runnable {
            val finalCallbackEvent = EventUtils.createMockAccidentEvent(eventTimestamp, mockConfig.finalCallbackConfidence, location)
            val cEvent = buildCollisionEvent(finalCallbackEvent, mockConfig.finalCallbackConfidenceNumber, CollisionStage.THIRD)
            handleAccidentEvent(cEvent, tripStartTimestamp)
        }

        if (sendPotentialCallback) {
            val potentialCallbackEvent = EventUtils.createMockAccidentEvent(eventTimestamp, mockConfig.potentialCallbackConfidence, location)
            val cEvent = buildCollisionEvent(potentialCallbackEvent, mockConfig.potentialCallbackConfidenceNumber, CollisionStage.FIRST)
            handleAccidentEvent(cEvent, tripStartTimestamp)
            TaskRunner.postDelayed(context, sendCallback, TimeUnit.SECONDS.toMillis(mockConfig.delayBetweenCallbacksSeconds.toLong()))
        } else {
            sendCallback.run()
        }
    }

    /**
     * Wraps the event as a native collision event, sets the confidence (narrowed to Short) and the
     * mapped callback stage, then converts it back to an Event for handleAccidentEvent.
     */
    private fun buildCollisionEvent(event: Event, confidence: Int, callbackType: CollisionStage): Event {
        val accidentEvent = CCollisionEvent(EventUtils.toCEvent(event))
        accidentEvent.confidence = confidence.toShort()
        accidentEvent.callbackType = when (callbackType) {
            CollisionStage.UNKNOWN -> CCollisionEvent.CallbackType.UNKNOWN
            CollisionStage.FIRST  -> CCollisionEvent.CallbackType.FIRST
            CollisionStage.SECOND -> CCollisionEvent.CallbackType.SECOND
            CollisionStage.THIRD  -> CCollisionEvent.CallbackType.THIRD
        }
        return EventUtils.fromCEvent(accidentEvent.toEvent(), true)
    }

    companion object {
        /**
         * This method creates an AccidentInfo object that is supplied to the app.
         *
         * @param cEvent: CCollisionEvent. This is the native object.
         * @param pEvent: Event. This is a serialized representation of the collision event.
         * @param eventTripStartTimestamp: this is the start timestamp of the trip this accident happened.
         */
        fun createAccidentInfo(
            context: Context,
            cEvent: CCollisionEvent,
            pEvent: Event,
            eventTripStartTimestamp: Long): AccidentInfo {
            val zsp = GallevoSharedPreferences.getInstance(context)
            val accidentInfo = AccidentInfo()
            // driveId: The tripStartTimestamp for the trip.
            accidentInfo.driveId = eventTripStartTimestamp.toString()
            // location: of the accident event.
            accidentInfo.location = LocationPoint(pEvent.latitudeStart, pEvent.longitudeStart)
            // timestampMillis: the timestamp the accident happened at.
            accidentInfo.timestampMillis = pEvent.timestamp
            // sessionId: The sessionId.
            accidentInfo.sessionId = zsp.getSessionId()
            // trackingId: the tracking id of the device.
            accidentInfo.trackingId = zsp.getTrackingId()
            // confidence: The confidence of the accident.
            accidentInfo.confidence = EventUtils.toAccidentConfidence(Level.fromValue(pEvent.severity))
            // accidentId:
            var accidentId: String
            // Takes accidentId from the event's JSON data. If parsing fails or the key is missing,
            // it derives an id by hashing the timestamp and driver id. That fallback's !! throws
            // when no current instance exists.
            try {
                val accidentEvent = JSONObject(pEvent.data)
                accidentId = accidentEvent.getString("accidentId")
            } catch (ignore: JSONException) {
                SdkLogger.debug("EventManagerUtil",
                    "getAccidentIdFromEvent", "Cannot fetch accidentId from accident event")
                accidentId = EventUtils.hashAccidentId(
                    pEvent.timestamp, GallevoImpl2.getCurrentInstance()!!.getPreferences().getDriverId())
            }
            accidentInfo.accidentId = accidentId
            // confidenceNumber: -1 means none was set, 0 marks the accident as invalid
            val confidenceNumber = cEvent.confidence

            // Worked cases: -1 with HIGH gives 90, and -1 with LOW or any other level gives 50. 73
            // is kept as 73. 0 forces confidence to INVALID, overriding the level derived from
            // severity.
            if (confidenceNumber.toInt() == -1) {
                // Default impl of confidenceNumber
                when (accidentInfo.confidence) {
                    GallevoAccidentConfidence.HIGH -> accidentInfo.confidenceNumber = 90
                    GallevoAccidentConfidence.LOW -> accidentInfo.confidenceNumber = 50
                    else -> {
                        SdkLogger.debug("CollisionEventHandler", "getConfidenceNumber",
                            "Cannot calculate confidenceNumber; defaulting to LOW. " +
                                "Unknown confidence: ${accidentInfo.confidence}")
                        accidentInfo.confidenceNumber = 50
                    }
                }
            } else if (confidenceNumber.toInt() != 0) {
                accidentInfo.confidenceNumber = confidenceNumber.toInt()
            } else {
                accidentInfo.confidenceNumber = 0
                accidentInfo.confidence = GallevoAccidentConfidence.INVALID
            }
            return accidentInfo
        }

        /**
         * Only Accident events can count as first; a NearAccident returns false even at stage
         * FIRST.
         */
        fun isFirstCallback(event: Event): Boolean {
            if (event.eventType != DriveEventType.Accident) {
                return false
            } else {
                val cEvent = EventUtils.toCollisionEvent(event)
                // Native types other than FIRST, SECOND and THIRD map to UNKNOWN, which also
                // returns false.
                val callbackType = when (cEvent.callbackType) {
                    CCollisionEvent.CallbackType.FIRST -> CollisionStage.FIRST
                    CCollisionEvent.CallbackType.SECOND -> CollisionStage.SECOND
                    CCollisionEvent.CallbackType.THIRD -> CollisionStage.THIRD
                    else -> CollisionStage.UNKNOWN
                }
                return CollisionStage.FIRST == callbackType
            }
        }
    }
}
