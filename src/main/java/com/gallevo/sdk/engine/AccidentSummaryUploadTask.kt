/*
 * Builds an accident summary for a trip's accident event, shrinks it under a byte cap and sends it
 * through the uploader, trying up to three times. run is the entry point. For an Accident event it
 * checks the manifest switch, the stored SDK config and a trip-time cutoff before building the
 * summary. uploadSummary then calls trimToFit, which strips data from the summary in place and
 * calls fitsSizeLimit after each step. The result is true when the upload succeeded or was skipped
 * or dropped, and false when config is missing, no summary could be built or every attempt
 * uploaded nothing.
 */
package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.data.AccidentSummary
import com.gallevo.sdk.data.Event
import com.gallevo.sdk.data.Trip
import com.gallevo.sdk.utilities.ManifestMetadata
import com.gallevo.sdk.utilities.SdkLogger
import java.util.Collections
import kotlinx.coroutines.Job

/**
 * The uploader is used both to measure the serialized size and to send it; the trip's timestamp is
 * compared against the resolved cutoff.
 */
internal class AccidentSummaryUploadTask(
    private val context: Context,
    private val dataStore: DataStore,
    private val trip: Trip,
    private val uploader: SqsUploader
) {

    companion object {
        // Maximum serialized size of an accident summary upload
        private const val MAX_ACCIDENT_SUMMARY_SIZE_IN_BYTES = 256000
    }

    /**
     * Only Accident events do any work. Every other event type falls through and returns true.
     */
    fun run(event: Event, fullData: Boolean, job: Job): Boolean {
        // skip upload if all upload disabled in Manifest
        if (ManifestMetadata.isUploadDisabled(context)) {
            SdkLogger.debug(
                "AccidentSummaryUploadTask",
                "run",
                "Skipping accident summary upload since all upload is disabled in Manifest"
            )
            return true
        }

        when (event.eventType) {
            DriveEventType.Accident -> {
                // A missing SDK config returns false, unlike the manifest switch above, which
                // returns true.
                val sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig() ?: return false

                val accidentSummaryConfig = sdkConfig.upload?.enabledTypesUploadConfig?.find {
                    it.dataType == DataType.AccidentSummary
                }
                val uploadDisabledTripTime =
                    if (accidentSummaryConfig != null && sdkConfig.upload != null) {
                        val deviceState = LocationState.capture(context, sdkConfig.upload)
                        TripTimeResolver.resolveTripTime(accidentSummaryConfig, deviceState)
                    } else {
                        // No upload config for accident summaries
                        -1L
                    }
                // With no accident-summary config the cutoff is -1, so any trip with a
                // non-negative timestamp is skipped. With a cutoff of 1000, a trip at 1500 is
                // skipped and a trip at 900 or 1000 is uploaded.
                if (trip.timestamp > uploadDisabledTripTime) {
                    return true
                }

                val accidentSummary = AccidentSummary.createAccidentSummary(event, dataStore, trip, fullData)
                if (accidentSummary != null) {
                    return uploadSummary(accidentSummary, job)
                }
                return false
            }
            else -> {
            }
        }
        return true
    }

    private fun uploadSummary(accidentSummary: AccidentSummary, job: Job): Boolean {
        val trimmedAccidentSummary = trimToFit(accidentSummary)
        if (trimmedAccidentSummary == null) {
            SdkLogger.debug(
                "AccidentSummaryUploadTask",
                "uploadAccidentSummary",
                "Accident summary too big even after trimming data, skipping upload"
            )
            // An oversized summary returns true, so the caller treats it as handled rather than
            // retrying it.
            return true
        }
        val uploadList = listOf(trimmedAccidentSummary)
        // 0..2 is inclusive, which gives three attempts. The loop stops at the first one that
        // reports a positive count.
        for (i in 0..2) {
            if (uploader.uploadDataPoints(uploadList, job) > 0) return true
        }
        return false
    }

    /**
     * Trims the summary step by step until it fits the size limit.
     * Return null if after trimming it is still too large.
     */
    private fun trimToFit(accidentSummary: AccidentSummary): AccidentSummary? {
        // Steps run in a fixed order, and each removes more data than the one before. The argument
        // is changed in place, so the caller's summary stays trimmed even when null is returned.
        if (fitsSizeLimit(listOf(accidentSummary)))
            return accidentSummary
        // remove trip trail data points
        accidentSummary.tripTrail.clear()

        if (fitsSizeLimit(listOf(accidentSummary)))
            return accidentSummary
        // remove events logged before accident timestamp - 20 mins
        val oldestTimeBefore20mins = accidentSummary.timestamp - AccidentSummary.TWENTY_MINS_MILLIS
        val cleanEvents = mutableListOf<Event>()
        accidentSummary.events.forEach { event ->
            if (event.timestamp >= oldestTimeBefore20mins) {
                cleanEvents.add(event)
            }
        }
        accidentSummary.events = cleanEvents

        if (fitsSizeLimit(listOf(accidentSummary)))
            return accidentSummary
        // remove all events
        accidentSummary.events = Collections.emptyList()

        if (fitsSizeLimit(listOf(accidentSummary)))
            return accidentSummary
        // remove gps
        accidentSummary.collisionSensorData.gpsList = Collections.emptyList()

        if (fitsSizeLimit(listOf(accidentSummary)))
            return accidentSummary
        // remove as much accelerometer data as we can
        accidentSummary.collisionSensorData.rawAccelerometerList = Collections.emptyList()
        // Both accelerometer-related lists are cleared before a single final check.
        accidentSummary.collisionSensorData.accidentMotionList = Collections.emptyList()
        if (fitsSizeLimit(listOf(accidentSummary)))
            return accidentSummary

        return null // the accident summary is too large to fit even with some data trimmed
    }

    private fun fitsSizeLimit(accidentSummaryList: List<AccidentSummary>): Boolean {
        // Size is measured on a one-element list, the same shape uploadSummary sends.
        return (uploader.serializedSize(accidentSummaryList) < MAX_ACCIDENT_SUMMARY_SIZE_IN_BYTES)
    }
}
