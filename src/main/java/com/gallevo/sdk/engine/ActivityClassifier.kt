/*
 * Decides whether an activity frame marks a trip start, and which detector decided it.
 * detectTripStart rejects frames generated more than 120000 ms before the SdkClock time. Otherwise
 * it picks a detector id from the stored SdkConfig, lets the motion config override it when
 * isHuawei() is true, and falls back to "google_activity_v1". The chosen id selects one of two
 * confidence rules, and Result carries both the verdict and the id. No state is kept between
 * calls, so the caller must supply the previous frame.
 */
package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.data.RecognizedActivity
import com.gallevo.sdk.utilities.DeviceManufacturerUtil
import com.gallevo.sdk.utilities.SdkClock

internal object ActivityClassifier {

    /**
     * Detection parameters for Google Activity classifier.
     */
    private object GoogleDetectionParam {
        const val PREVIOUS_FRAME_COUNT_DENOMINATOR = 2
        const val PREVIOUS_FRAME_CONFIDENCE_THRESHOLD = 60
        const val CURRENT_FRAME_CONFIDENCE_THRESHOLD = 48
        const val MAX_FRAME_TIME_DIFFERENCE = 5 * 60 * 1000L // 5 minutes.
    }

    /**
     * Detection parameters for Fused Activity classifier.
     */
    private object FusedDetectionParam {
        const val CONFIDENCE_THRESHOLD = 9 // Framewise
        const val CONFIDENCE_THRESHOLD_NO_PREVIOUS = 73 // Framewise
        const val CONFIDENCE_THRESHOLD_HO = 49 // Framewise
    }

    /**
     * Both detector scans accept an id only if it is in this set, so an unknown configured id is
     * skipped rather than chosen.
     */
    object SupportedDetectors {
        val supportedSources: Set<String> = setOf(
            "google_activity_v1",
            "fused_activity_v1"
        )
    }

    /**
     * tripStartDetector is null only when the frame was rejected as too old; otherwise it holds
     * the detector id whose rule produced isTripStart.
     */
    data class Result(val isTripStart: Boolean, val tripStartDetector: String?)

    @JvmStatic
    fun getTripStartReason(detectorId: String?): TripStartReason {
        /**
         * Only "google_activity_v1" yields GoogleActivity; the fused id, any other id and null all
         * give Auto.
         */
        return when (detectorId) {
            "google_activity_v1" -> TripStartReason.GoogleActivity
            "fused_activity_v1" -> TripStartReason.Auto
            else -> TripStartReason.Auto
        }
    }

    @JvmStatic
    fun detectTripStart(
        context: Context,
        current: RecognizedActivity,
        previous: RecognizedActivity?
    ): Result {
        // Frame too old? Skip.
        if (SdkClock.getCurrentTime() - current.generatedAtTimestamp > 120000L) {
            // The comparison is strict, so a frame exactly 120000 ms old still goes on to
            // classification.
            return Result(false, null)
        }

        val sharedPreferences: GallevoSharedPreferences =
            GallevoSharedPreferences.getInstance(context)
        val sdkConfig: SdkConfig? = sharedPreferences.getSdkConfig()

        // Step 1: Dynamic configuration.
        var detectorId: String? = null
        val configured = sdkConfig?.tripDetection?.tripStartDetectorsAndroid.orEmpty()
        // Only the first supported entry counts; later entries, null entries and entries with a
        // null id are passed over.
        for (detector in configured) {
            if (detector?.detectorId != null &&
                detector.detectorId in SupportedDetectors.supportedSources
            ) {
                detectorId = detector.detectorId
                break
            }
        }

        // Step 2: On Huawei devices, detectors from the motion config take priority.
        if (DeviceManufacturerUtil.isHuawei()) {
            // A supported detector found here replaces the one from step 1, even when step 1
            // already found one.
            for (detector in SdkHelpers.getMotionConfig(sdkConfig).detectors.orEmpty()) {
                if (detector?.detectorId != null &&
                    detector.detectorId in SupportedDetectors.supportedSources
                ) {
                    detectorId = detector.detectorId
                    break
                }
            }
        }

        // Step 3: Fallback to default classifier for all OEMs.
        if (detectorId == null) {
            detectorId = "google_activity_v1"
        }

        var isTripStart: Boolean

        when (detectorId) {
            "fused_activity_v1" -> {
                val inVehicleConfidence = current.inVehicleConfidence

                // Fused: confidence must exceed 9 before anything else is checked. HMS frames then
                // need more than 49. Other frames need more than 73, or a value above the previous
                // frame's.
                isTripStart = if (inVehicleConfidence > FusedDetectionParam.CONFIDENCE_THRESHOLD) {

                    // Example: a non-HMS frame at 10 after a previous frame at 5 passes, since 10
                    // > 9 and 10 - 5 > 0. An HMS frame at exactly 49 fails, because the bound is
                    // strict.
                    if (current.isFromHMS) {
                        inVehicleConfidence > FusedDetectionParam.CONFIDENCE_THRESHOLD_HO
                    } else {
                        // High confidence, or a rise in confidence from the previous frame.
                        inVehicleConfidence > FusedDetectionParam.CONFIDENCE_THRESHOLD_NO_PREVIOUS ||
                            previous != null && inVehicleConfidence - previous.inVehicleConfidence > 0
                    }
                } else {
                    false
                }
            }
            else -> {
                val inVehicleConfidence = current.inVehicleConfidence
                // A frame at 48 or above starts a trip outright. Below that, the previous frame
                // must exist, be no newer than the current one, be less than 5 minutes older and
                // have a confidence other than -1.
                isTripStart =
                    if (inVehicleConfidence < GoogleDetectionParam.CURRENT_FRAME_CONFIDENCE_THRESHOLD) {
                        // Check for the previous frame too
                        previous != null &&
                            previous.generatedAtTimestamp <= current.generatedAtTimestamp &&
                            current.generatedAtTimestamp - previous.generatedAtTimestamp <
                            GoogleDetectionParam.MAX_FRAME_TIME_DIFFERENCE &&
                            run {
                                // Example: current 40 with previous 40 gives 40 + 80 = 120, which
                                // meets 2 * 60 = 120 and starts a trip; current 30 with previous
                                // 50 gives 110 and does not.
                                val previousInVehicleConfidence = previous.inVehicleConfidence
                                previousInVehicleConfidence != -1 &&
                                // Previous confidence plus twice the current one must reach twice the threshold.
                                previousInVehicleConfidence +
                                    GoogleDetectionParam.PREVIOUS_FRAME_COUNT_DENOMINATOR * inVehicleConfidence >=
                                    GoogleDetectionParam.PREVIOUS_FRAME_COUNT_DENOMINATOR * GoogleDetectionParam.PREVIOUS_FRAME_CONFIDENCE_THRESHOLD
                            }
                    } else {
                        true
                    }
            }
        }

        return Result(isTripStart, detectorId)
    }
}
