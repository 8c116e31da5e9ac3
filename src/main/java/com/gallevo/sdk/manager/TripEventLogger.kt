/*
 * Builds diagnostic and instrumentation records and saves each one to the injected DebugDataStore
 * as a DebugItem made of a type string, a base event and a data payload. The companion
 * buildBaseEvent fills the base event with driver, application, timestamp, build, device and
 * timezone fields read from the trip session and the platform. Each public logging method pairs
 * that base event with its own payload. Only logSdkDiagnostic keeps state between calls: it holds
 * the last saved diagnostic in memory, so an unchanged status is written at most once per day.
 */
package com.gallevo.sdk.manager

import android.os.Build
import com.gallevo.sdk.GallevoSettings
import com.gallevo.sdk.cdetectorlib.CCollisionEvent
import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.engine.CollisionStage
import com.gallevo.sdk.engine.ConfigurationIssue
import com.gallevo.sdk.engine.DebugDataStore
import com.gallevo.sdk.engine.LocationFieldNames
import com.gallevo.sdk.engine.ManagerType
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.PublicApiUtility
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import kotlin.NoWhenBranchMatchedException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.TimeZone

class TripEventLogger(private val eventSink: DebugDataStore,
                      private val tripSession: GallevoSharedPreferences) {
    /**
     * Last diagnostic this instance saved or read from the store. It is filled lazily on the first
     * logSdkDiagnostic call and compared against on every later call.
     */
    private var lastDiagnostic: DebugDataStore.DebugItem? = null

    fun logEvent(type: String, baseEvent: JSONObject, data: JSONObject) {
        // Saves the caller's objects directly, with no base event added, so the caller must supply
        // its own base fields.
        eventSink.save(DebugDataStore.DebugItem(type, baseEvent, data))
    }

    fun logTripInternalData(key: String, value: Long) {
        val serverTimestamp: Long = SdkClock.getCurrentTime()
        val baseEvent = buildBaseEvent(tripSession, serverTimestamp, serverTimestamp)
        val data = JSONObject()
        // If the put fails, the method returns without saving anything, so no record is written
        // with an empty payload.
        try {
            data.put(key, value)
        } catch (e: JSONException) {
            return
        }
        eventSink.save(
                DebugDataStore.DebugItem("TripInternalData", baseEvent, data)
        )
    }

    @Throws(JSONException::class)
    fun logSdkDiagnostic(sdkSettings: GallevoSettings, standbyBucket: Int) {
        val serverTimestamp: Long = SdkClock.getCurrentTime()
        // Load the last saved diagnostic from eventSink
        if (lastDiagnostic == null) {
            // Reading the store once per instance lets the deduplication below survive a new
            // logger instance. Later calls use the cached item.
            lastDiagnostic = eventSink.latestSdkDiagnostic
        }
        val diagnosticData = JSONObject()
        val errors = JSONArray()
        for (error in sdkSettings.errors) {
            // Mapped by the position of the error type within its enum
            val configurationIssue: ConfigurationIssue? = when (error.type.ordinal) {
                0 -> ConfigurationIssue.PowerSaverMode
                1 -> ConfigurationIssue.BackgroundRestriction
                2 -> ConfigurationIssue.LocationPermission
                3 -> ConfigurationIssue.BatteryOptimization
                4 -> ConfigurationIssue.OnePlusDeepOptimization
                5, 8, 13 -> ConfigurationIssue.LocationSettings
                6 -> ConfigurationIssue.WifiScanning
                7 -> ConfigurationIssue.PlayServicesConnectionError
                9 -> ConfigurationIssue.ActivityRecognitionPermission
                10 -> ConfigurationIssue.OverlayPermission
                11 -> ConfigurationIssue.AirplaneMode
                else -> null
            }
            if (configurationIssue != null) {
                errors.put(configurationIssue.value)
            }
        }
        val warnings = JSONArray()
        for (warning in sdkSettings.warnings) {
            // Mapped by the position of the warning type within its enum
            val configurationIssue: ConfigurationIssue? = when (warning.type.ordinal) {
                12 -> ConfigurationIssue.Bluetooth
                0 -> ConfigurationIssue.PowerSaverMode
                else -> null
            }
            if (configurationIssue != null) {
                warnings.put(configurationIssue.value)
            }
        }
        try {
            diagnosticData.put("errors", errors)
            diagnosticData.put("warnings", warnings)
        } catch (ignored: JSONException) {
        }
        diagnosticData.put("standbyBucket", standbyBucket)
        // only save if a day has passed since the last diagnostic or the statuses have changed
        if (lastDiagnostic == null || serverTimestamp - lastDiagnostic!!.timestamp >= 86400000L || lastDiagnostic!!.value != diagnosticData.toString()) {
            val unauthenticatedData = buildBaseEvent(tripSession, serverTimestamp, serverTimestamp)
            try {
                unauthenticatedData.put("diagnosticType", 0)
            } catch (ignored: JSONException) {
            }
            val diagnosticItem = DebugDataStore.DebugItem(
                    "SdkDiagnostic", unauthenticatedData, diagnosticData)
            eventSink.save(diagnosticItem)
            // Updating the cache only after a save keeps the one-day window measured from the last
            // record actually written.
            lastDiagnostic = diagnosticItem
        }
    }

    fun logCollisionCallbackDelay(tripTimestamp: Long, eventTimestamp: Long, appCallbackTimestamp: Long,
                                  appCallbackReturnTimestamp: Long, type: CollisionStage) {
        // UNKNOWN stages return before anything is logged or saved.
        if (type == CollisionStage.UNKNOWN) {
            // Not valid stage.
            return
        }
        SdkLogger.debug("DebugDataManager", "saveAccidentCallbackDelay",
                "Saving collision debug data for : $tripTimestamp, ${"type:${type.code}"}")
        val unauthenticatedData = buildBaseEvent(tripSession, eventTimestamp, eventTimestamp)
        val data = JSONObject()
        try {
            unauthenticatedData.put("subType",
                    LocationFieldNames.fieldNames[ManagerType.CollisionCallbackDelay])
            unauthenticatedData.put("tripTimestamp", tripTimestamp)
            // Mapped by the position of the stage within its enum
            val callbackType =
                    when (type.ordinal) {
                        0 -> CCollisionEvent.CallbackType.UNKNOWN.name
                        1 -> CCollisionEvent.CallbackType.FIRST.name
                        2 -> CCollisionEvent.CallbackType.SECOND.name
                        3 -> CCollisionEvent.CallbackType.THIRD.name
                        else -> throw NoWhenBranchMatchedException()
                    }
            data.put("callbackType", callbackType)
            data.put("eventTimestamp", eventTimestamp)
            data.put("appCallbackTimestamp", appCallbackTimestamp)
            data.put("appCallbackReturnTimestamp", appCallbackReturnTimestamp)
        } catch (e: JSONException) {
            SdkLogger.debugWithThrowable("DebugDataManager", "saveAccidentCallbackDelay",
                    e, "Error saving accident callback delay debug data: ${e.message}")
        }
        eventSink.save(DebugDataStore.DebugItem("SdkInstrumentation", unauthenticatedData, data))
    }

    companion object {
        @JvmStatic
        fun buildBaseEvent(tripSession: GallevoSharedPreferences, timestamp: Long, timestampEnd: Long): JSONObject {
            val unauthenticatedData = JSONObject()
            try {
                unauthenticatedData.put("driverId", tripSession.getDriverId())
                unauthenticatedData.put("applicationId", SdkHelpers.parseSdkKey(tripSession.getSdkConfig()!!.sdkKey).applicationId)
                unauthenticatedData.put("timestamp", timestamp)
                unauthenticatedData.put("timestampEnd", timestampEnd)
                unauthenticatedData.put("buildNumber", PublicApiUtility.getSdkVersion())
                unauthenticatedData.put("version", 1) // Debug log version number
                unauthenticatedData.put("deviceType", Build.MANUFACTURER + "-" + Build.MODEL) // device model
                unauthenticatedData.put("deviceVersion", PermissionUtils.androidVersion)
                unauthenticatedData.put("timezone", TimeZone.getDefault().id)
            } catch (ignored: JSONException) {
            }
            return unauthenticatedData
        }
    }
}
