/*
 * Keeps the SDK's persisted state in one private SharedPreferences file, with an in-memory cache
 * field for most values. getInstance must run first: it opens the file, copies a fixed set of
 * string keys out of the app's default preferences once, and converts a JSON-encoded SDK config
 * into a Base64 binary form. Methods that touch storage dereference prefs with !! and throw until
 * then. Most getters fill their cache field from storage on first use and parse it; setters update
 * the cache and queue a write. Numbers, booleans and enums are stored as strings, and the
 * @Synchronized methods all lock this one object.
 */
package com.gallevo.sdk.engine

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.preference.PreferenceManager
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.protocol.BinaryProtocol
import com.microsoft.thrifty.protocol.JsonProtocol
import com.microsoft.thrifty.transport.BufferTransport
import com.gallevo.sdk.GallevoBroadcastReceiver
import com.gallevo.sdk.GallevoConfiguration
import com.gallevo.sdk.GallevoDriveDetectionMode
import com.gallevo.sdk.GallevoNotificationProvider
import com.gallevo.sdk.GallevoVehicleInfo
import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.data.RecognizedActivity
import com.gallevo.sdk.services.PreferentialJobScheduler
import com.gallevo.sdk.utilities.AuthStatusCode
import com.gallevo.sdk.utilities.AuthenticateResponse
import com.gallevo.sdk.utilities.ManifestMetadata
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.EnumSet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * As a Kotlin object, this holds one set of cached fields for the whole process. getInstance
 * returns this same object on every call.
 */
object GallevoSharedPreferences : SdkComponent() {

    /**
     * Keys copied as strings from the default preferences during the one-time migration in
     * getInstance. Each key whose value reads as a string, or is absent, is then removed from the
     * old file. EnumSet iterates in PrefKey declaration order.
     */
    private val MIGRATION_KEYS = EnumSet.of(
        PrefKey.SESSION_ID,
        PrefKey.TRACKING_ID,
        PrefKey.GALLEVO_CONFIGURATION,
        PrefKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP,
        PrefKey.GALLEVO_CONFIG_VERSION,
        PrefKey.APP_INTENT_SERVICE,
        PrefKey.GALLEVO_SDK_CONFIG,
        PrefKey.LAST_SAVED_DRIVER_KEY,
        PrefKey.DEBUG_TIMESTAMP,
        PrefKey.FEEDBACK_TIMESTAMP
    )

    /**
     * Cache fields follow one rule: null means the value has not been loaded yet, so the matching
     * getter reads storage. A value that is absent from storage stays null, so storage is read
     * again on every call.
     */
    private var sdkSetupInternally: Boolean? = null
    private var sdkSetupExternally: Boolean? = null
    private var appIntentService: Class<out GallevoBroadcastReceiver>? = null
    private var driverId: String? = null
    private var trackingId: String? = null
    private var sessionId: String? = null
    /**
     * -1 means both "not loaded" and "no configuration". getGallevoConfiguration rereads the
     * stored version whenever this field is -1.
     */
    private var configVersion: Int = -1
    private var sdkConfig: SdkConfig? = null
    /**
     * Holds the decoded bytes of the Base64 string stored under GALLEVO_BINARY_SDK_CONFIG.
     * setBinarySdkConfig keeps sdkConfig as the parsed form of these same bytes.
     */
    private var binarySdkConfig: ByteArray? = null
    /**
     * getInstance sets this once. A non-null value also marks that initialization has already run.
     */
    private var prefs: SharedPreferences? = null
    private var lastAuthenticationSuccessTimestamp: Long? = null
    private var firstAuthenticationFailureTimestamp: Long? = null
    /**
     * -1 also means "not loaded". getLastSdkMetricTimestamp reads storage again while the field is
     * -1.
     */
    private var lastSdkMetricTimestamp: Long = -1
    private var lastUploadJobTimestamp: Long? = null
    private var lastResetConnectionsTimestamp: Long? = null
    private var lastSdkHealthTimestamp: Long? = null
    private var lastGeofenceAdditionTimestamp: Long? = null
    private var lastHmsGeofenceAdditionTimestamp: Long? = null
    private var partialTripExists: Boolean? = null
    private var powerSaverMode: Boolean? = null
    private var notificationProviderClass: Class<out GallevoNotificationProvider>? = null
    private var settingsErrors: Boolean? = null
    private var locationPermissionGranted: Boolean? = null
    private var settingsWarnings: Boolean? = null
    private var connectedVehicleId: String? = null
    private var internalDriverAttributes: String? = null
    private var currentVehicleType: String? = null
    private var activeBluetoothDevices: String? = null
    private var generatedBluetoothDeviceIds: String? = null

    private var lastSavedDriverKey: String? = null

    /**
     * Cached answer of isNotificationProviderAllowed. setNotificationProviderClass resets it to
     * null so the next check recomputes it.
     */
    private var notificationProviderAllowed: Boolean? = null
    /**
     * Cached answer of hasDefaultIntentService. setAppIntentService resets it to null.
     */
    private var defaultIntentServiceCache: Boolean? = null

    private var debugTimestamp: Long? = null
    private var feedbackTimestamp: Long? = null

    /**
     * Stored under its enum name and restored with TripPeriod.valueOf.
     */
    private var insurancePeriod: TripPeriod? = null

    // ----------------------------------------------------------------
    // Enums

    internal enum class LegacyKey(private val key: String) {
        /**
         * In this file these keys are used only to delete entries from the default preferences
         * during migration. Their values are never copied.
         */
        GALLEVO_AUTHENTICATION_RESPONSE("gallevo_authentication_response"),
        APPLICATION_KEY_STRING("gallevo_application_key"),
        USERID("gallevo_latest_userid"),
        BUILD_VERSION("kBuildVersionKey");

        fun getKey(): String {
            return key
        }
    }

    /**
     * Maps each stored value to its string key in the private file. The job timestamp entries use
     * the scheduler's job tags as their keys, so changing a tag changes where that timestamp is
     * stored and leaves older values unread.
     */
    internal enum class PrefKey(private val key: String) {
        SESSION_ID("gallevo_latest_session_id"),
        INSURANCE_PERIOD("gallevo_insurance_period"),
        TRACKING_ID("gallevo_latest_tracking_id"),
        GALLEVO_CONFIGURATION("gallevo_configuration"),
        LAST_AUTHENTICATION_SUCCESS_TIMESTAMP("gallevo_last_authentication_success"),
        GALLEVO_CONFIG_VERSION("gallevo_config_version"),
        APP_INTENT_SERVICE("gallevo_app_intent_service"),
        NOTIFICATION_PROVIDER_CLASS("gallevo_notification_provider"),
        GALLEVO_SDK_CONFIG("gallevo_sdk_config"),
        LAST_SAVED_DRIVER_KEY("last_saved_driver_key"),
        DEBUG_TIMESTAMP("debug_timestamp"),
        FEEDBACK_TIMESTAMP("gallevo_latest_feedback_timestamp"),

        // Job state
        LAST_SDK_METRIC_TIMESTAMP("gallevo_last_sdk_metric_timestamp"),
        LAST_UPLOAD_JOB_TIMESTAMP(PreferentialJobScheduler.JobType.UPLOAD.tag),
        LAST_CLEANUP_JOB_TIMESTAMP(PreferentialJobScheduler.JobType.CLEANUP.tag),
        LAST_LAME_DUCK_WATERMARK_TIMESTAMP(PreferentialJobScheduler.JobType.LAME_DUCK_WATERMARK.tag),
        LAST_KILL_SWITCH_POLLER_TIMESTAMP(PreferentialJobScheduler.JobType.KILL_SWITCH_POLLER.tag),
        LAST_RESET_CONNECTIONS_TIMESTAMP(PreferentialJobScheduler.JobType.RESET_CONNECTIONS.tag),
        LAST_SDK_HEALTH_TIMESTAMP(PreferentialJobScheduler.JobType.SDK_HEALTH.tag),

        /**
         * Stored as a real boolean, not a string. Once it is true, getInstance skips the migration
         * from the default preferences.
         */
        MIGRATED("gallevo_migrated"),

        // last recognized activity
        LAST_ACTIVITY("gallevo_last_activity"),
        LAST_ACTIVITY_GENERATED_AT_TIMESTAMP("gallevo_last_activity_generated_at_timestamp"),
        LAST_ACTIVITY_TIMESTAMP("gallevo_last_activity_timestamp"),

        // HMS activity
        LAST_HMS_ACTIVITY("gallevo_last_hms_activity"),
        LAST_HMS_ACTIVITY_GENERATED_AT_TIMESTAMP("gallevo_last_hms_activity_generated_at_timestamp"),
        LAST_HMS_ACTIVITY_TIMESTAMP("gallevo_last_hms_activity_timestamp"),

        FIRST_AUTHENTICATION_FAILURE_TIMESTAMP("gallevo_first_authentication_failure"),
        /**
         * The stored key text differs from the constant's name. Changing the text would leave
         * values already written under the old key unread.
         */
        LAST_GEOFENCE_ADDITION_TIMESTAMP("gallevo_last_geofence_breach_timestamp"),
        PARTIAL_TRIP_EXISTS("partial_trip_exists"),
        DRIVER_ID("gallevo_driver_id"),
        IS_SDK_SETUP_INTERNALLY("gallevo_is_sdk_setup_internally"),
        IS_SDK_SETUP_EXTERNALLY("gallevo_is_sdk_setup_externally"),

        LOCATION_MODE_STATE("location_mode_state"),
        GOOGLE_PLAY_LOCATION_STATE("google_play_location_state"),
        LOCATION_PERMISSION_STATE("location_settings_state"),
        SEND_LOCATION_SETTING_BROADCAST("send_location_setting_broadcast"),
        LAST_POWER_SAVER_MODE_STATUS("last_power_saver_mode_status"),
        PUBLIC_KEY_FOR_ENCRYPTION("public_key_for_encryption"),
        SETTINGS_ERRORS("settings_errors"),
        SETTINGS_WARNINGS("settings_warnings"),
        DRIVE_STATE_TIMEOUT_MINS("drive_state_timeout_mins"),
        /**
         * Holds the SDK config as Base64 text of its Thrift binary encoding. GALLEVO_SDK_CONFIG
         * holds the older JSON encoding, which getInstance deletes after converting it.
         */
        GALLEVO_BINARY_SDK_CONFIG("gallevo_binary_sdk_config"),
        CONNECTED_VEHICLE_ID("connected_vehicle_id"),
        VEHICLE_INFO_LIST("vehicle_info_list"),
        INTERNAL_DRIVER_ATTRIBUTES("internal_driver_attributes"),
        CURRENT_VEHICLE_TYPE("current_vehicle_type"),
        ACTIVE_BLUETOOTH_DEVICES("active_bluetooth_devices"),
        GENERATED_BLUETOOTH_DEVICE_IDS("generated_bluetooth_device_ids"),
        LAST_HMS_GEOFENCE_ADDITION_TIMESTAMP("last_hms_geofence_addition_timestamp");

        fun getKey(): String {
            return key
        }

    }
    // ----------------------------------------------------------------
    // Initialization and migration

    @Synchronized
    @JvmStatic
    fun getInstance(context: Context): GallevoSharedPreferences {
        // After initialization, later calls ignore the context argument and return at once.
        if (prefs != null) {
            return this
        }

        // All SDK values live in this private file, separate from the app's default preferences.
        val newPrefs = context.getSharedPreferences("com.gallevo.sdk._prefs", Context.MODE_PRIVATE)

        // migrate preferences from the default shared preferences if needed
        if (!newPrefs.getBoolean(PrefKey.MIGRATED.getKey(), false)) {
            // Migration runs only while the MIGRATED flag is unset in the new file.
            val oldPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val newEditor = newPrefs.edit()
            // Old state is recognized by the presence of the configuration key. Without that key
            // there is nothing to copy, so only the flag is set.
            if (oldPrefs.contains(PrefKey.GALLEVO_CONFIGURATION.getKey())) {
                // copy from old prefs to new prefs
                val oldEditor = oldPrefs.edit()
                for (key in MIGRATION_KEYS) {
                    val prefKey = key.getKey()
                    try {
                        // getString throws ClassCastException when the key holds a non-string
                        // value. That skips both the copy and the removal, so such a key stays in
                        // the old file.
                        val string: String? = oldPrefs.getString(prefKey, null)
                        if (string != null) {
                            newEditor.putString(prefKey, string)
                        }
                        // Removal is queued whether or not a value was found to copy.
                        oldEditor.remove(prefKey)
                    } catch (e: ClassCastException) {
                        // key wasn't represented as a string. ignore
                    }
                }
                // Legacy keys are deleted without being copied.
                for (key in GallevoSharedPreferences.LegacyKey.values()) {
                    oldEditor.remove(key.getKey())
                }

                // The new values and the flag are applied before the old keys are removed.
                newEditor.putBoolean(PrefKey.MIGRATED.getKey(), true)
                newEditor.apply()

                // remove old prefs if successfully migrated to new prefs
                oldEditor.apply()
            } else {
                // mark migrated if the gallevo configuration is not present.
                newEditor.putBoolean(PrefKey.MIGRATED.getKey(), true)
                newEditor.apply()
            }
        }
        // This must be assigned before the conversion below, because setBinarySdkConfig and
        // saveValue dereference prefs.
        this.prefs = newPrefs

        // convert a JSON sdk config into the binary form
        val jsonSdkConfig = newPrefs.getString(PrefKey.GALLEVO_SDK_CONFIG.getKey(), null)
        val binSdkConfig = newPrefs.getString(PrefKey.GALLEVO_BINARY_SDK_CONFIG.getKey(), null)
        // Conversion runs only when no binary form exists yet but a JSON form does. After a
        // successful parse the JSON key is removed, so the conversion does not run again.
        if (binSdkConfig == null && jsonSdkConfig != null) {
            val parsedConfig: SdkConfig? = try {
                val transport = BufferTransport()
                // The JSON text is written into an in-memory buffer. The Thrift JSON protocol then
                // reads it back as an SdkConfig.
                transport.write(jsonSdkConfig.toByteArray(StandardCharsets.UTF_8))
                val protocol = JsonProtocol(transport)
                SdkConfig.ADAPTER.read(protocol)
            } catch (e: IOException) {
                SdkLogger.debug(
                    "SdkConfigUtil",
                    "fromJson",
                    "Unable to write SDKConfig JSON bytes to transport: " + e.message
                )
                null
            } catch (e: ThriftException) {
                SdkLogger.debug(
                    "SdkConfigUtil",
                    "fromJson",
                    "Couldn't read SdkConfig from JSON protocol " + e.message
                )
                null
            }
            // If parsing fails, the JSON key is kept. The conversion is then tried again the next
            // time getInstance initializes, which happens once per process.
            if (parsedConfig == null) {
                SdkLogger.debug(
                    "GallevoSharedPreferences",
                    "migrateSdkConfig",
                    "Cannot build sdk config from string: $jsonSdkConfig"
                )
            } else {
                var binaryConfig: ByteArray? = null
                try {
                    val transport = BufferTransport()
                    parsedConfig.write(BinaryProtocol(transport))
                    // The bytes written by the binary protocol are drained from the buffer into a
                    // separate array.
                    binaryConfig = transport.b.readByteArray().copyOf()
                } catch (e: IOException) {
                    SdkLogger.debug(
                        "SdkConfigUtil",
                        "toBinary",
                        "Unable to write SDKConfig to protocol: " + e.message
                    )
                }
                // If encoding failed, binaryConfig is null and setBinarySdkConfig clears the
                // binary key. The JSON key is removed in both cases.
                setBinarySdkConfig(binaryConfig)
                this.prefs!!.edit().remove(PrefKey.GALLEVO_SDK_CONFIG.getKey()).apply()
            }
        }

        return this
    }

    @Synchronized
    internal fun clearCachedValues() {
        configVersion = -1
        lastSdkMetricTimestamp = -1
        driverId = null
        sdkConfig = null
        lastAuthenticationSuccessTimestamp = null
        notificationProviderAllowed = null
        lastSdkHealthTimestamp = -1
        lastGeofenceAdditionTimestamp = -1
        debugTimestamp = null
        appIntentService = null
        sessionId = null
        lastSavedDriverKey = null
        trackingId = null
        notificationProviderClass = null
        feedbackTimestamp = null
        lastUploadJobTimestamp = null
        defaultIntentServiceCache = null
        sdkSetupInternally = null
        sdkSetupExternally = null
        partialTripExists = null
        powerSaverMode = null
        lastResetConnectionsTimestamp = null
        locationPermissionGranted = null
        settingsErrors = null
        settingsWarnings = null
        binarySdkConfig = null
        connectedVehicleId = null
        lastHmsGeofenceAdditionTimestamp = -1
        insurancePeriod = null
        internalDriverAttributes = null
        currentVehicleType = null
        activeBluetoothDevices = null
        generatedBluetoothDeviceIds = null
        firstAuthenticationFailureTimestamp = -1
    }

    @Synchronized
    fun clear() {
        // Empties the cache and every key in the private file, including MIGRATED. commit writes
        // synchronously, unlike the apply used elsewhere, so storage is already empty when this
        // method returns.
        clearCachedValues()
        val editor = prefs!!.edit()
        editor.clear()
        editor.commit()
    }

    // ----------------------------------------------------------------
    // gallevo_config
    @Synchronized
    fun setGallevoConfiguration(config: GallevoConfiguration?) {
        // Version 3 marks a stored JSON configuration. -1 means none, and it is stored too, so
        // getGallevoConfiguration returns null without parsing.
        val version: Int
        val json: String?
        val configJson = config?.toJson()
        // A null config, or one whose toJson gives null, stores a null string. SharedPreferences
        // treats a null string as removing the key.
        if (configJson == null) {
            json = null
            version = -1
        } else {
            json = configJson.toString()
            version = 3
        }

        // The configuration string is written before the version. getGallevoConfiguration parses
        // the string only when the version is 3.
        val editor = prefs!!.edit()
        editor.putString(PrefKey.GALLEVO_CONFIGURATION.getKey(), json)
        editor.apply()

        setConfigVersion(version)
    }

    @Synchronized
    internal fun setConfigVersion(version: Int) {
        // The cache is updated first, so readers in this process see the new version without a
        // read. The version is stored as decimal text.
        this.configVersion = version
        val editor = prefs!!.edit()
        editor.putString(PrefKey.GALLEVO_CONFIG_VERSION.getKey(), version.toString())
        editor.apply()
    }

    @Synchronized
    fun getGallevoConfiguration(): GallevoConfiguration? {
        val version: Int

        if (configVersion == -1) {
            // Storage is read each time the cached version is -1. A stored version that is not a
            // number makes parseInt throw NumberFormatException.
            val jsonStr = prefs!!.getString(PrefKey.GALLEVO_CONFIG_VERSION.getKey(), null)
            if (null == jsonStr) {
                return null
            } else {
                configVersion = Integer.parseInt(jsonStr)
                version = configVersion
            }
        } else {
            version = configVersion
        }

        if (version == -1) {
            return null
        }

        if (3 == version) {
            val jsonStr = prefs!!.getString(PrefKey.GALLEVO_CONFIGURATION.getKey(), null) ?: return null

            try {
                // A new GallevoConfiguration is built on every call, because the parsed object is
                // not cached.
                return GallevoConfiguration(JSONObject(jsonStr))
            } catch (e: JSONException) {
                return null
            }
        } else {
            return null
        }
    }

    @Synchronized
    fun setDriverId(driverId: String?) {
        this.driverId = driverId
        saveValue(PrefKey.DRIVER_ID, driverId)
    }

    @Synchronized
    fun getDriverId(): String? {
        if (driverId == null) {
            // An absent driver id leaves the field null, so storage is read again on the next
            // call.
            driverId = getValue(PrefKey.DRIVER_ID)
        }
        return driverId
    }

    fun getLastGeofenceAdditionTimestamp(): Long {
        if (lastGeofenceAdditionTimestamp == null) {
            val string = getValue(PrefKey.LAST_GEOFENCE_ADDITION_TIMESTAMP)
            if (string != null) {
                // Stored as decimal text. Text that is not a number makes toLong throw
                // NumberFormatException.
                lastGeofenceAdditionTimestamp = string.toLong()
            }
        }
        return lastGeofenceAdditionTimestamp ?: -1
    }

    fun setLastGeofenceAdditionTimestamp(time: Long?) {
        lastGeofenceAdditionTimestamp = time
        // Passing null removes the key and caches null, so the getter then reports -1.
        saveValue(PrefKey.LAST_GEOFENCE_ADDITION_TIMESTAMP, time?.toString())
    }

    @Synchronized
    fun getLastAuthenticationSuccessTimestamp(): Long {
        if (lastAuthenticationSuccessTimestamp == null) {
            val string = prefs!!.getString(PrefKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP.getKey(), null)
            if (string != null) {
                lastAuthenticationSuccessTimestamp = (string.toLong())
            }
        }
        // -1 means no successful authentication has been recorded.
        return lastAuthenticationSuccessTimestamp ?: -1
    }

    @Synchronized
    fun getFirstAuthenticationFailureTimestamp(): Long {
        if (firstAuthenticationFailureTimestamp == null) {
            val string = getValue(PrefKey.FIRST_AUTHENTICATION_FAILURE_TIMESTAMP)
            if (string != null) {
                firstAuthenticationFailureTimestamp = (string.toLong())
            }
        }
        // -1 means no failure is recorded. After a success, onAuthenticationResult stores -1
        // explicitly.
        return firstAuthenticationFailureTimestamp ?: -1
    }

    @Synchronized
    fun setFirstAuthenticationFailureTimestamp(time: Long) {
        this.firstAuthenticationFailureTimestamp = time
        // -1 is written as the text "-1" rather than removing the key. The getter returns -1
        // either way.
        saveValue(PrefKey.FIRST_AUTHENTICATION_FAILURE_TIMESTAMP, time.toString())
    }

    @Synchronized
    fun setLastAuthenticationSuccessTimestamp(lastAuthenticationTimestamp: Long?) {
        // A null argument becomes a null string, which removes the key.
        val timestamp = if (lastAuthenticationTimestamp == null) {
            null
        } else {
            lastAuthenticationTimestamp.toString()
        }
        val editor = prefs!!.edit()
        editor.putString(PrefKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP.getKey(), timestamp)
        editor.apply()
        this.lastAuthenticationSuccessTimestamp = lastAuthenticationTimestamp
    }

    @Synchronized
    fun getDebugTimestamp(): Long? {
        if (debugTimestamp == null) {
            // When the key is absent, the elvis return exits before caching, so the next call
            // reads storage again. For example, a stored "1700" becomes 1700L and is cached.
            debugTimestamp = prefs!!.getString(PrefKey.DEBUG_TIMESTAMP.getKey(), null)?.toLong() ?: return null
        }
        return debugTimestamp
    }

    @Synchronized
    fun setDebugTimestamp(debugTimestamp: Long?) {
        val timestamp = debugTimestamp?.toString()
        val editor = prefs!!.edit()
        editor.putString(PrefKey.DEBUG_TIMESTAMP.getKey(), timestamp)
        editor.apply()
        this.debugTimestamp = debugTimestamp
    }

    @Synchronized
    fun setLastLameDuckWatermarkTimestamp(time: Long) {
        // Not cached. Each call to the getter reads storage.
        saveValue(PrefKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP, time.toString())
    }

    @Synchronized
    fun getLastLameDuckWatermarkTimestamp(): Long {
        // Returns -1 when the timestamp has never been set.
        val watermark = getValue(PrefKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP) ?: return -1
        return watermark.toLong()
    }

    // ----------------------------------------------------------------
    @Synchronized
    fun setLastKillSwitchPollerTimestamp(time: Long) {
        // Written under the KILL_SWITCH_POLLER job tag. Only this setter exists here.
        saveValue(PrefKey.LAST_KILL_SWITCH_POLLER_TIMESTAMP, time.toString())
    }

    @Synchronized
    fun getLastSdkMetricTimestamp(): Long {
        // While the field is -1, storage is read on each call. An absent key leaves the field at
        // -1.
        if (lastSdkMetricTimestamp == -1L) {
            val string = prefs!!.getString(PrefKey.LAST_SDK_METRIC_TIMESTAMP.getKey(), null)
            if (string != null) {
                // For example, a stored "5000" is cached as 5000L, and later calls skip the read.
                lastSdkMetricTimestamp = string.toLong()
            }
        }
        return lastSdkMetricTimestamp
    }

    @Synchronized
    fun setLastSdkMetricTimestamp(time: Long) {
        this.lastSdkMetricTimestamp = time
        val editor = prefs!!.edit()
        editor.putString(PrefKey.LAST_SDK_METRIC_TIMESTAMP.getKey(), time.toString())
        editor.apply()
    }

    @Synchronized
    fun getLastResetConnectionsTimestamp(): Long {
        if (lastResetConnectionsTimestamp == null) {
            val string = getValue(PrefKey.LAST_RESET_CONNECTIONS_TIMESTAMP)
            if (string != null) {
                lastResetConnectionsTimestamp = string.toLong()
            }
        }
        // Returns -1 when nothing is stored. The same pattern is used by the health and upload job
        // timestamps below.
        return lastResetConnectionsTimestamp ?: -1
    }

    @Synchronized
    fun setLastResetConnectionsTimestamp(time: Long) {
        this.lastResetConnectionsTimestamp = time
        saveValue(PrefKey.LAST_RESET_CONNECTIONS_TIMESTAMP, time.toString())
    }

    @Synchronized
    fun getLastSdkHealthTimestamp(): Long {
        if (lastSdkHealthTimestamp == null) {
            val string = getValue(PrefKey.LAST_SDK_HEALTH_TIMESTAMP)
            if (string != null) {
                lastSdkHealthTimestamp = string.toLong()
            }
        }
        return lastSdkHealthTimestamp ?: -1
    }

    @Synchronized
    fun setLastSdkHealthTimestamp(time: Long) {
        this.lastSdkHealthTimestamp = time
        saveValue(PrefKey.LAST_SDK_HEALTH_TIMESTAMP, time.toString())
    }

    @Synchronized
    fun getLastUploadJobTimestamp(): Long {
        if (lastUploadJobTimestamp == null) {
            val string = getValue(PrefKey.LAST_UPLOAD_JOB_TIMESTAMP)
            if (string != null) {
                lastUploadJobTimestamp = string.toLong()
            }
        }
        // Returns -1 until an upload job time has been saved under the UPLOAD job tag.
        return lastUploadJobTimestamp ?: -1
    }

    @Synchronized
    fun setLastUploadJobTimestamp(time: Long) {
        this.lastUploadJobTimestamp = time
        saveValue(PrefKey.LAST_UPLOAD_JOB_TIMESTAMP, time.toString())
    }

    // ----------------------------------------------------------------
    // tracking id
    @Synchronized
    fun setTrackingId(trackingId: String?) {
        this.trackingId = trackingId
        val editor = prefs!!.edit()
        // A null id removes the key. TRACKING_ID is also one of the migrated keys.
        editor.putString(PrefKey.TRACKING_ID.getKey(), trackingId)
        editor.apply()
    }

    @Synchronized
    fun getTrackingId(): String? {
        if (trackingId == null) {
            trackingId = prefs!!.getString(PrefKey.TRACKING_ID.getKey(), null)
        }
        return trackingId
    }

    // ----------------------------------------------------------------
    // partial trip exists
    @Synchronized
    fun isPartialTripExists(): Boolean {
        if (partialTripExists == null) {
            val string = getValue(PrefKey.PARTIAL_TRIP_EXISTS)
            if (string != null) {
                partialTripExists = java.lang.Boolean.parseBoolean(string)
            }
        }
        // A missing key is reported as false.
        return partialTripExists ?: false
    }

    @Synchronized
    fun setPartialTripExists(partialTripExists: Boolean) {
        this.partialTripExists = partialTripExists
        saveValue(PrefKey.PARTIAL_TRIP_EXISTS, partialTripExists.toString())
    }

    @Synchronized
    fun getSessionId(): String? {
        if (sessionId == null) {
            sessionId = prefs!!.getString(PrefKey.SESSION_ID.getKey(), null)
        }
        // The returned value comes from a fresh read of storage, not from the cache field filled
        // just above.
        return prefs!!.getString(PrefKey.SESSION_ID.getKey(), null)
    }

    @Synchronized
    fun setSessionId(sessionId: String?) {
        this.sessionId = sessionId
        val editor = prefs!!.edit()
        editor.putString(PrefKey.SESSION_ID.getKey(), sessionId)
        editor.apply()
    }

    // ----------------------------------------------------------------
    // sdk config

    @Synchronized
    fun getSdkConfig(): SdkConfig? {
        // Lazily parses the cached or stored binary bytes and returns null when neither exists. A
        // fresh parse also resets the logger level from the config.
        var config = sdkConfig
        if (config == null) {
            // When no bytes exist, the elvis return exits before caching, so the next call tries
            // again.
            config = SdkHelpers.parseSdkConfig(getBinarySdkConfig() ?: return null)
            this.sdkConfig = config
            this.logSdkConfig(config)
        }
        return config
    }

    /**
     * Applies the config's saveLevel to SdkLogger, or Info when the config or its level is null.
     */
    private fun logSdkConfig(sdkConfig: SdkConfig?) {
        if (sdkConfig != null) {
            val logLevel = SdkHelpers.getLogConfig(sdkConfig).saveLevel
            SdkLogger.setLevel(logLevel ?: LogLevelSetting.Info)
        } else {
            // without a config the logger falls back to the default log level
            SdkLogger.setLevel(LogLevelSetting.Info)
        }
    }

    @Synchronized
    fun setBinarySdkConfig(binarySdkConfig: ByteArray?) {
        // A null argument removes the stored key and clears both the bytes cache and the parsed
        // cache.
        if (binarySdkConfig == null) {
            saveValue(PrefKey.GALLEVO_BINARY_SDK_CONFIG, null)
            this.sdkConfig = null
            this.binarySdkConfig = null
        } else {
            // Stored as Base64 text using Base64.DEFAULT, which wraps long output with line
            // breaks. getBinarySdkConfig decodes it with the same flag.
            val base64Str: String = Base64.encodeToString(binarySdkConfig, Base64.DEFAULT)
            saveValue(PrefKey.GALLEVO_BINARY_SDK_CONFIG, base64Str)
            // The bytes are parsed at once, so sdkConfig and binarySdkConfig stay in step. The
            // caller's array is kept by reference.
            this.sdkConfig = SdkHelpers.parseSdkConfig(binarySdkConfig)
            this.binarySdkConfig = binarySdkConfig
        }

        // Runs after either branch, setting the logger level from the new config, or to Info when
        // the config is cleared.
        logSdkConfig(this.sdkConfig)
    }

    @Synchronized
    fun getBinarySdkConfig(): ByteArray? {
        var config = binarySdkConfig
        if (config == null) {
            val base64Str = getValue(PrefKey.GALLEVO_BINARY_SDK_CONFIG) ?: return null
            // The decoded bytes are cached. Later calls return the same array without decoding
            // again.
            config = Base64.decode(base64Str, Base64.DEFAULT)
            binarySdkConfig = config
        }
        return config
    }

    @Synchronized
    fun getConfigKey(): String? {
        // getSdkConfig()!! throws when no config is stored, so this may only be called after a
        // config has been saved. The result is the application id parsed from the config's sdkKey,
        // or null when that parse gives null.
        val key = SdkHelpers.parseSdkKey(getSdkConfig()!!.sdkKey)
        return key?.applicationId
    }

    // ----------------------------------------------------------------
    @Synchronized
    fun getLastActivity(): RecognizedActivity? {
        // Not cached. Each call reads three keys and builds a new object.
        val activity = getValue(PrefKey.LAST_ACTIVITY)
        val timeStamp = getValue(PrefKey.LAST_ACTIVITY_TIMESTAMP)
        val generatedAtTimestamp = getValue(PrefKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP)

        // All three keys must be present. If any one is missing, the result is null.
        if (activity != null && timeStamp != null && generatedAtTimestamp != null) {
            val lastActivity = RecognizedActivity()
            lastActivity.activity = activity
            lastActivity.generatedAtTimestamp = generatedAtTimestamp.toLong()
            lastActivity.timestamp = timeStamp.toLong()
            return lastActivity
        }

        return null
    }

    @Synchronized
    fun setLastActivity(lastActivityLoc: RecognizedActivity) {
        // Each of the three values is a separate apply. The getter returns null until all three
        // are present.
        saveValue(PrefKey.LAST_ACTIVITY, lastActivityLoc.activity)
        saveValue(PrefKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP, lastActivityLoc.generatedAtTimestamp.toString())
        saveValue(PrefKey.LAST_ACTIVITY_TIMESTAMP, lastActivityLoc.timestamp.toString())
    }

    @Synchronized
    fun getLastHmsActivity(): RecognizedActivity? {
        // Uses the same scheme as getLastActivity, under the separate HMS keys.
        val activity = getValue(PrefKey.LAST_HMS_ACTIVITY)
        val timeStamp = getValue(PrefKey.LAST_HMS_ACTIVITY_TIMESTAMP)
        val generatedAtTimestamp = getValue(PrefKey.LAST_HMS_ACTIVITY_GENERATED_AT_TIMESTAMP)

        if (activity != null && timeStamp != null && generatedAtTimestamp != null) {
            val lastHmsActivity = RecognizedActivity()
            lastHmsActivity.activity = activity
            lastHmsActivity.generatedAtTimestamp = generatedAtTimestamp.toLong()
            lastHmsActivity.timestamp = timeStamp.toLong()
            return lastHmsActivity
        }

        return null
    }

    @Synchronized
    fun setLastHmsActivity(lastHmsActivityLoc: RecognizedActivity) {
        saveValue(PrefKey.LAST_HMS_ACTIVITY, lastHmsActivityLoc.activity)
        saveValue(PrefKey.LAST_HMS_ACTIVITY_GENERATED_AT_TIMESTAMP, lastHmsActivityLoc.generatedAtTimestamp.toString())
        saveValue(PrefKey.LAST_HMS_ACTIVITY_TIMESTAMP, lastHmsActivityLoc.timestamp.toString())
    }

    // ----------------------------------------------------------------

    @get:Synchronized
    val lastCleanupJobTimestamp: Long
        get() {
            // An uncached read that returns -1 when the cleanup job time has never been set.
            val string = getValue(PrefKey.LAST_CLEANUP_JOB_TIMESTAMP)
            return if (string != null) {
                string.toLong()
            } else -1
        }

    @Synchronized
    fun setLastCleanupJobTimestamp(time: Long) {
        saveValue(PrefKey.LAST_CLEANUP_JOB_TIMESTAMP, time.toString())
    }

    /**
     * Stores the configuration of a successful setup authentication, then records the result.
     */
    @Synchronized
    fun setAuthenticateResponse(authenticateResponse: AuthenticateResponse) {
        // The config is stored before the result is checked. It is therefore kept even when the
        // response is not from the network or its status is not OK.
        setBinarySdkConfig(authenticateResponse.sdkConfig)
        onAuthenticationResult(authenticateResponse)
    }

    @Synchronized
    fun onAuthenticationResult(authenticateResponse: AuthenticateResponse) {

        // ignore results that did not come from a network response
        if (!authenticateResponse.networkResponse) {
            return
        }

        // Only status OK changes state, in this order: the logger level, config version 3, a
        // success timestamp from SdkClock, and the failure timestamp reset to -1. Every other
        // status returns without changes.
        when (authenticateResponse.authStatus) {
            AuthStatusCode.OK -> {
                // Parses the response bytes again just to set the log level, separately from the
                // parse inside setBinarySdkConfig.
                logSdkConfig(SdkHelpers.parseSdkConfig(authenticateResponse.sdkConfig))
                // Version 3 is the value getGallevoConfiguration requires before it reads the
                // stored configuration.
                setConfigVersion(3)
                setLastAuthenticationSuccessTimestamp(SdkClock.getCurrentTime())
                setFirstAuthenticationFailureTimestamp(-1)
                return
            }
            else -> return
        }
    }

    @Synchronized
    fun isSettingsErrors(): Boolean {
        if (settingsErrors == null) {
            val string = getValue(PrefKey.SETTINGS_ERRORS)
            if (string != null) {
                // parseBoolean gives true only for "true", ignoring case. Any other text gives
                // false.
                settingsErrors = java.lang.Boolean.parseBoolean(string)
            }
        }
        // A missing key is reported as false. The same applies to the other boolean getters below.
        return settingsErrors ?: false
    }

    @Synchronized
    fun isLocationPermissionGranted(): Boolean {
        if (locationPermissionGranted == null) {
            val string = getValue(PrefKey.LOCATION_PERMISSION_STATE)
            if (string != null) {
                locationPermissionGranted = java.lang.Boolean.parseBoolean(string)
            }
        }
        return locationPermissionGranted ?: false
    }

    @Synchronized
    fun setPowerSaverMode(status: Boolean) {
        this.powerSaverMode = status
        // Stored as "true" or "false" text.
        saveValue(PrefKey.LAST_POWER_SAVER_MODE_STATUS, status.toString())
    }

    @Synchronized
    fun isPowerSaverMode(): Boolean {
        if (powerSaverMode == null) {
            val string = getValue(PrefKey.LAST_POWER_SAVER_MODE_STATUS)
            if (string != null) {
                powerSaverMode = java.lang.Boolean.parseBoolean(string)
            }
        }
        return powerSaverMode ?: false
    }

    @Synchronized
    fun setSettingsErrors(settingsErrors: Boolean) {
        // Storage is written before the cache here, the reverse of most setters. Both steps happen
        // while the lock is held.
        saveValue(PrefKey.SETTINGS_ERRORS, settingsErrors.toString())
        this.settingsErrors = java.lang.Boolean.valueOf(settingsErrors)
    }

    @Synchronized
    fun setSdkSetupExternally(setup: Boolean) {
        this.sdkSetupExternally = setup
        saveValue(PrefKey.IS_SDK_SETUP_EXTERNALLY, setup.toString())
    }

    @Synchronized
    fun isSdkSetupExternally(): Boolean {
        if (sdkSetupExternally == null) {
            val string = getValue(PrefKey.IS_SDK_SETUP_EXTERNALLY)
            if (string != null) {
                // Cached after the first read. setSdkSetupExternally replaces the cached value.
                sdkSetupExternally = java.lang.Boolean.parseBoolean(string)
            }
        }
        return sdkSetupExternally ?: false
    }

    @Synchronized
    fun setSdkSetupInternally(setup: Boolean) {
        this.sdkSetupInternally = setup
        saveValue(PrefKey.IS_SDK_SETUP_INTERNALLY, setup.toString())
    }

    @Synchronized
    fun isSdkSetupInternally(): Boolean {
        if (sdkSetupInternally == null) {
            val string = getValue(PrefKey.IS_SDK_SETUP_INTERNALLY)
            if (string != null) {
                sdkSetupInternally = java.lang.Boolean.parseBoolean(string)
            }
        }
        return sdkSetupInternally ?: false
    }

    @Synchronized
    fun setLocationPermissionGranted(isGranted: Boolean) {
        this.locationPermissionGranted = isGranted
        // The cache is updated first, so this process sees the new value at once.
        saveValue(PrefKey.LOCATION_PERMISSION_STATE, isGranted.toString())
    }

    @Synchronized
    fun isSettingsWarnings(): Boolean {
        if (settingsWarnings == null) {
            val string = getValue(PrefKey.SETTINGS_WARNINGS)
            if (string != null) {
                settingsWarnings = java.lang.Boolean.parseBoolean(string)
            }
        }
        return settingsWarnings ?: false
    }

    @Synchronized
    fun setSettingsWarnings(settingsWarnings: Boolean) {
        saveValue(PrefKey.SETTINGS_WARNINGS, settingsWarnings.toString())
        this.settingsWarnings = java.lang.Boolean.valueOf(settingsWarnings)
    }

    @Synchronized
    fun setPublicKeyForEncryption(publicKeyForEncryption: String?) {
        // A null key removes the entry. The getter is uncached and reads storage on every call.
        saveValue(PrefKey.PUBLIC_KEY_FOR_ENCRYPTION, publicKeyForEncryption)
    }

    @Synchronized
    fun getPublicKeyForEncryption(): String? {
        return getValue(PrefKey.PUBLIC_KEY_FOR_ENCRYPTION)
    }

    @Synchronized
    fun getInsurancePeriod(): TripPeriod? {
        if (insurancePeriod == null) {
            getValue(PrefKey.INSURANCE_PERIOD)?.let {
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // TripPeriod constant.
                insurancePeriod = TripPeriod.valueOf(it)
            }
        }

        return insurancePeriod
    }

    @Synchronized
    fun setInsurancePeriod(insurancePeriod: TripPeriod?) {
        this.insurancePeriod = insurancePeriod
        // Stored under the enum name. A null period removes the key.
        saveValue(PrefKey.INSURANCE_PERIOD, insurancePeriod?.name)
    }

    @Synchronized
    fun setNotificationProviderClass(provider: Class<out GallevoNotificationProvider>?) {
        notificationProviderClass = provider
        saveValue(PrefKey.NOTIFICATION_PROVIDER_CLASS, provider?.name)
        // The cached permission answer depends on this class, so it is reset here.
        notificationProviderAllowed = null
    }

    @Synchronized
    fun getNotificationProviderClass(): Class<out GallevoNotificationProvider>? {
        // The stored class name is loaded with this class's loader. A missing class, or a class
        // that is not a GallevoNotificationProvider, leaves the result null, and loading is tried
        // again on the next call.
        if (notificationProviderClass == null) {
            prefs!!.getString(PrefKey.NOTIFICATION_PROVIDER_CLASS.getKey(), null)?.let { providerClass ->
                try {
                    val req = GallevoNotificationProvider::class.java
                    // javaClass here is this object's own class, so its class loader resolves the
                    // stored name.
                    val provider = javaClass.classLoader.loadClass(providerClass)
                    if (req.isAssignableFrom(provider)) {
                        @Suppress("UNCHECKED_CAST")
                        notificationProviderClass = provider as Class<out GallevoNotificationProvider>
                    }
                } catch (ignored: ClassNotFoundException) {
                }
            }
        }
        return notificationProviderClass
    }

    @Synchronized
    fun isNotificationProviderAllowed(context: Context): Boolean {
        if (notificationProviderAllowed == null) {
            // Allowed when the manifest enables foreground use or a provider class loads. The
            // answer stays cached until setNotificationProviderClass runs.
            notificationProviderAllowed = ManifestMetadata.isForegroundEnabled(context) || getNotificationProviderClass() != null
        }
        // Compared with true because the field is nullable.
        return notificationProviderAllowed == true
    }

    @Synchronized
    fun setAppIntentService(appIntentService: Class<out GallevoBroadcastReceiver>?) {
        this.appIntentService = appIntentService
        saveValue(PrefKey.APP_INTENT_SERVICE, appIntentService?.name)
        // Clears the cached hasDefaultIntentService answer, since that answer depends on this
        // class.
        this.defaultIntentServiceCache = null
    }

    @Synchronized
    fun getAppIntentService(): Class<out GallevoBroadcastReceiver>? {
        if (appIntentService == null) {
            prefs!!.getString(PrefKey.APP_INTENT_SERVICE.getKey(), null)?.let { providerClass ->
                try {
                    val req = GallevoBroadcastReceiver::class.java
                    val provider = javaClass.classLoader.loadClass(providerClass)
                    // A class that loads but is not a GallevoBroadcastReceiver leaves the result
                    // null without logging. Only ClassNotFoundException is logged.
                    if (req.isAssignableFrom(provider)) {
                        @Suppress("UNCHECKED_CAST")
                        appIntentService = provider as Class<out GallevoBroadcastReceiver>
                    }
                } catch (e: ClassNotFoundException) {
                    SdkLogger.error(
                        "GallevoSharedPreferences",
                        "getAppIntentService",
                        "Failed to load application's GallevoBroadcastReceiver"
                    )
                }
            }
        }
        return appIntentService
    }

    @Synchronized
    fun hasDefaultIntentService(): Boolean {
        if (defaultIntentServiceCache == null) {
            // True when a receiver class loads, or when none is stored. False only when a name is
            // stored but cannot be loaded as a GallevoBroadcastReceiver.
            defaultIntentServiceCache = if (getAppIntentService() == null) {
                // For example, nothing stored gives true, while a stored name whose class cannot
                // be loaded gives false.
                val name = prefs!!.getString(PrefKey.APP_INTENT_SERVICE.getKey(), null)
                name == null
            } else {
                true
            }
        }
        return defaultIntentServiceCache == true
    }

    @Synchronized
    fun getDriveDetectionMode(): GallevoDriveDetectionMode? {
        // Null when no configuration can be read.
        val driveDetectionMode: GallevoDriveDetectionMode? = getGallevoConfiguration()?.gallevoDriveDetectionMode
        // INSURANCE maps to AUTO_ON during Period1 and to AUTO_OFF otherwise, including when no
        // period is stored. Other modes pass through unchanged.
        if (driveDetectionMode == GallevoDriveDetectionMode.INSURANCE) {
            return if (TripPeriod.Period1 === getInsurancePeriod()) {
                GallevoDriveDetectionMode.AUTO_ON
            } else {
                GallevoDriveDetectionMode.AUTO_OFF
            }
        }
        return driveDetectionMode
    }

    @Synchronized
    fun setFeedbackTimestamp(time: Long?) {
        val timestamp = time?.toString()
        val editor = prefs!!.edit()
        // A null time removes the key.
        editor.putString(PrefKey.FEEDBACK_TIMESTAMP.getKey(), timestamp)
        editor.apply()
        this.feedbackTimestamp = time
    }

    @Synchronized
    fun getFeedbackTimestamp(): Long? {
        if (feedbackTimestamp == null) {
            // When the key is absent, the early return leaves the cache null, so the next call
            // reads storage again.
            feedbackTimestamp = prefs!!.getString(PrefKey.FEEDBACK_TIMESTAMP.getKey(), null)?.toLong() ?: return null
        }
        return feedbackTimestamp
    }

    @Synchronized
    fun getConnectedVehicleId(): String? {
        if (connectedVehicleId == null) {
            // An absent id stays null, so storage is read again on the next call.
            connectedVehicleId = getValue(PrefKey.CONNECTED_VEHICLE_ID)
        }
        return connectedVehicleId
    }

    @Synchronized
    fun setConnectedVehicleId(vehicleId: String?) {
        connectedVehicleId = vehicleId
        saveValue(PrefKey.CONNECTED_VEHICLE_ID, vehicleId)
    }

    @Synchronized
    fun getVehicleInfoList(): List<GallevoVehicleInfo> {
        // Builds a new list on every call.
        val vehicleInfoList = ArrayList<GallevoVehicleInfo>()
        val vehicleInfoListStr = getValue(PrefKey.VEHICLE_INFO_LIST)
        vehicleInfoListStr?.let {
            // If the stored text is not a JSON array, the result is empty. If a later element is
            // not an object, the entries read before it are kept.
            try {
                val vehicleInfoJSONArray = JSONArray(vehicleInfoListStr)
                for (i in 0 until vehicleInfoJSONArray.length()) {
                    val vehicleInfoJSON = vehicleInfoJSONArray.getJSONObject(i)
                    // An entry missing vehicleId or bluetoothAddress is logged and skipped, and
                    // the loop goes on to the next entry.
                    val vehicleInfo: GallevoVehicleInfo? = try {
                        GallevoVehicleInfo(
                            vehicleInfoJSON.getString("vehicleId"),
                            vehicleInfoJSON.getString("bluetoothAddress")
                        )
                    } catch (e: JSONException) {
                        SdkLogger.debugWithThrowable(
                            "VehicleTaggingUtil",
                            "vehicleInfoFromJson",
                            e,
                            "Unable to get GallevoVehicleInfo from Json"
                        )
                        null
                    }
                    if (vehicleInfo != null) {
                        vehicleInfoList.add(vehicleInfo)
                    }
                }
            } catch (e: JSONException) {
                SdkLogger.debugWithThrowable(
                    "GallevoSharedPreferences",
                    "getVehicleInfoList",
                    e,
                    "Unable to get list of vehicleInfo"
                )
            }
        }
        return vehicleInfoList
    }

    @Synchronized
    fun setVehicleInfoList(vehicleInfoList: List<GallevoVehicleInfo>) {
        // Each vehicle becomes an object with vehicleId and bluetoothAddress, the same field names
        // getVehicleInfoList reads.
        val vehicleInfoListJson = JSONArray()
        for (vehicleInfo in vehicleInfoList) {
            val vehicleInfoJson = JSONObject()
            try {
                vehicleInfoJson.put("vehicleId", vehicleInfo.vehicleId)
                vehicleInfoJson.put("bluetoothAddress", vehicleInfo.bluetoothAddress)
            } catch (e: JSONException) {
                SdkLogger.debugWithThrowable(
                    "VehicleTaggingUtil",
                    "vehicleInfoToJson",
                    e,
                    "Unable to convert GallevoVehicleInfo to Json"
                )
            }
            // An object is added even when its put failed. The reader then skips it if a field is
            // missing.
            vehicleInfoListJson.put(vehicleInfoJson)
        }
        // An empty list is stored as "[]" rather than removing the key. Not cached.
        saveValue(PrefKey.VEHICLE_INFO_LIST, vehicleInfoListJson.toString())
    }

    /**
     * @return the stored internal driver attributes, or "{}" if none are stored
     */
    @Synchronized
    fun getInternalDriverAttributes(): String {
        if (internalDriverAttributes == null) {
            internalDriverAttributes = getValue(PrefKey.INTERNAL_DRIVER_ATTRIBUTES)
        }
        // The "{}" default is not cached, so storage is read again while nothing is stored.
        return internalDriverAttributes ?: "{}"
    }

    /**
     * Sets the internal driver attributes.
     *
     * @param internalDriverAttributes value to store in prefs
     */
    @Synchronized
    fun setInternalDriverAttributes(internalDriverAttributes: String?) {
        this.internalDriverAttributes = internalDriverAttributes
        saveValue(PrefKey.INTERNAL_DRIVER_ATTRIBUTES, internalDriverAttributes)
    }

    @Synchronized
    fun getCurrentVehicleType(): VehicleType? {
        if (currentVehicleType == null) {
            currentVehicleType = getValue(PrefKey.CURRENT_VEHICLE_TYPE)
        }
        // valueOf throws IllegalArgumentException for a stored name that matches no VehicleType
        // constant.
        return currentVehicleType?.let { VehicleType.valueOf(it) }
    }

    @Synchronized
    fun setCurrentVehicleType(vehicleType: VehicleType?) {
        // The enum name, not the enum, is what gets cached and stored.
        currentVehicleType = vehicleType?.name
        saveValue(PrefKey.CURRENT_VEHICLE_TYPE, currentVehicleType)
    }

    /**
     * Get the stored active bluetooth devices
     *
     * @return the active bluetooth devices, or an empty object if none are stored
     */
    @Synchronized
    @Throws(JSONException::class)
    fun getActiveBluetoothDevices(): JSONObject {
        if (activeBluetoothDevices == null) {
            activeBluetoothDevices = getValue(PrefKey.ACTIVE_BLUETOOTH_DEVICES)
        }
        // Each call parses the cached text into a new JSONObject. Changing the result does not
        // affect storage until it is passed to setActiveBluetoothDevices, and malformed text
        // throws JSONException.
        return activeBluetoothDevices?.let { JSONObject(it) } ?: JSONObject()
    }

    @Synchronized
    fun setActiveBluetoothDevices(activeDevices: JSONObject) {
        // The JSON text is cached and stored, so later edits to the caller's object are not
        // reflected.
        activeBluetoothDevices = activeDevices.toString()
        saveValue(PrefKey.ACTIVE_BLUETOOTH_DEVICES, activeBluetoothDevices)
    }

    /**
     * Get generated bluetooth ids
     *
     * @return generated bluetooth ids
     */
    @Synchronized
    @Throws(JSONException::class)
    fun getGeneratedBluetoothDeviceIds(): JSONObject {
        if (generatedBluetoothDeviceIds == null) {
            generatedBluetoothDeviceIds = getValue(PrefKey.GENERATED_BLUETOOTH_DEVICE_IDS)
        }
        // Returns an empty JSONObject when nothing is stored.
        return generatedBluetoothDeviceIds?.let { JSONObject(it) } ?: JSONObject()
    }

    /**
     * Remove generated bluetooth ids for non active devices
     */
    @Synchronized
    fun clearGeneratedBluetoothDeviceIds() {
        // Keeps only the entries whose value is a key in the active devices object. For example,
        // ids {a:"X", b:"Y"} with active devices holding only key "X" leave {a:"X"}.
        try {
            val ids = getGeneratedBluetoothDeviceIds()
            if (ids.length() == 0) {
                // When nothing is stored or the ids are empty, the method returns without a write.
                return
            }
            val activeDevices = getActiveBluetoothDevices()
            val updatedIds = JSONObject()
            val iter = ids.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                // If active device, add to new ids
                if (activeDevices.has(ids.getString(key))) {
                    // The original key is kept together with its value.
                    updatedIds.put(key, ids.getString(key))
                }
            }
            // The method already holds this object's lock, so this block re-enters the same
            // monitor.
            synchronized(this) {
                generatedBluetoothDeviceIds = updatedIds.toString()
                saveValue(PrefKey.GENERATED_BLUETOOTH_DEVICE_IDS, generatedBluetoothDeviceIds)
            }
        } catch (e: JSONException) {
            SdkLogger.debugWithThrowable(
                "GallevoSharedPreferences",
                "clearGeneratedBluetoothDeviceIds",
                e,
                "Unable to clear device ids for non active bluetooth devices"
            )
        }
    }

    /**
     * Set generated bluetooth ids.
     *
     * @param generatedBluetoothIds ids generated for bluetooth devices
     */
    @Synchronized
    fun setGeneratedBluetoothDeviceIds(generatedBluetoothIds: JSONObject) {
        generatedBluetoothDeviceIds = generatedBluetoothIds.toString()
        // The text form is cached and stored. getGeneratedBluetoothDeviceIds parses it again on
        // each call.
        saveValue(PrefKey.GENERATED_BLUETOOTH_DEVICE_IDS, generatedBluetoothDeviceIds)
    }

    /**
     * Fetches the last hms Geofence addition timestamp from shared prefs
     *
     * @return the last hms geofence addition timestamp, or -1 if none is stored
     */
    fun getLastHmsGeofenceAdditionTimestamp(): Long {
        if (lastHmsGeofenceAdditionTimestamp == null) {
            // A stored value that is not a number makes toLong throw NumberFormatException.
            getValue(PrefKey.LAST_HMS_GEOFENCE_ADDITION_TIMESTAMP)?.let {
                lastHmsGeofenceAdditionTimestamp = it.toLong()
            }
        }
        // -1 means nothing is stored. Like the other geofence accessors, this pair is not
        // @Synchronized.
        return lastHmsGeofenceAdditionTimestamp ?: -1
    }

    /**
     * Updates the last hms Geofence addition timestamp to shared prefs.
     *
     * @param time timestamp of the last hms Geofence addition
     */
    fun setLastHmsGeofenceAdditionTimestamp(time: Long?) {
        lastHmsGeofenceAdditionTimestamp = time
        // A null time removes the key and caches null, so the getter reports -1.
        saveValue(PrefKey.LAST_HMS_GEOFENCE_ADDITION_TIMESTAMP, time?.toString())
    }

    /**
     * Updates the last saved driver key
     *
     * @param key driver key
     */
    @Synchronized
    fun setLastSavedDriverKey(key: String?) {
        // LAST_SAVED_DRIVER_KEY is one of the migrated keys, so getInstance carries over a value
        // from the default preferences.
        lastSavedDriverKey = key

        val editor = prefs!!.edit()
        editor.putString(PrefKey.LAST_SAVED_DRIVER_KEY.getKey(), key)
        editor.apply()
    }

    /**
     * Fetches the last saved driver key from shared prefs
     *
     * @return driver key, if present. Otherwise null
     */
    @Synchronized
    fun getLastSavedDriverKey(): String? {
        if (lastSavedDriverKey == null) {
            // An absent key leaves the field null, so storage is read again on the next call.
            lastSavedDriverKey = prefs!!.getString(PrefKey.LAST_SAVED_DRIVER_KEY.getKey(), null)
        }
        return lastSavedDriverKey
    }

    // ----------------------------------------------------------------
    // Raw preference access
    // ----------------------------------------------------------------
    internal fun saveValue(key: PrefKey, value: String?) {
        // Every write through here uses apply. The in-memory map changes at once and the disk
        // write happens later. A null value removes the key, and the call throws if getInstance
        // has not run.
        val editor = prefs!!.edit()
        editor.putString(key.getKey(), value)
        editor.apply()
    }

    internal fun getValue(key: PrefKey): String? {
        // Returns null for an absent key. A key holding a non-string value makes getString throw
        // ClassCastException.
        return prefs!!.getString(key.getKey(), null)
    }
}
