/*
 * Tracks and uploads collision-related sensor data per trip, keeping one upload request per trip
 * and data type in the data store's collision request store. saveNewCollisionRequests creates
 * requests with watermark 0 after a trip, and upload later reads every stored request and pushes
 * data through TripRequestUploader. If a PartialTrip exists for the trip of the last returned
 * request, that trip is treated as active and handled after all older trips. Each request's
 * watermark moves forward after partial uploads, and the request is deleted once its range is
 * covered. ActiveTripUploader sends one accident summary right away while a trip is still running.
 */
package com.gallevo.sdk.manager

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import com.gallevo.sdk.data.ClientSnapshot
import com.gallevo.sdk.data.CollisionUploadRequest
import com.gallevo.sdk.data.DataPoint
import com.gallevo.sdk.data.Event
import com.gallevo.sdk.data.PartialTrip
import com.gallevo.sdk.data.Trip
import com.gallevo.sdk.engine.AccidentSummaryUploadTask
import com.gallevo.sdk.engine.DataStore
import com.gallevo.sdk.engine.DataType
import com.gallevo.sdk.engine.DriveEventType
import com.gallevo.sdk.engine.SqsUploader
import com.gallevo.sdk.engine.ValueCallback2
import com.gallevo.sdk.services.GallevoWorker
import com.gallevo.sdk.services.GallevoWorker.WorkOutcome.FAILURE
import com.gallevo.sdk.services.GallevoWorker.WorkOutcome.RETRY
import com.gallevo.sdk.services.GallevoWorker.WorkOutcome.SUCCESS
import com.gallevo.sdk.utilities.DataTypeRegistry
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import java.util.Collections
import kotlinx.coroutines.Job

/**
 * The constructor is private, so callers go through getOrCreateInstance or setInstance in the
 * companion.
 */
internal class CollisionUploader private constructor() {

  /**
   * Uploads one trip's requests, bounded above by endTimestamp; with no snapshot, upload always
   * fails, but the accident-summary methods do not read it.
   */
  private class TripRequestUploader(
    private val context: Context,
    private val dataStore: DataStore,
    private val trip: Trip,
    private val requests: List<CollisionUploadRequest>,
    private val coroutineJob: Job,
    private val snapshot: ClientSnapshot? = null,
    private val isActiveTrip: Boolean = false,
  ) {
    /**
     * Fixed once at construction, so one run uses a single upper bound: the current time for an
     * active trip, so data up to now is sent, or the trip's end decision time for an ended trip.
     */
    private val endTimestamp =
        if (isActiveTrip) SdkClock.getCurrentTime() else trip.tripEndDecisionTimestamp

    /**
     * Walks collisionTypes in order and uses the first request matching each type, skipping types
     * with no request; returns the first non-success outcome, FAILURE on cancellation, and
     * otherwise SUCCESS.
     */
    fun upload(uploader: SqsUploader): GallevoWorker.WorkOutcome {
      if (null == snapshot) {
        return FAILURE
      }

      for (dataType in collisionTypes) {

        if (coroutineJob.isCancelled) {
          return FAILURE
        }

        val request = requests.firstOrNull { req -> req.dataType == dataType }
        if (null != request) {

          // Accident summaries go through events rather than data points; for an active trip they
          // are skipped here, and their outcome never changes the returned result.
          if (dataType == DataType.AccidentSummary) {
            if (!isActiveTrip) {
              this.uploadAccidentSummaryForTrip(request)
            }
            continue
          }

          // check the latest watermark
          val uploadWatermark =
              maxOf(
                  snapshot.getUploadWatermark(request.dataType),
                  request.tripTimestamp,
                  request.uploadWatermark,
              )
          // if watermark is latest, don't do anything
          if (uploadWatermark < this.endTimestamp) {
            val result = uploadRequest(request, uploadWatermark, uploader)
            if (!result.isSuccess()) {
              return result
            }
          }
        }
      }

      return SUCCESS
    }

    /**
     * Sends every prod Accident event from the request's watermark to endTimestamp, in query
     * order. After each success the watermark moves to that event's timestamp, so a later run
     * queries from there. The first failure stops the loop and keeps the request; the request is
     * deleted only if all uploads succeed, which includes the case with no events.
     */
    fun uploadAccidentSummaryForTrip(request: CollisionUploadRequest) {
      // get all to-be-uploaded accident events
      val accidentEvents =
          dataStore
              .queryEventsOfType(request.uploadWatermark, endTimestamp, DriveEventType.Accident, -1)
              .filter { evt -> evt.prod }

      var isSuccessful = true
      for (evt in accidentEvents) {
        isSuccessful = this.uploadAccidentSummaryForEvent(evt)
        if (!isSuccessful) {
          break
        }

        SdkLogger.debug(
            "CollisionUploader\$TripRequestUploader",
            "uploadAccidentSummaryForEndedTrip",
            "Successfully uploaded accident summary for event: ${evt} in trip: ${trip.timestamp}",
        )
        dataStore.collisionUploadRequestStore.updateRequest(
            request.tripTimestamp,
            DataType.AccidentSummary,
            evt.timestamp,
        )
      }

      if (isSuccessful) {
        dataStore.collisionUploadRequestStore.deleteRequest(
            request.tripTimestamp,
            DataType.AccidentSummary,
        )
      }
    }

    /**
     * Builds a new SqsUploader for each event instead of reusing the caller's, and returns false
     * when one cannot be created.
     */
    fun uploadAccidentSummaryForEvent(event: Event): Boolean {
      val uploader = SqsUploader.createInstance(context)
      val task =
          if (null == uploader) {
            SdkLogger.debug("AccidentSummaryUploadTask\$Companion", "create", "Cannot create uploader")
            null
          } else {
            AccidentSummaryUploadTask(
                context,
                dataStore,
                trip,
                uploader,
            )
          }

      return task?.run(event, isActiveTrip, coroutineJob) ?: false
    }

    /**
     * Queries data points of the request's data class from the watermark to endTimestamp. An empty
     * result deletes the request and counts as success, for active trips too.
     */
    private fun uploadRequest(
        request: CollisionUploadRequest,
        uploadWatermark: Long,
        uploader: SqsUploader,
    ): GallevoWorker.WorkOutcome {
      // get the relevant data points
      val dataType = request.dataType
      val tripTimestamp = request.tripTimestamp
      val dataPoints =
          dataStore.query<DataPoint>(
              DataTypeRegistry.toDataClass(dataType) as Class<DataPoint>,
              uploadWatermark,
              endTimestamp,
              -1,
          )
      if (dataPoints.isEmpty()) {
        // no data to upload
        dataStore.collisionUploadRequestStore.deleteRequest(tripTimestamp, dataType)
        return SUCCESS
      }

      // Allows up to three attempts, where a -1 from uploadDataPoints counts as a failed one;
      // cancellation is checked before each attempt.
      var retries = 0
      while (retries < 3) {
        if (coroutineJob.isCancelled) {
          return FAILURE
        }

        val uploadTill = uploader.uploadDataPoints(dataPoints, coroutineJob)
        if (uploadTill == -1L) {
          retries += 1
          continue
        }

        // upload was successful
        SdkLogger.debug(
            "CollisionUploader\$TripRequestUploader",
            "uploadRequest",
            "Uploaded collision data for: $request, till: $uploadTill",
        )

        // For an ended trip, reaching the last point's timestamp means the whole range was sent,
        // so the request is dropped. Otherwise, e.g. points at 100, 200 and 300 with uploadTill
        // 200, the watermark becomes 200 and the next run queries from there. An active trip
        // always keeps its request, updated to uploadTill.
        if (!isActiveTrip) {
          if (uploadTill == dataPoints.last().timestamp) {
            SdkLogger.debug(
                "CollisionUploader\$TripRequestUploader",
                "uploadRequest",
                "Deleting request: $request",
            )
            dataStore.collisionUploadRequestStore.deleteRequest(tripTimestamp, dataType)
          } else {
            // keep the request, moving its watermark to what was uploaded
            dataStore.collisionUploadRequestStore.updateRequest(
                tripTimestamp,
                dataType,
                uploadTill,
            )
          }
        } else {
          dataStore.collisionUploadRequestStore.updateRequest(tripTimestamp, dataType, uploadTill)
        }

        return SUCCESS
      }

      // Reached after three failed attempts with the watermark unchanged; RETRY asks the worker to
      // run again later.
      if (retries == 3) {
        SdkLogger.debug(
            "CollisionUploader\$TripRequestUploader",
            "uploadRequest",
            "Collision upload attempts exhausted, skipping upload.",
        )
        return RETRY
      }
      return SUCCESS
    }
  }

  /**
   * Callback that gets a job and uploads the accident summary for one event of a running trip; it
   * writes nothing to the request store itself.
   */
  internal class ActiveTripUploader(
      private val context: Context,
      private val dataStore: DataStore,
      private val tripTimestamp: Long,
      private val event: Event,
  ) : ValueCallback2<Job?> {
    override fun onValue(value: Job?) {
      // handle only upload of accident summary
      val uploadWatermark =
          dataStore.collisionUploadRequestStore.getUploadWatermark(tripTimestamp, DataType.AccidentSummary)
      // A -1 watermark means the trip has no AccidentSummary request, so nothing is sent.
      if (uploadWatermark == -1L) {
        SdkLogger.debug(
            "CollisionUploader\$ActiveTripUploader",
            "run",
            "No accident summary request found in db, returning",
        )
        return
      }

      // A watermark at or past the event's timestamp means this event or a later one was already
      // sent.
      if (uploadWatermark >= event.timestamp) {
        // already uploaded
        SdkLogger.debug(
            "CollisionUploader\$ActiveTripUploader",
            "run",
            "Accident summary was already uploaded for this event, returning",
        )
        return
      }

      // now access the partial trip
      val partialTrip =
          dataStore
              .query<PartialTrip>(PartialTrip::class.java, tripTimestamp, tripTimestamp + 1, -1)
              .firstOrNull { trip -> trip.timestamp == tripTimestamp }
      if (null == partialTrip) {
        SdkLogger.debug(
            "CollisionUploader\$ActiveTripUploader",
            "run",
            "No partial trip found, cannot upload accident summary for active trip",
        )
        return
      }

      // now upload for event
      val uploadSuccessful =
          TripRequestUploader(
                  context,
                  dataStore,
                  partialTrip,
                  Collections.emptyList(),
                  value!!,
                  isActiveTrip = true,
              )
              .uploadAccidentSummaryForEvent(event)
      SdkLogger.debug(
          "CollisionUploader\$ActiveTripUploader",
          "run",
          if (uploadSuccessful)
              "Successfully uploaded immediate accident summary for event: ${event}"
          else "Failed to upload immediate accident summary for event: ${event}",
      )
    }
  }

  /**
   * For each collision type with no request yet for exactly this trip, inserts one with watermark
   * 0, skipping AccidentSummary when it already succeeded. E.g. with a GPS request present and
   * accidentSummarySuccess true, the other four types are inserted. A constraint violation stops
   * the remaining inserts, and the flush runs either way.
   */
  fun saveNewCollisionRequests(dataStore: DataStore, tripTimestamp: Long, accidentSummarySuccess: Boolean) {
    SdkLogger.debug(
        "CollisionUploader",
        "saveNewCollisionRequests",
        "Saving collision upload request for trip: $tripTimestamp",
    )
    try {
      val requests = dataStore.collisionUploadRequestStore.getAllRequests(tripTimestamp..tripTimestamp)

      for (dataType in collisionTypes) {
        if (dataType == DataType.AccidentSummary && accidentSummarySuccess) {
          continue
        }

        if (requests.none { r -> r.dataType == dataType }) {
          dataStore.collisionUploadRequestStore.insertRequest(
              CollisionUploadRequest(tripTimestamp, dataType, 0)
          )
        }
      }
    } catch (e: SQLiteConstraintException) {
      SdkLogger.debug(
        "CollisionUploader",
        "saveNewCollisionRequests",
        "Cannot save duplicate collision requests for a trip: $tripTimestamp",
      )
    }
    dataStore.flush(true)
  }

  fun upload(
      context: Context,
      dataStore: DataStore,
      coroutineJob: Job,
      uploader: SqsUploader,
  ): GallevoWorker.WorkOutcome {
    SdkLogger.debug("CollisionUploader", "upload", "Collision uploader running")

    // Passing null loads the requests of every trip.
    val requests = dataStore.collisionUploadRequestStore.getAllRequests(null)
    if (requests.isEmpty()) {
      return SUCCESS
    }

    // this can be either a complete trip, or an active trip
    val tripTimestamp = requests.last().tripTimestamp
    // A stored PartialTrip for this timestamp is what marks the trip as active.
    val trip = dataStore.get(PartialTrip::class.java, tripTimestamp)
    if (null != trip) {
      // upload old trips first
      var result =
          this.uploadForTrips(
              requests.filter { r -> r.tripTimestamp < tripTimestamp },
              dataStore,
              uploader,
              coroutineJob,
              context,
          )
      // check result status
      if (!result.isSuccess() || coroutineJob.isCancelled) {
        return result
      }

      // continue uploading for this trip only
      result =
          TripRequestUploader(
                  context,
                  dataStore,
                  trip,
                  requests.filter { r -> r.tripTimestamp == tripTimestamp },
                  coroutineJob,
                  dataStore.clientSnapshot,
                  isActiveTrip = true,
              )
              .upload(uploader)
      return result
    } else {
      // upload all
      return uploadForTrips(requests, dataStore, uploader, coroutineJob, context)
    }
  }

  /**
   * Loads the Trip records between the smallest and largest requested trip timestamps, so requests
   * whose trip is not returned are not touched. Accident summaries for all trips go first, and
   * their results are ignored. The other types follow trip by trip, stopping at the first
   * non-success, which becomes the result.
   */
  private fun uploadForTrips(
      requests: List<CollisionUploadRequest>,
      dataStore: DataStore,
      uploader: SqsUploader,
      coroutineJob: Job,
      context: Context,
  ): GallevoWorker.WorkOutcome {
    if (requests.isEmpty()) {
      return SUCCESS
    }

    val startTimestamp = requests.minBy { r -> r.tripTimestamp }!!.tripTimestamp
    val endTimestamp = requests.maxBy { r -> r.tripTimestamp }!!.tripTimestamp

    // Get all the trips in the time range
    val allTrips = dataStore.query<Trip>(Trip::class.java, startTimestamp, endTimestamp, -1)
    val snapshot = dataStore.clientSnapshot

    var result: GallevoWorker.WorkOutcome = SUCCESS

    // first, upload all accident summary requests
    for (trip in allTrips) {
      val request =
          requests.firstOrNull { r ->
            r.tripTimestamp == trip.timestamp && r.dataType == DataType.AccidentSummary
          }

      if (null == request) {
        continue
      }

      SdkLogger.debug(
          "CollisionUploader",
          "uploadDataForEndedTrips",
          "Uploading Accident Summary for $request",
      )
      TripRequestUploader(
              context,
              dataStore,
              trip,
              Collections.emptyList(),
              coroutineJob,
              snapshot,
              isActiveTrip = false,
          )
          .uploadAccidentSummaryForTrip(request)
    }

    // Accident summaries were handled in the first pass, so they are removed before the per-trip
    // data upload.
    val uploadRequests = requests.filter { r -> r.dataType != DataType.AccidentSummary }
    for (trip in allTrips) {
      result =
          TripRequestUploader(
                  context,
                  dataStore,
                  trip,
                  uploadRequests.filter { r -> r.tripTimestamp == trip.timestamp },
                  coroutineJob,
                  snapshot,
                  isActiveTrip = false,
              )
              .upload(uploader)
      if (!result.isSuccess()) {
        break
      }
    }

    return result
  }

  companion object {
    /**
     * This order is both the per-trip upload order and the set of types saveNewCollisionRequests
     * creates requests for.
     */
    private val collisionTypes: List<DataType> =
        listOf(
            DataType.AccidentSummary,
            DataType.AccidentMotion,
            DataType.AccidentRawAccelerometer,
            DataType.Barometer,
            DataType.GPS,
            DataType.Motion,
        )

    /**
     * Creates the shared instance on first use and returns the stored one afterwards.
     */
    @JvmStatic
    fun getOrCreateInstance(): CollisionUploader {
      var instance = this.instance
      if (null == instance) {
        // create and set a new instance
        instance = CollisionUploader()
        this.instance = instance
      }
      return instance
    }

    /** Replaces the shared instance; null drops it, e.g. at teardown. */
    @JvmStatic
    fun setInstance(uploader: CollisionUploader?) {
      this.instance = uploader
    }

    private var instance: CollisionUploader? = null
  }
}
