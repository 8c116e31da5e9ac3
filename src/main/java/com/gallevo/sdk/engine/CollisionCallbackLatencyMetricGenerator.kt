package com.gallevo.sdk.engine

import android.content.Context
import android.content.Intent
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * This class tracks the overall delay of call back that was generated on collision
 * It tracks the 1st callback and the final callback.
 * For each callback, it tracks the time which we spent in our system
 * And total time taken for delivering this callback to the driver app
 */
class CollisionCallbackLatencyMetricGenerator(private val context: Context) : IntentHandler() {

    private object Keys {
        const val intermediateDelay = "intermediate_callback_delay"
        const val finalDelay = "final_callback_delay"
        const val intermediateProcessingDelay = "intermediate_callback_app_processing_delay"
        const val finalProcessingDelay = "final_callback_app_processing_delay"
    }

    private lateinit var dataJson: JSONObject

    // Load the recorded delays, or start a fresh metric file if there is none
    init {
        val file = File(SdkUtils.getSdkDirectory(context), "gallevo_collision_callback_delay")
        if (!file.exists()) {
            writeToFile()
        } else {
            dataJson = SdkUtils.readJsonFromSdkFile(context, "gallevo_collision_callback_delay") ?: JSONObject()
        }
    }

    private fun writeToFile() {
        // Resets the in-memory data as well as the file, so later events start a new record.
        dataJson = JSONObject()
        try {
            SdkUtils.writeSdkFile(context, "gallevo_collision_callback_delay",
                dataJson.toString().toByteArray())
        } catch (e: FileNotFoundException) {
           SdkLogger.debug("CollisionCallbackLatencyMetricGenerator", "writeToFile", "Error opening metric file: ${e.message}")
        } catch (e: IOException) {
            SdkLogger.debug("CollisionCallbackLatencyMetricGenerator", "writeToFile", "Unable to close metric output stream: ${e.message}")
        }
    }

    override fun toJson(): JSONObject? {
        // Reads the recorded values and then empties the file, so each report holds only delays
        // since the last one.
        val json = SdkUtils.readJsonFromSdkFile(context, "gallevo_collision_callback_delay")
        writeToFile()
        return json
    }

    override fun getState(): UsageKind = UsageKind.CollisionCallbackLatency

    override fun start() {
        val file = File(SdkUtils.getSdkDirectory(context), "gallevo_collision_callback_delay")
        // Removes any old file; the in-memory data still holds what init loaded and is written
        // back on the next event.
        if (!file.delete()) {
            SdkLogger.warn(
                "CollisionCallbackLatencyMetricGenerator",
                "deleteMetricFile",
                "Unable to delete file: ${file.name}"
            )
        }
    }

    override fun getPermissions(): List<String> {
        return listOf("collision_latency_callback_event")
    }

    override fun handleIntent(intent: Intent) {
        if (intent.action != "collision_latency_callback_event") {
            return
        }

        val processingTimestamp = intent.getLongExtra("callback_start_timestamp", -1)
        val userNotificationTimestamp = intent.getLongExtra("callback_end_timestamp", -1)
        val eventTimestamp = intent.getLongExtra("event_timestamp", -1)
        val callbackType = intent.getIntExtra("callback_type", -1)
        // Callback types 1 to 3 map to stages; anything else, including a missing extra at -1,
        // counts as unknown.
        val callbackStage = when (callbackType) {
            1 -> CollisionStage.FIRST
            2 -> CollisionStage.SECOND
            3 -> CollisionStage.THIRD
            else -> CollisionStage.UNKNOWN
        }
        // Delay before processing began, e.g. event at 1000 and start at 1400 gives 400 ms. A
        // missing extra at -1 yields a meaningless value.
        val callbackDelay = processingTimestamp - eventTimestamp
        // Time from processing start to notifying the user, e.g. 1400 to 1650 gives 250 ms.
        val callbackProcessingDelay = userNotificationTimestamp - processingTimestamp
        when (callbackStage) {
            CollisionStage.FIRST -> {
                recordDelay(Keys.intermediateDelay, Keys.intermediateProcessingDelay, callbackDelay, callbackProcessingDelay)
            }
            // Second and third stages share the final keys, so both are appended to the same
            // arrays.
            CollisionStage.SECOND, CollisionStage.THIRD -> {
                recordDelay(Keys.finalDelay, Keys.finalProcessingDelay, callbackDelay, callbackProcessingDelay)
            }
            CollisionStage.UNKNOWN -> {
                // If received an unknown callback then do nothing.
                return
            }
        }
        // Unknown stages return early, so the file is rewritten only after a delay was recorded.
        SdkUtils.writeSdkFile(
            context,
            "gallevo_collision_callback_delay",
            dataJson.toString().toByteArray()
        )
    }

    private fun recordDelay(totalDelayKey: String, appProcessingDelayKey: String,
                            overallDelay: Long, appProcessDelay: Long) {
        // If entry is absent, create a new JsonArray entry and add the delay in it
        if (!dataJson.has(totalDelayKey)) {
            // Both keys are set together, so the processing array exists whenever the total array
            // does.
            dataJson.put(totalDelayKey, JSONArray().put(overallDelay))
            dataJson.put(appProcessingDelayKey, JSONArray().put(appProcessDelay))
            return
        }

        // If the entry is present, append the new delays to the existing arrays
        dataJson.put(totalDelayKey, dataJson.getJSONArray(totalDelayKey).put(overallDelay))
        // Both arrays grow together, so equal positions belong to the same callback.
        dataJson.put(appProcessingDelayKey, dataJson.getJSONArray(appProcessingDelayKey).put(appProcessDelay))
    }
}
