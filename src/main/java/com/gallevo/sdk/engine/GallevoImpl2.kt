/*
 * Implements the static public API of the SDK on top of an abstract engine whose concrete subclass
 * is created lazily and cached in `instance`. Most entry points read setup state from
 * GallevoSharedPreferences. They then either answer synchronously or wrap their work in an
 * OperationTask, which postOperation runs through TaskRunner; the result is posted to a handler
 * for the app's callback. Setup runs in a fixed order: a services check, a configuration check, a
 * region-switch check, then either a re-configuration of an existing setup or backend
 * authentication with driver-id hashing, and finally storing the configuration, creating the
 * instance and raising the setup flags. The instance exists only while the internal setup flag is
 * stored. isSetup also needs the external flag and an existing SetupReceiver PendingIntent.
 * Sessions, insurance periods, feedback, vehicle association and wipe-out all share the same
 * preferences and instance.
 */
package com.gallevo.sdk.engine

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Base64
import com.google.android.gms.common.GoogleApiAvailability
import com.gallevo.sdk.ActiveDriveInfo
import com.gallevo.sdk.Gallevo
import com.gallevo.sdk.GallevoBroadcastReceiver
import com.gallevo.sdk.GallevoConfiguration
import com.gallevo.sdk.GallevoDriveDetectionMode
import com.gallevo.sdk.GallevoDriverAttributes
import com.gallevo.sdk.GallevoErrorCode
import com.gallevo.sdk.GallevoEventType
import com.gallevo.sdk.GallevoMockAccidentConfiguration
import com.gallevo.sdk.GallevoNotificationProvider
import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.GallevoRegion
import com.gallevo.sdk.GallevoSettingError
import com.gallevo.sdk.GallevoSettingWarning
import com.gallevo.sdk.GallevoSettings
import com.gallevo.sdk.GallevoSettingsCallback
import com.gallevo.sdk.GallevoState
import com.gallevo.sdk.GallevoStateCallback
import com.gallevo.sdk.GallevoVehicleInfo
import com.gallevo.sdk.GallevoVehicleTaggingOperationResult
import com.gallevo.sdk.GallevoVehicleType
import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.data.DeviceInfo
import com.gallevo.sdk.data.InsurancePeriodEvent
import com.gallevo.sdk.data.SdkHealth
import com.gallevo.sdk.data.feedback.EventFeedback
import com.gallevo.sdk.data.feedback.TripFeedback
import com.gallevo.sdk.feedback.GallevoFeedback
import com.gallevo.sdk.manager.DriveInfoHolder
import com.gallevo.sdk.manager.GeofenceHandler
import com.gallevo.sdk.manager.PartialTripFixer
import com.gallevo.sdk.manager.Scheduler
import com.gallevo.sdk.manager.SettingsPolicy
import com.gallevo.sdk.manager.DriveDetectionStateMonitor
import com.gallevo.sdk.manager.TripEventLogger
import com.gallevo.sdk.manager.TripLifecycle
import com.gallevo.sdk.manager.TripManager
import com.gallevo.sdk.manager.GallevoSettingsManager
import com.gallevo.sdk.manager.dataprovider.HmsDataService
import com.gallevo.sdk.receiver.DriveEventDispatcher
import com.gallevo.sdk.receiver.SetupReceiver
import com.gallevo.sdk.services.SdkHealthTask
import com.gallevo.sdk.services.ServiceController
import com.gallevo.sdk.services.TripService
import com.gallevo.sdk.utilities.AuthStatusCode
import com.gallevo.sdk.utilities.AuthenticateResponse
import com.gallevo.sdk.utilities.DeviceManufacturerUtil
import com.gallevo.sdk.utilities.HttpHelper
import com.gallevo.sdk.utilities.LogLevel2
import com.gallevo.sdk.utilities.ManifestMetadata
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.PublicApiUtility
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Base of the SDK implementations. The companion object holds the entry points of the public API.
 */
abstract class GallevoImpl2 {

    /**
     * Holds the [GallevoOperationResult] of a setup call.
     */
    internal class SetupResult(
        var result: GallevoOperationResult,
    )

    abstract fun getManager(): DriveInfoHolder?

    abstract fun getHmsGeofenceManager(): GeofenceHandler

    abstract fun getSettingsManager(): DriveDetectionStateMonitor

    abstract fun getContext(): Context?

    abstract fun getTripManager(): TripEventLogger

    abstract fun getLocationManager(): TripLifecycle

    abstract fun getGeofenceManager(): GeofenceHandler

    abstract fun getTripIds(driverId: String): List<String>

    /**
     * Store that startPeriod writes an InsurancePeriodEvent start record to and then enables, and
     * that teardownWithHealthPoint saves an SdkHealth snapshot into before tearing down.
     */
    abstract fun getDataSink(): DataStore

    /**
     * May return null; associateVehicle and dissociateVehicle then skip the tagger update, while
     * the vehicle list already written to preferences stays changed.
     */
    abstract fun getVehicleManager(): TripManager?

    abstract fun getHmsActivityDetector(): SettingsPolicy

    abstract fun getActivityDetector(): SettingsPolicy?

    abstract fun getPreferences(): GallevoSharedPreferences

    /**
     * The value returned here is what sendDebugReport passes to UploadScheduler.schedule on the
     * worker thread.
     */
    abstract fun getDriveSessionManager(): Scheduler

    /**
     * Called on the worker thread after associateVehicle or dissociateVehicle has written the
     * updated list to preferences; it receives the whole new list, not just the changed entry.
     */
    abstract fun setAssociatedVehicles(vehicles: List<GallevoVehicleInfo>)

    abstract fun onStart()

    abstract fun initialize()

    abstract fun isRunning(): Boolean

    abstract fun isDriving(): Boolean

    /**
     * The object returned here runs maybeExecuteCompleteSettingsCheck for getGallevoSettings,
     * which hands it the main-thread wrapper around the app's callback.
     */
    abstract fun getInsurancePeriod(): GallevoSettingsManager

    /**
     * A fresh setup calls this right after initializeSdk. A repeated setup with the same
     * configuration calls it only when the drive-detection mode update succeeded or was not
     * needed.
     */
    abstract fun onSetupComplete()

    abstract fun onStop()

    abstract fun shutdown()

    /**
     * performSetup calls this with flags value 5, only when ServiceController.isEnabled returns
     * true for the context.
     */
    abstract fun startService(context: Context, flags: Int)

    abstract fun startTracking()

    abstract fun pauseTracking()

    abstract fun resumeTracking()

    /**
     * The repeated-setup path calls this when the new driver attributes differ from the stored
     * ones; when they are equal it calls refreshSettings instead.
     */
    abstract fun setDriverAttributes(driverAttributes: GallevoDriverAttributes)

    abstract fun setListener(listener: DriveInfoHolder)

    /**
     * A non-null value is what getGallevoState reports as a drive in progress, and what
     * getActiveDriveInfo hands back to the app.
     */
    abstract fun getCurrentDrive(): ActiveDriveInfo?

    protected open fun refreshSettings() {}

    /**
     * Takes a metric type number with optional detection state, message and transition; none of
     * these are produced by the companion code of this class.
     */
    abstract fun recordMetric(
        metricType: Int,
        detectionState: DetectionState?,
        detectionMessage: String?,
        transitionType: ActivityTransition?,
    )

    /**
     * Reached only through triggerMockAccident, after the instance has been obtained and a public
     * API metric sent.
     */
    protected abstract fun triggerMockAccidentInternal(
        context: Context,
        accidentConfiguration: GallevoMockAccidentConfiguration,
    ): GallevoOperationResult

    /**
     * Sets the current [GallevoRegion] for the SDK
     * @param region New Gallevo region to set for the SDK
     */
    protected abstract fun setRegion(
        context: Context,
        region: GallevoRegion,
        isCallToSetup: Boolean,
    ): Boolean

    /**
     * Called from four places: the repeated-setup path when the mode changed, stopInsurancePeriod
     * with AUTO_OFF, startPeriod with AUTO_ON, and setGallevoDriveDetectionMode with the app's
     * mode.
     */
    abstract fun setDriveDetectionMode(
        context: Context,
        mode: GallevoDriveDetectionMode,
    ): GallevoOperationResult

    /**
     * The companion calls this only when mock drive is enabled in the manifest. It passes the
     * truncated session id from startSession, or null from stopSession.
     */
    protected abstract fun startSessionInternal(sessionId: String?)

    /**
     * In mock mode appId arrives as null and androidId as an empty string, because authentication
     * is skipped and no SDK key info is parsed.
     */
    protected abstract fun initializeSdk(
        appId: String?,
        configuration: GallevoConfiguration,
        androidId: String,
        deviceInfo: DeviceInfo,
        driverAttributes: String,
    )

    /**
     * The second argument is a tracking id from startDriveWithInsurance, or a package name from
     * startDrive; null package names are replaced before this call.
     */
    protected abstract fun startDriveInternal(context: Context, trackingId: String?): GallevoOperationResult

    protected abstract fun addTripFeedbackInternal(tripFeedback: TripFeedback): GallevoOperationResult

    protected abstract fun addEventFeedbackInternal(eventFeedback: EventFeedback): GallevoOperationResult

    /**
     * Reached on a failed setup, on a repeated setup with a different configuration, and from both
     * public teardown entry points, which pass the application context.
     */
    abstract fun tearDown(context: Context): GallevoOperationResult

    /**
     * stopManualDrive2 calls this directly. stopInsurancePeriod calls it only while a drive is in
     * progress and a tracking id is stored.
     */
    protected abstract fun stopDrive(context: Context): GallevoOperationResult

    /**
     * Called last in stopInsurancePeriod, after the mode has been set to AUTO_OFF and any tracked
     * drive has been stopped.
     */
    protected abstract fun stopPeriod(): GallevoOperationResult

    /**
     * Holds the shared instance, the lock objects and every public entry point. Calls that return
     * a value check setup synchronously on the caller's thread; calls that take a callback do
     * their work in an OperationTask on the worker thread.
     */
    companion object {
        /**
         * The cached engine. Only getInstance creates or clears it; getCurrentInstance,
         * getActiveDriveInfo and getGallevoState read it as it is, so they can see null in a
         * set-up process where getInstance has not yet run.
         */
        @JvmField
        var instance: GallevoImpl2? = null

        // Lock objects shared with other parts of the SDK.

        @JvmField
        val setupLock = Any()

        /**
         * Only the identity of these monitor objects matters; the companion code itself does not
         * synchronize on them.
         */
        @JvmField
        val teardownLock = Any()

        @JvmField
        val wipeLock = Any()

        @JvmField
        val sessionLock = Any()

        // The activity client notifies this lock once it connects or fails, which ends the wait on
        // wipeLock while activity updates start, so both names hold the one lock.
        @JvmField
        val connectionLock = wipeLock

        /**
         * Log tag used by the two teardown instrumentation helpers; the other log calls pass their
         * tag strings inline.
         */
        private const val GALLEVO_IMPL: String = "GallevoImpl"

        /**
         * Checks the driver id, the sdk key and the region of the given configuration.
         *
         * @param configuration the gallevo configuration to be used to setup the sdk
         * @return result of operation. If result is successful then it means that
         * given driver Id and sdk key are valid and acceptable.
         * + Possible error codes are
         * * INVALID_DRIVER_ID
         * * INVALID_SDK_KEY
         * * REGION_UNSUPPORTED
         */
        private fun verifyConfiguration(
            configuration: GallevoConfiguration,
        ): GallevoOperationResult {
            val driverId = configuration.driverId
            // Null and empty ids fail here, before the character check, so each failure reports
            // its own message under the same INVALID_DRIVER_ID code.
            if (driverId == null || "" == driverId) {
                return GallevoOperationResult.createError(
                    GallevoErrorCode.INVALID_DRIVER_ID,
                    "Invalid value supplied for driver id. It should be a non null, non empty string which " +
                        "uniquely identifies this driver for this application",
                )
            }

            // PublicApiUtility.isSafeString decides which characters are allowed; the same check
            // guards session ids, tracking ids and vehicle ids elsewhere in this class.
            if (!PublicApiUtility.isSafeString(
                    configuration.driverId,
                )
            ) {
                return GallevoOperationResult.createError(
                    GallevoErrorCode.INVALID_DRIVER_ID,
                    "Not a valid driver Id, cannot continue. Please look at " +
                        "Gallevo.isValidInputParameter(String) for list of disallowed characters " +
                        "in driverId",
                )
            }

            // The bound is inclusive: an id of 64 characters passes and one of 65 fails. Session
            // and tracking ids are cut to 64 instead of being rejected.
            if (configuration.driverId.length > 64) {
                return GallevoOperationResult.createError(
                    GallevoErrorCode.INVALID_DRIVER_ID,
                    "driverId cannot be longer than 64 characters.",
                )
            }

            // Only the presence of the key is checked here. Whether the backend accepts it is
            // decided later by the authentication response.
            val sdkKey = configuration.sdkKey
            if (sdkKey == null || "" == sdkKey) {
                return GallevoOperationResult.createError(
                    GallevoErrorCode.INVALID_SDK_KEY,
                    "Not a valid sdk key, cannot continue. " +
                        "To get your key, please sign up at https://developers.sdk-vendor.example" +
                        "..  If you have already signed up, ensure that you are using the SDK key from" +
                        " your account and not the Analytics API key for SDK setup.",
                )
            }

            // A null region fails locally. A region the backend does not accept fails later with
            // the same REGION_UNSUPPORTED code from the authentication status.
            if (null == configuration.region) {
                return GallevoOperationResult.createError(
                    GallevoErrorCode.REGION_UNSUPPORTED,
                    "Not a supported region. Please contact support@sdk-vendor.example" + ".",
                )
            }

            // All checks passed. Validation is a success.
            return GallevoOperationResult.createSuccess()
        }

        /**
         * Returns the SDK instance if the SDK is set up internally, creating it when needed.
         */
        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): GallevoImpl2? {
            // Preferences are read on every call, so the result always follows the stored
            // internal-setup flag rather than any earlier state of this process.
            val prefs: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
            // The internal flag is the only gate. setupInBackgroundThread stores it just before
            // calling this method to create the engine, so earlier calls get null. Once the flag
            // is cleared, the next call drops the cached engine.
            if (prefs.isSdkSetupInternally()) {
                if (instance == null) {
                    // Which engine is built depends on the manifest mock-drive flag at the moment
                    // of creation; once cached, it is reused until the flag is cleared.
                    instance =
                        if (ManifestMetadata.isMockDriveEnabled(context)) {
                            MockSdkImpl.create(context)
                        } else {
                            GallevoImpl.createInstance(context)
                        }
                }
            } else {
                // Sdk setup is not complete. So, we nullify the instance
                instance = null
            }

            return instance
        }

        /**
         * Neither creates nor checks anything. Returns whatever getInstance last cached, possibly
         * null.
         */
        @JvmStatic
        fun getCurrentInstance(): GallevoImpl2? {
            return instance
        }

        /**
         * Returns metadata about the currently ongoing drive
         *
         * @return currently ongoing drive's information
         */
        @JvmStatic
        fun getActiveDriveInfo(context: Context): ActiveDriveInfo? {
            // Uses the cached field directly, so it never creates the engine; the metric is posted
            // only when an engine exists.
            val impl = instance ?: return null
            TaskRunner.post(context, Runnable { PublicApiMetricGenerator.sendEvent(context, "getActiveDriveInfo") })
            return impl.getCurrentDrive()
        }

        /**
         * Sets up the SDK on the worker thread and reports the result to the callback.
         * @param configuration [GallevoConfiguration] object
         * @param broadcastReceiverClass The [GallevoBroadcastReceiver] class
         */
        @JvmStatic
        fun setup(
            context: Context,
            configuration: GallevoConfiguration?,
            broadcastReceiverClass: Class<out GallevoBroadcastReceiver?>?,
            notificationProviderClass: Class<out GallevoNotificationProvider?>?,
            callback: GallevoOperationCallback?,
        ) {
            // The application context is taken inside execute, on the worker thread, and the
            // result reaches the callback through postOperation.
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        return performSetup(
                            context.applicationContext,
                            configuration,
                            broadcastReceiverClass,
                            notificationProviderClass,
                        )
                    }
                }
            postOperation(task)
        }

        @JvmStatic
        internal fun performSetup(
            context: Context,
            configuration: GallevoConfiguration?,
            broadcastReceiverClass: Class<out GallevoBroadcastReceiver?>?,
            notificationProviderClass: Class<out GallevoNotificationProvider?>?,
        ): GallevoOperationResult {
            SdkUtils.assertOnMainLooper()

            // Initial support check.
            val supportResult: GallevoOperationResult? =
                if (Build.VERSION.SDK_INT < 21) {
                    GallevoOperationResult.createError(
                        GallevoErrorCode.ANDROID_VERSION_NOT_SUPPORTED,
                        SetupMessages.ANDROID_VERSION_NOT_SUPPORTED,
                    )
                } else if (notificationProviderClass == null &&
                    !ManifestMetadata.isForegroundEnabled(context)
                ) {
                    GallevoOperationResult.createError(
                        GallevoErrorCode.NOTIFICATION_PROVIDER_ERROR,
                        "Notification Provider is required for Gallevo SDK setup",
                    )
                } else {
                    null
                }
            // Support failures are logged for the user and returned before any preferences are
            // touched.
            if (supportResult != null) {
                PublicApiUtility.logResultForUser(supportResult)
                return supportResult
            }

            SdkLogger.debug("GallevoImpl", "setup", "Setup running on thread %s", Thread.currentThread().name)

            // Captured before setupInBackgroundThread changes the stored state, so setRegion
            // learns whether a valid setup already existed when this call began.
            val isPreviouslySetup = isSetup(context)

            // Runs synchronously in this call. On failure it has already torn down any engine it
            // could obtain, so the result is returned unchanged.
            val setupResult =
                setupInBackgroundThread(context, configuration, broadcastReceiverClass, notificationProviderClass)
            if (!setupResult.result.isSuccess) {
                return setupResult.result
            }

            // getInstance cannot return null here: a successful setup has stored the internal
            // flag, and getInstance creates the engine from that flag.
            if (ServiceController.isEnabled(context)) {
                getInstance(context)!!.startService(context, 5)
            }

            // Check if set up was a success
            val result = instance!!.setRegion(context, configuration!!.region, isPreviouslySetup)
            if (!result) {
                val regionResult =
                    GallevoOperationResult.createError(
                        GallevoErrorCode.GALLEVO_SDK_ERROR,
                        "Something bad happened. Gallevo SDK is in inconsistent " +
                            "state. Contact support@sdk-vendor.example if problem persists.",
                    )
                SdkLogger.debug("GallevoImpl", "setup", "Setup failed: " + regionResult.errorMessage)
                return regionResult
            }

            // Both setting-change actions are broadcast after every successful setup, so receivers
            // registered with LocalBroadcaster for them run once the engine is in place.
            val localBroadcastManager: LocalBroadcaster = LocalBroadcaster.getInstance(context)
            localBroadcastManager.sendBroadcast(Intent("com.gallevo.sdk.LOCATION_SETTINGS"))
            localBroadcastManager.sendBroadcast(Intent("com.gallevo.sdk.LOCATION_PERMISSION"))

            PublicApiMetricGenerator.sendEvent(context, "setup")
            // The service start task is posted last, after the region, broadcasts and setup metric
            // have been handled.
            TaskRunner.post(context, ServiceStartTask(context))

            return setupResult.result
        }

        private fun setupInBackgroundThread(
            context: Context,
            configuration: GallevoConfiguration?,
            userPassedBroadcastReceiverClass: Class<out GallevoBroadcastReceiver?>?,
            userPassedNotificationProviderClass: Class<out GallevoNotificationProvider?>?,
        ): SetupResult {
            // Starts as success. The services check below only ever replaces it with an error,
            // which the labeled block then reports before doing anything else.
            var setupResult = GallevoOperationResult.createSuccess()

            val apiResult: Int =
                GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context)

            // Results 1 and 9 mean that Google Play services are missing or invalid.
            if (apiResult != 1 && apiResult != 9) {
                // Asks Google Play services again. A result of 2 maps to the update-required
                // error; every other result outside 1 and 9, success included, leaves setupResult
                // as success.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 2) {
                    setupResult =
                        GallevoOperationResult.createError(
                            GallevoErrorCode.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
                            "Cannot setup gallevo SDK as Google Play Services version " +
                                "installed on device needs to be updated.",
                        )
                }
            } else if (DeviceManufacturerUtil.isHuawei()) {
                // If it is a huawei device
                val emuiVersion = DeviceManufacturerUtil.getEmuiVersion()
                // If Emui Version not available
                if (emuiVersion == null) {
                    // A Huawei device without a readable EMUI version is refused outright, before
                    // the Huawei Mobile Services lookup.
                    setupResult =
                        GallevoOperationResult.createError(
                            GallevoErrorCode.UNSUPPORTED_DEVICE,
                            "Gallevo SDK does not support this device, " +
                                "please contact support@sdk-vendor.example.",
                        )
                } else {
                    // A null service from PublicApiUtility.getHmsDataService is treated the same
                    // as missing services, which leads to the error for both service stacks being
                    // unavailable.
                    val hmsService: HmsDataService? =
                        if (DeviceManufacturerUtil.isHuawei()) PublicApiUtility.getHmsDataService() else null
                    // Check if HMS Core installed in the device or not.
                    val gmsUnavailable: Boolean =
                        if (hmsService != null) {
                            hmsService.mobileServicesUtility.areMobilesServicesMissing(context)
                        } else {
                            true
                        }
                    if (gmsUnavailable) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.GOOGLE_AND_HUAWEI_MOBILE_SERVICES_UNAVAILABLE,
                                "Cannot setup Gallevo SDK as both Google and Huawei " +
                                    "Mobile Services are not available on this device.",
                            )
                    } else {
                        // If HMS is available
                        val hmsService1: HmsDataService? =
                            if (DeviceManufacturerUtil.isHuawei()) PublicApiUtility.getHmsDataService() else null
                        // Check if new version of HMS Core is available .
                        val shouldUpdate =
                            if (hmsService1 != null) {
                                hmsService1.mobileServicesUtility.isMobileServicesUpdateRequired(context)
                            } else {
                                false
                            }
                        if (shouldUpdate) {
                            setupResult =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.HUAWEI_MOBILE_SERVICES_UPDATE_REQUIRED,
                                    "Cannot setup Gallevo SDK as Huawei Mobile Services version" +
                                        " installed on device needs to be updated.",
                                )
                        }
                    }
                }
            } else {
                // If it is any other device
                setupResult =
                    GallevoOperationResult.createError(
                        GallevoErrorCode.GOOGLE_PLAY_SERVICES_UNAVAILABLE,
                        "Cannot setup Gallevo SDK as Google Play services is not available " +
                            "on this device.",
                    )
            }

            // A do-while(false) with a label: every break@setup jumps to the failure handling
            // after the loop, which tears down any engine when the result is not a success.
            setup@ do {
                // A failed services check is logged for the user and ends setup before the
                // configuration is even looked at.
                if (!setupResult.isSuccess) {
                    PublicApiUtility.logResultForUser(setupResult)
                    break@setup
                }

                // A null configuration is rejected here; from this point on, the configuration is
                // known to be non-null.
                if (configuration == null) {
                    setupResult =
                        GallevoOperationResult.createError(
                            GallevoErrorCode.GALLEVO_CONFIGURATION_ERROR,
                            "Cannot perform this operation as GallevoConfiguration is null",
                        )
                    PublicApiUtility.logResultForUser(setupResult)
                    break@setup
                }

                // verifyConfiguration checks the driver id, the presence of the SDK key and the
                // region; its error is passed on unchanged.
                val config = verifyConfiguration(configuration)

                if (!config.isSuccess) {
                    PublicApiUtility.logResultForUser(config)
                    setupResult = config
                    break@setup
                }

                val prefs: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)

                // If this is a region switch. bail out.
                val existingConf: GallevoConfiguration? = prefs.getGallevoConfiguration()
                // With no stored configuration, the region index written to disk by an earlier
                // setup is compared instead. For example, a file holding region 1 while
                // configuration.region.value is 0 ends setup with REGION_SWITCH_ERROR.
                if (existingConf == null) {
                    // Without a stored configuration, the region written to disk is checked instead.
                    val regionName = File(context.filesDir, "com.gallevo.sdk")
                    val regionFile = File(regionName, "regionName.json")
                    // A missing file passes this check. Read errors and malformed JSON, including
                    // a missing "region" key, are swallowed, so these cases also let setup
                    // continue.
                    try {
                        if (regionFile.exists()) {
                            val stream = FileInputStream(regionFile)
                            val string = SdkUtils.readStreamAsString(stream)
                            val regionJSON = JSONObject(string)
                            val regionIdx = regionJSON.getInt("region")
                            val lastSetupRegion = configuration.region
                            val previousRegionIdx = lastSetupRegion.value
                            if (previousRegionIdx != regionIdx) {
                                setupResult =
                                    GallevoOperationResult.createError(
                                        GallevoErrorCode.REGION_SWITCH_ERROR,
                                        "Changing region is not allowed. Please contact " +
                                            "support@sdk-vendor.example.",
                                    )
                                break@setup
                            }
                        }
                    } catch (e: IOException) {
                    } catch (e: JSONException) {
                    }
                } else if (existingConf.region != configuration.region) {
                    // A stored configuration in a different region blocks setup; the app must tear
                    // down or wipe before switching regions.
                    setupResult =
                        GallevoOperationResult.createError(
                            GallevoErrorCode.REGION_SWITCH_ERROR,
                            "Changing region is not allowed. Please contact " +
                                "support@sdk-vendor.example.",
                        )
                    break@setup
                }

                // Only a setup that the stored flags mark as complete takes one of the two
                // shortcut branches. Otherwise, and also when no configuration is stored, setup
                // falls through to full authentication.
                if (isSetupValid(context)) {
                    // The same driver configuration takes the lightweight path: it refreshes the
                    // callbacks, mode and attributes without authenticating again.
                    if ((
                            existingConf != null &&
                                PublicApiUtility.isSameConfiguration(
                                    existingConf,
                                    configuration,
                                )
                        )
                    ) {
                        // The receiver and notification provider classes are replaced even on this
                        // path, so the classes from the latest setup call are the ones used.
                        SdkLogger.info("GallevoImpl", "setupInBackgroundThread", "Gallevo is already setup for this driver Id.")

                        // Set app intent service
                        prefs.setAppIntentService(userPassedBroadcastReceiverClass)
                        // Set NotificationProviderClass
                        prefs.setNotificationProviderClass(userPassedNotificationProviderClass)

                        val driveDetectionMode = configuration.gallevoDriveDetectionMode

                        // getInstance creates the engine if the internal flag is stored, so
                        // `inst`, read from the field right after, refers to the same object as
                        // `impl`.
                        val impl = getInstance(context)
                        val inst = instance
                        var detectionModeChanged: GallevoOperationResult? = null
                        // Inner do-while(false): a failed mode change breaks out before the
                        // attributes are applied and the configuration is saved, so the stored
                        // configuration keeps its old mode.
                        detectionUpdate@ do {
                            if (configuration.gallevoDriveDetectionMode
                                != existingConf.gallevoDriveDetectionMode
                            ) {
                                // The mode is changed only when it differs from the stored one;
                                // the result is kept so a failure can be returned as the setup
                                // result.
                                val modeResult =
                                    inst!!.setDriveDetectionMode(
                                        context,
                                        driveDetectionMode,
                                    )
                                detectionModeChanged = modeResult
                                if (!modeResult.isSuccess) {
                                    break@detectionUpdate
                                }
                            }
                            // Differing attributes go through setDriverAttributes; equal ones
                            // still trigger refreshSettings, so a repeated setup always re-applies
                            // settings.
                            if (!configuration.driverAttributes.equals(
                                    existingConf.driverAttributes,
                                )
                            ) {
                                inst!!.setDriverAttributes(configuration.driverAttributes)
                            } else {
                                inst!!.refreshSettings()
                            }
                            // Saved only after the mode and attributes were applied, so the stored
                            // configuration matches what the engine was given.
                            GallevoSharedPreferences.getInstance(context)
                                .setGallevoConfiguration(configuration)

                            // With no mode change, the outcome of this path is success.
                            if (detectionModeChanged == null) {
                                detectionModeChanged = GallevoOperationResult.createSuccess()
                            }
                        } while (false)

                        // onSetupComplete runs only on success. A failed mode change becomes
                        // setupResult, and the failure handling after the outer block then calls
                        // tearDown on the engine.
                        val changeResult = detectionModeChanged
                        if (changeResult != null && changeResult.isSuccess) {
                            // This means that the setup is complete now as well
                            impl!!.onSetupComplete()
                        }
                        // The `?:` only matters when detectionModeChanged is still null. This
                        // happens only when the inner block broke out, which needs a failed mode
                        // result, so in practice that result is returned.
                        setupResult = changeResult ?: GallevoOperationResult.createSuccess()

                        break@setup
                    } else if ((
                            existingConf != null &&
                                configuration != existingConf
                        )
                    ) {
                        // A different configuration for a completed setup is torn down first, then
                        // the code continues into full authentication below.
                        SdkLogger.info("GallevoImpl", "setupInBackgroundThread", "Gallevo is setup already with a " + "different configuration. Tearing it down and re-initializing")

                        val existingInstance = getInstance(context)
                        // Without an engine there is nothing to tear down, so only the detector
                        // events are reported before setup continues.
                        if (existingInstance != null) {
                            SdkLogger.debug("GallevoImpl", "setupInBackgroundThread", "Setup called with a different configuration")
                            existingInstance.tearDown(context)
                        } else {
                            SdkUtils.reportDetectorEvents()
                        }
                    }
                }

                // Authentication with the backend; skipped when running with the mock drive library.
                val androidIdStr: String?
                val sdkKeyInfo: SdkKey?
                if (!ManifestMetadata.isMockDriveEnabled(context)) {
                    // The secure ANDROID_ID is sent to the backend for authentication, hashed into
                    // the driver id and passed to initializeSdk.
                    androidIdStr = Settings.Secure.getString(context.contentResolver, "android_id")
                    val authResponse =
                        AuthenticateResponse.getAuthenticateResponse(context, prefs, configuration, androidIdStr)
                    // A missing response is handled as an invalid SDK key, not as a network
                    // problem.
                    if (authResponse == null || authResponse.authStatus == AuthStatusCode.INVALID_SDK_KEY) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.INVALID_SDK_KEY,
                                "Not a valid sdk key, cannot continue. " +
                                    "To get your key, please sign up at https://developers.sdk-vendor.example" +
                                    "..  If you have already signed up, ensure that you are using the SDK key from" +
                                    " your account and not the Analytics API key for SDK setup.",
                            )
                        PublicApiUtility.logResultForUser(setupResult)
                        break@setup
                    }
                    // The statuses are checked in a fixed order: REGION_UNSUPPORTED and
                    // USER_DEPROVISIONED get their own errors, and any other non-OK status is
                    // reported as missing network connectivity.
                    val authStatus = authResponse.authStatus
                    if (authStatus == AuthStatusCode.REGION_UNSUPPORTED) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.REGION_UNSUPPORTED,
                                "Not a supported region. Please contact support@sdk-vendor.example.",
                            )
                        PublicApiUtility.logResultForUser(setupResult)
                        break@setup
                    }
                    if (authStatus == AuthStatusCode.USER_DEPROVISIONED) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.USER_DEPROVISIONED,
                                "The user has been deprovisioned from using the Gallevo SDK.",
                            )
                        PublicApiUtility.logResultForUser(setupResult)
                        break@setup
                    }
                    if (authStatus != AuthStatusCode.OK) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.NETWORK_NOT_AVAILABLE,
                                "Cannot setup on device as network connectivity is unavailable or is flaky. " +
                                    "Gallevo setup requires network connectivity. Try again after connecting " +
                                    "the device to a reliable network. Contact support@sdk-vendor.example if " +
                                    "problem persists.",
                            )
                        PublicApiUtility.logResultForUser(setupResult)
                        break@setup
                    }

                    // The backend config must parse and carry a certificate, signature, issue
                    // time, validity and an SDK key that itself parses. Otherwise setup ends with
                    // GALLEVO_SDK_ERROR, which is not logged for the user.
                    val authConfig: SdkConfig? = SdkHelpers.parseSdkConfig(authResponse.sdkConfig)
                    if (authConfig == null ||
                        authConfig.certificate == null ||
                        authConfig.signature == null ||
                        authConfig.issuedAt == null ||
                        authConfig.validity == null ||
                        authConfig.sdkKey == null ||
                        SdkHelpers.parseSdkKey(authConfig.sdkKey) == null
                    ) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.GALLEVO_SDK_ERROR,
                                "Unable to parse binary network response. Please contact " +
                                    "support@sdk-vendor.example if issue persists.",
                            )
                        break@setup
                    }
                    // isSetupValid applies the same SdkHelpers.isVerboseLogging predicate to the
                    // stored sdk config, so it is part of later setup checks as well as this one.
                    if (!SdkHelpers.isVerboseLogging(authConfig)) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.GALLEVO_SDK_ERROR,
                                "Invalid network response. Please contact support@sdk-vendor.example.",
                            )
                        break@setup
                    }
                    // The application id in the parsed key feeds both computeDriverId and
                    // initializeSdk.
                    sdkKeyInfo = SdkHelpers.parseSdkKey(authConfig.sdkKey)
                    if (sdkKeyInfo == null) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.INVALID_SDK_KEY,
                                "Unable to parse SDK key. Please contact " +
                                    "support@sdk-vendor.example if issue persists.",
                            )
                        PublicApiUtility.logResultForUser(setupResult)
                        break@setup
                    }
                    // A motorcycle vehicle type needs the feature flag in the backend config;
                    // other vehicle types skip this check.
                    if (!SdkHelpers.isMotorcycleFeatureEnabled(authConfig) &&
                        configuration.driverAttributes.vehicleType == GallevoVehicleType.MOTORCYCLE
                    ) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.UNSUPPORTED_VEHICLE_TYPE,
                                "Motorcycle feature is not currently supported. Please contact " +
                                    "support@sdk-vendor.example.",
                            )
                        PublicApiUtility.logResultForUser(setupResult)
                        break@setup
                    }

                    val packageName = context.packageName
                    // The backend-side application id, the app's driver id, the device id, the
                    // package and the region are hashed into the internal driver id.
                    val driverId = computeDriverId(
                        packageName,
                        sdkKeyInfo.applicationId,
                        configuration.driverId,
                        androidIdStr,
                        configuration.region,
                    )
                    // computeDriverId returns null when the digest algorithm is unavailable, and
                    // that case ends setup here.
                    if ((driverId == null) || ("" == driverId)) {
                        setupResult =
                            GallevoOperationResult.createError(
                                GallevoErrorCode.GALLEVO_SDK_ERROR,
                                "Driver Id could not be computed. Driver id: " + configuration.driverId,
                            )
                        PublicApiUtility.logResultForUser(setupResult)
                        break@setup
                    }
                    SdkLogger.debug("GallevoImpl", "setupInBackgroundThread", "Created new id : " + driverId)
                    // The driver id and authentication response are stored only after every
                    // backend check has passed, so a rejected setup leaves the earlier values in
                    // place.
                    prefs.setDriverId(driverId)
                    prefs.setAuthenticateResponse(authResponse)
                } else {
                    // Mock mode skips authentication entirely: there is no device id and no key
                    // info, so initializeSdk receives an empty id and a null application id.
                    androidIdStr = ""
                    sdkKeyInfo = null
                }

                // Stored on both the real and the mock path, before the engine exists, so the
                // engine can read them while it initializes.
                prefs.setAppIntentService(userPassedBroadcastReceiverClass)
                prefs.setNotificationProviderClass(userPassedNotificationProviderClass)

                // Configuration is good.  Store it
                prefs.setGallevoConfiguration(configuration)

                // Only logs the case; setup continues, and getInstance below reuses the engine
                // that is already cached.
                if ((instance != null) && !prefs.isSdkSetupInternally()) {
                    SdkLogger.debug(
                        "GallevoImpl",
                        "setupInBackgroundThread",
                        "Gallevo instance is " + "not null even though this is a new setup call",
                    )
                }

                // The order matters. The internal flag must be stored before getInstance, or no
                // engine would be created. The external flag is stored only after initializeSdk
                // and onSetupComplete, so isSetupValid stays false until the engine is fully
                // initialized.
                prefs.setSdkSetupInternally(true)
                val inst = getInstance(context)

                // The `!!` relies on the internal flag stored just above. initializeSdk also
                // receives the stored internal driver attributes, not the raw configuration
                // object.
                inst!!.initializeSdk(
                    sdkKeyInfo?.applicationId,
                    configuration,
                    androidIdStr,
                    DeviceInfo.detect(context),
                    prefs.getInternalDriverAttributes(),
                )

                inst.onSetupComplete()

                // isSetupValid, and through it isSetup, first returns true after this line,
                // provided the other stored conditions hold.
                prefs.setSdkSetupExternally(true)
                SdkLogger.info("GallevoImpl", "setupInBackgroundThread", "Gallevo is setup.")
                setupResult = GallevoOperationResult.createSuccess()
            } while (false)

            // If the setup result was not successful, then lets tear down gallevo.
            if (!setupResult.isSuccess) {
                // getInstance returns an engine only when an internal flag is stored, from this
                // call or an earlier setup. With none, the detector events are reported instead of
                // a teardown.
                val inst = getInstance(context)
                if (inst != null) {
                    // These cases branch on the ordinal of GallevoErrorCode, so they depend on
                    // the declaration order of that enum. Reordering it changes which detail is
                    // logged.
                    when (setupResult.errorCode.ordinal) {
                        // These three branches log the detail that belongs to each error code;
                        // every other code logs only the code itself. The error message is logged
                        // for every failure right after.
                        3 ->
                            SdkLogger.debug(
                                "GallevoImpl",
                                "setup",
                                "Passed sdkKey of length: " + configuration!!.sdkKey?.length,
                            )

                        4 ->
                            SdkLogger.debug(
                                "GallevoImpl",
                                "setup",
                                "Passed userId: " + configuration!!.driverId,
                            )

                        18 ->
                            SdkLogger.debug(
                                "GallevoImpl",
                                "setup",
                                "NotificationProvider: " +
                                    (
                                        userPassedNotificationProviderClass?.name ?: "null"
                                    ),
                            )

                        else ->
                            SdkLogger.debug(
                                "GallevoImpl",
                                "setup",
                                "Setup task failed with error code: " + setupResult.errorCode,
                            )
                    }
                    SdkLogger.debug(
                        "GallevoImpl",
                        "setup",
                        "Setup failed: " + setupResult.errorMessage,
                    )
                    // Every failed setup that can reach an engine ends in tearDown, including
                    // failures on the repeated-setup path that started from a working setup.
                    inst.tearDown(context)
                } else {
                    SdkUtils.reportDetectorEvents()
                }
            }
            // The result is wrapped so performSetup can read it through setupResult.result.
            return SetupResult(setupResult)
        }

        /**
         * Tears the SDK down on the worker thread.
         */
        @JvmStatic
        fun teardown(
            context: Context,
            callback: GallevoOperationCallback?,
        ) {
            // The callback given to teardown is notified with the result.
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        // getInstance may create the engine here if the internal flag is stored,
                        // and the engine is then torn down at once; without the flag there is
                        // nothing to do, and the result is success.
                        val impl = getInstance(context)
                        SdkLogger.debug("GallevoImpl\$2", "doOnHandler", "Gallevo: Calling teardown as external message on handler")
                        if (impl != null) {
                            return impl.tearDown(context.applicationContext)
                        } else {
                            // There is no instance, so there is nothing to tear down.
                            return GallevoOperationResult.createSuccess()
                        }
                    }
                }
            postOperation(task)
        }

        /**
         * Restarts the services of an SDK that is set up.
         */
        @JvmStatic
        fun restartServices(context: Context) {
            // All of the work runs on the TaskRunner thread, and only when isSetup reports a
            // complete setup.
            TaskRunner.post(
                context,
                Runnable {
                    if (isSetup(context)) {
                        // The context is dispatched only when the event dispatcher's manager is
                        // missing or uninitialized, so repeated restarts do not re-dispatch it.
                        if (DriveEventDispatcher.isManagerUninitializedOrNull()) {
                            DriveEventDispatcher.dispatchContext(context)
                        }

                        // If SDK was setup, then fix partial drive.
                        PartialTripFixer.handlePartialTripOnProcessStart(context)

                        // Runs after the partial-trip handling, on every restart of a set-up SDK.
                        SdkHelpers.logPowerSaveModeChange(context)
                    }
                },
            )
        }

        /**
         * Checks if the SDK is properly set up.
         * @return Boolean to indicate if the SDK is properly set up
         */
        @JvmStatic
        fun isSetup(context: Context): Boolean {
            // The mock path uses reflection to ask the mock library for its receiver and
            // notification provider; any failure, such as a missing class or method, falls through
            // to return false.
            val isMockDrive = ManifestMetadata.isMockDriveEnabled(context)
            if (isMockDrive) {
                try {
                    val clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock")
                    val getInstanceMethod = clazz.getMethod("getInstance")
                    val receiverMethod = clazz.getMethod("getAppBroadcastReceiver")
                    val appBroadcastReceiverMock = receiverMethod.invoke(getInstanceMethod.invoke(null))
                    val providerMethod = clazz.getMethod("getAppNotificationProvider")
                    val appNotificationProviderMock = providerMethod.invoke(getInstanceMethod.invoke(null))
                    return resultSetupValid(
                        appBroadcastReceiverMock,
                        appNotificationProviderMock,
                        context,
                    )
                } catch (e: Exception) {
                }
            } else {
                // The stored flags alone are not enough. The SetupReceiver broadcast PendingIntent
                // with request code 0 must also already exist, so if it is cancelled, isSetup
                // reports false even though the preferences look valid.
                if (isSetupValid(context)) {
                    val appContext: Context = context.applicationContext
                    val setupIntent = Intent(appContext, SetupReceiver::class.java)
                    // With FLAG_NO_CREATE, a PendingIntent is only returned if it already exists.
                    val pendingIntent =
                        PendingIntent.getBroadcast(appContext, 0, setupIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                    return pendingIntent != null
                }
            }
            // Reached when the mock reflection throws, when the stored setup is invalid, or,
            // through the earlier returns, never on success.
            return false
        }

        /**
         * Checks the stored state that a previous setup call left behind.
         *
         * @return true if the stored state shows a valid setup, else false.
         */
        private fun isSetupValid(context: Context): Boolean {
            // All four stored conditions must hold. The external setup flag is the last one
            // setupInBackgroundThread writes, and wipeOut clears it along with the rest of the
            // preferences.
            val prefsInstance: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)

            return prefsInstance.isSdkSetupExternally() &&
                SdkHelpers.isVerboseLogging(prefsInstance.getSdkConfig()) &&
                prefsInstance.isNotificationProviderAllowed(context) &&
                prefsInstance.hasDefaultIntentService()
        }

        /**
         * Mock-mode counterpart of isSetupValid: it needs both mock objects to be non-null plus
         * three of the four stored conditions; the sdk config predicate is not applied.
         */
        private fun resultSetupValid(
            appBroadcastReceiverMock: Any?,
            appNotificationProviderMock: Any?,
            context: Context,
        ): Boolean {
            val prefsInstance: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
            return (
                (appBroadcastReceiverMock != null)
                    && (appNotificationProviderMock != null)
                    && prefsInstance.isSdkSetupExternally()
                    && prefsInstance.isNotificationProviderAllowed(context)
                    && prefsInstance.hasDefaultIntentService()
            )
        }

        /**
         * Schedules the upload of all debug data and logs.
         */
        @JvmStatic
        fun sendDebugReport(context: Context): GallevoOperationResult {
            SdkLogger.debug("GallevoImpl", "sendDebugReport", "GallevoImpl: sendDebugReport")
            // The time is taken before the setup check. It is stored synchronously only when the
            // SDK is set up and not in mock mode.
            val nowMs: Long = SdkClock.getCurrentTime()
            val prefsInstance: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
            if (isSetup(context)) {
                val isMockDrive = ManifestMetadata.isMockDriveEnabled(context)
                if (isMockDrive) {
                    return GallevoOperationResult.createError(
                        GallevoErrorCode.UNSUPPORTED_OPERATION,
                        "Operation not supported by GallevoSDK-testing library",
                    )
                }
                prefsInstance.setDebugTimestamp(nowMs)
                // The call returns success before the upload is scheduled. If no engine exists
                // when the runnable runs, nothing is scheduled, yet the timestamp stays stored.
                TaskRunner.post(
                    context,
                    Runnable {
                        val inst = getInstance(context)
                        if (inst != null) {
                            // Make an entry into the public api logger for diagnosis
                            val methodName = "uploadAllDebugDataAndLogs"
                            PublicApiMetricGenerator.sendEvent(context, methodName)
                            UploadScheduler.schedule(context, inst.getDriveSessionManager())
                        }
                    },
                )
                return GallevoOperationResult.createSuccess()
            } else {
                return GallevoOperationResult.createError(
                    GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot call send debug report before setup.",
                )
            }
        }

        /**
         * Stops the current session.
         */
        @JvmStatic
        fun stopSession(context: Context): GallevoOperationResult {
            val prefsInstance: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
            if (isSetup(context)) {
                SdkLogger.debug("GallevoImpl", "stopSession", "Stopping session")
                TaskRunner.post(
                    context,
                    Runnable { PublicApiMetricGenerator.sendEvent(context, "stopSession") },
                )
                // Clearing the stored session id ends the session on the real path. Only mock mode
                // also tells the engine directly.
                prefsInstance.setSessionId(null)
                if (ManifestMetadata.isMockDriveEnabled(context)) {
                    val impl = getInstance(context)
                    if (impl != null) {
                        impl.startSessionInternal(null)
                    }
                }
                return GallevoOperationResult.createSuccess()
            }
            val result =
                GallevoOperationResult.createError(
                    GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot call stopSession before setup.",
                )
            PublicApiUtility.logResultForUser(result)
            return result
        }

        /**
         * Returns the vehicles associated with the SDK, or null if the SDK is not set up.
         */
        @JvmStatic
        fun getAssociatedVehicles(context: Context): List<GallevoVehicleInfo>? {
            val prefsInstance = GallevoSharedPreferences.getInstance(context)
            if (isSetup(context)) {
                TaskRunner.post(
                    context,
                    Runnable { PublicApiMetricGenerator.sendEvent(context, "getAssociatedVehicles") },
                )
                // Returns the stored list as it is; null only means the SDK is not set up, while
                // an empty list means no vehicles are associated.
                return prefsInstance.getVehicleInfoList()
            }
            return null
        }

        /**
         * Returns the current SDK state
         *
         * @return state of SDK
         */
        @JvmStatic
        fun getGallevoState(context: Context): GallevoState? {
            if (!isSetup(context)) {
                return null
            }

            // The state is built only for a set-up SDK that also has a stored configuration;
            // either one missing gives null.
            val state = GallevoState()

            // Set configuration
            val sdkConfig: GallevoConfiguration? =
                GallevoSharedPreferences.getInstance(context).getGallevoConfiguration()
            if (sdkConfig == null) {
                return null
            } else {
                state.gallevoConfiguration = sdkConfig
            }

            GallevoSharedPreferences.getInstance(context)
            // The foreground flag comes from TripService, not from preferences.
            state.isForegroundService = TripService.isForeground()

            // Check if driving
            val impl = instance
            // Uses the cached engine without creating it, so a set-up process where getInstance
            // has not yet run reports no drive in progress.
            state.isDriveInProgress = impl != null && impl.getCurrentDrive() != null

            return state
        }

        /**
         * Switches drive detection to AUTO_OFF, stops a drive that was started with a tracking id
         * and then stops the period.
         */
        private fun stopInsurancePeriod(context: Context): GallevoOperationResult {
            // getInstance may create the engine from the internal flag; with no flag the call
            // fails before the mode is touched.
            val impl = getInstance(context)
            if (impl == null) {
                val result =
                    GallevoOperationResult.createError(
                        GallevoErrorCode.SDK_NOT_SETUP,
                        "Cannot call stopInsurancePeriod before setup.",
                    )
                PublicApiUtility.logResultForUser(result)
                return result
            }

            // Make sure auto off has been set.
            val result = impl.setDriveDetectionMode(context, GallevoDriveDetectionMode.AUTO_OFF)
            if (!result.isSuccess) {
                // Whatever the mode call reported, the returned error is SDK_NOT_SETUP with the
                // stopInsurancePeriod message.
                val setModeResult =
                    GallevoOperationResult.createError(
                        GallevoErrorCode.SDK_NOT_SETUP,
                        "Cannot call stopInsurancePeriod before setup.",
                    )
                PublicApiUtility.logResultForUser(setModeResult)
                return setModeResult
            }

            val config: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
            val gallevoState = getGallevoState(context)
            // A drive is stopped only when a drive is in progress and a tracking id is stored. A
            // failed stop is returned before stopPeriod runs, so the period stays active.
            if (gallevoState != null && gallevoState.isDriveInProgress &&
                config.getTrackingId() != null
            ) {
                // A drive with a tracking id is in progress, so it is stopped now.
                val stopDriveResult = impl.stopDrive(context)
                if (!stopDriveResult.isSuccess) {
                    return stopDriveResult
                }
            }
            // The result of stopPeriod is the result of the whole operation.
            val stopPeriodResult = impl.stopPeriod()
            return stopPeriodResult
        }

        /**
         * Stops the current insurance period on the worker thread.
         *
         * @param context application context
         * @param callback callback to be notified about completion
         */
        @JvmStatic
        fun stopInsurancePeriod(
            context: Context,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        // This callback version checks the full isSetup and sends the metric
                        // before running the synchronous helper above.
                        if (!isSetup(context)) {
                            val noOpMessage =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.SDK_NOT_SETUP,
                                    "Cannot call stopInsurancePeriod before setup.",
                                )
                            PublicApiUtility.logResultForUser(noOpMessage)
                            return noOpMessage
                        }
                        val name = "stopPeriod"
                        PublicApiMetricGenerator.sendEvent(context, name)
                        return stopInsurancePeriod(context)
                    }
                }

            postOperation(task)
        }

        /**
         * Teardown called from the public api. Outside of mock drive mode, a teardown metric is
         * sent and a health point is saved before tearing down.
         */
        @JvmStatic
        fun teardownWithHealthPoint(
            context: Context,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        val impl = getInstance(context)
                        SdkLogger.debug("GallevoImpl\$3", "doOnHandler", "Gallevo: Calling teardown on handler from public api")
                        if (impl != null) {
                            // In mock mode both instrumentation steps are skipped and only
                            // tearDown runs.
                            if (!ManifestMetadata.isMockDriveEnabled(context)) {
                                // Runs synchronously on the worker thread before tearDown. When
                                // the network is connected, it posts the teardown metric with a
                                // timeout of 5000 passed to HttpHelper, so tearDown can be delayed
                                // by the request.
                                instrumentTeardownApi(context)
                                // The health snapshot is saved through the engine's data sink
                                // while the engine is still set up, marked as not set up.
                                instrumentSdkHealthPoint(context, impl)
                            }
                            return impl.tearDown(context.applicationContext)
                        } else {
                            // There is no instance, so there is nothing to tear down.
                            return GallevoOperationResult.createSuccess()
                        }
                    }
                }

            postOperation(task)
        }

        /**
         * Starts a session with the given id, cut to 64 characters.
         *
         * @param sessionId identifier for the session
         */
        @JvmStatic
        fun startSession(
            context: Context,
            sessionId: String?,
        ): GallevoOperationResult {
            val prefsInstance: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
            if (isSetup(context)) {
                // Make an entry into the public api logger for diagnosis
                TaskRunner.post(
                    context,
                    Runnable {
                        val methodName = "startSession"
                        PublicApiMetricGenerator.sendEvent(context, methodName)
                    },
                )

                // Null or empty ids are rejected before the character check, each with
                // INVALID_SESSION_ID.
                if ((sessionId == null) || "" == sessionId) {
                    val result =
                        GallevoOperationResult.createError(
                            GallevoErrorCode.INVALID_SESSION_ID,
                            "Session id cannot be null or empty.",
                        )
                    PublicApiUtility.logResultForUser(result)
                    return result
                }
                if (!PublicApiUtility.isSafeString(sessionId)) {
                    val result =
                        GallevoOperationResult.createError(
                            GallevoErrorCode.INVALID_SESSION_ID,
                            "Not a valid session id. Please look at " +
                                "Gallevo.isValidInputParameter(String) for list of " +
                                "disallowed characters in session id.",
                        )
                    PublicApiUtility.logResultForUser(result)
                    return result
                }
                // Long ids are cut, not rejected: a 100-character id is stored as its first 64
                // characters, and a 10-character id is stored unchanged.
                val len = min(sessionId.length, 64)
                val validInput = sessionId.substring(0, len)

                SdkLogger.debug("GallevoImpl", "startSession", "Starting session with id : $validInput")
                // Stored in preferences on every path; mock mode also passes the same truncated id
                // to the engine.
                prefsInstance.setSessionId(validInput)
                // In mock mode the session is passed to the instance directly.
                val isMockDrive = ManifestMetadata.isMockDriveEnabled(context)
                if (isMockDrive) {
                    val impl = getInstance(context)
                    if (impl != null) {
                        impl.startSessionInternal(validInput)
                    }
                }
                return GallevoOperationResult.createSuccess()
            } else {
                val result =
                    GallevoOperationResult.createError(
                        GallevoErrorCode.SDK_NOT_SETUP,
                        "Cannot call startSession before setup.",
                    )
                PublicApiUtility.logResultForUser(result)
                return result
            }
        }

        /**
         * Adds a category to the drive specified by driveId.
         *
         * @param driveId Id of drive [ActiveDriveInfo.driveId]
         * @param cat category to add to the drive
         */
        @JvmStatic
        fun addDriveCategoryFeedback(
            context: Context,
            driveId: String?,
            cat: GallevoFeedback.DriveCategory?,
        ) {
            // The callback is null, so the result of this task is computed but never delivered to
            // the app.
            val task: OperationTask =
                object : OperationTask(null) {
                    override fun execute(): GallevoOperationResult {
                        val feedback: TripFeedback = TripFeedback()
                        // timestamp is the time the feedback was given; tripTimestamp is the drive
                        // id read as a number.
                        feedback.timestamp = SdkClock.getCurrentTime()
                        try {
                            // Long.parseLong throws NumberFormatException for null as well as for
                            // non-numeric text, so both end in the error result. For example,
                            // "12345" becomes tripTimestamp 12345.
                            feedback.tripTimestamp = java.lang.Long.parseLong(driveId)
                        } catch (ex: NumberFormatException) {
                            return GallevoOperationResult.createError(
                                GallevoErrorCode.GALLEVO_SDK_ERROR,
                                "Invalid driveId: $driveId. Feedback ignored",
                            )
                        }
                        // falseTrip starts as false. Only the ordinal-10 case sets it to true, and
                        // that case sets no transportation mode.
                        feedback.falseTrip = false
                        // Cases follow the declaration order of DriveCategory.
                        when (cat!!.ordinal) {
                            0 -> {
                                feedback.transportationMode = TransportMode.Car
                            }

                            1 -> {
                                // Ordinals 1 and 2 also set travelerMode, to Driver and to
                                // Passenger, while keeping Car as the mode; ordinal 0 sets Car
                                // with no role.
                                feedback.travelerMode = DriverRole.Driver
                                feedback.transportationMode = TransportMode.Car
                            }

                            2 -> {
                                feedback.travelerMode = DriverRole.Passenger
                                feedback.transportationMode = TransportMode.Car
                            }

                            3 -> {
                                feedback.transportationMode = TransportMode.Train
                            }

                            4 -> {
                                feedback.transportationMode = TransportMode.Bus
                            }

                            5 -> {
                                feedback.transportationMode = TransportMode.Bicycle
                            }

                            6 -> {
                                feedback.transportationMode = TransportMode.OnFoot
                            }

                            7 -> {
                                feedback.transportationMode = TransportMode.Motorcycle
                            }

                            8 -> {
                                feedback.transportationMode = TransportMode.Transit
                            }

                            9 -> {
                                feedback.transportationMode = TransportMode.Flight
                            }

                            10 -> {
                                feedback.falseTrip = true
                            }

                            11 -> {
                                feedback.transportationMode = TransportMode.NotCar
                            }

                            12 -> {
                                feedback.transportationMode = TransportMode.Other
                            }

                            else -> {
                                // An ordinal outside 0–12 throws on the worker thread instead of
                                // returning an error result.
                                throw UnsupportedOperationException()
                            }
                        }
                        // The engine is looked up only after the feedback is built, so an invalid
                        // drive id is reported even when the SDK is not set up.
                        val inst = getInstance(context)
                        if (inst == null) {
                            return GallevoOperationResult.createError(
                                GallevoErrorCode.SDK_NOT_SETUP,
                                "Cannot call addDriveCategoryFeedback before setup.",
                            )
                        } else {
                            // The metric is sent only when an engine exists, right before the
                            // feedback is handed to it.
                            PublicApiMetricGenerator.sendEvent(context, "addDriveCategory")
                            val result = inst.addTripFeedbackInternal(feedback)
                            return result
                        }
                    }
                }
            postOperation(task)
        }

        /**
         * Lets the SDK know whether the event specified by the parameters was correctly detected.
         *
         * @param driveId The driveId to which the event belongs [ActiveDriveInfo.driveId]
         * @param eventTimestamp The time of the event in milliseconds since epoch.
         * @param eventType One of the event types in [GallevoEventType]
         * @param falseEvent true if the event occurred; it is stored inverted as the false-event flag.
         */
        @JvmStatic
        fun addEventFeedback(
            context: Context,
            driveId: String?,
            eventTimestamp: Long,
            eventType: GallevoEventType?,
            falseEvent: Boolean,
        ) {
            val task: OperationTask =
                object : OperationTask(null) {
                    override fun execute(): GallevoOperationResult {
                        // Built the same way as drive category feedback: timestamp is now, and
                        // tripTimestamp is the parsed drive id.
                        val feedback: EventFeedback = EventFeedback()
                        feedback.timestamp = SdkClock.getCurrentTime()
                        try {
                            // Null or non-numeric drive ids return the error result, which is
                            // dropped because this task has no callback.
                            feedback.tripTimestamp = java.lang.Long.parseLong(driveId)
                        } catch (e: NumberFormatException) {
                            return GallevoOperationResult.createError(
                                GallevoErrorCode.GALLEVO_SDK_ERROR,
                                "Invalid driveId: $driveId. Feedback ignored.",
                            )
                        }
                        // eventTimestamp is stored as given, with no range check, in the units the
                        // caller used.
                        feedback.eventTimestamp = eventTimestamp
                        feedback.falseEvent = !falseEvent
                        val eventEnum: DriveEventType
                        // Cases follow the declaration order of GallevoEventType.
                        when (eventType!!.ordinal) {
                            0 -> eventEnum = DriveEventType.HardBrake

                            1 -> eventEnum = DriveEventType.AggressiveAcceleration

                            2 -> eventEnum = DriveEventType.PhoneUse

                            3 -> eventEnum = DriveEventType.OverSpeeding

                            4 -> eventEnum = DriveEventType.Accident

                            5 -> eventEnum = DriveEventType.HardTurn

                            6 -> eventEnum = DriveEventType.PhoneTap

                            7 -> eventEnum = DriveEventType.StopSignViolation

                            else -> throw UnsupportedOperationException()
                        }
                        // Only reached when one of the ordinal cases matched; other ordinals have
                        // already thrown.
                        feedback.eventType = eventEnum

                        // As with drive category feedback, the engine is looked up after the
                        // feedback is built, and the metric is sent only when an engine exists.
                        val inst = getInstance(context)
                        if (null == inst) {
                            return GallevoOperationResult.createError(
                                GallevoErrorCode.SDK_NOT_SETUP,
                                "Cannot call addEventFeedback before setup.",
                            )
                        } else {
                            PublicApiMetricGenerator.sendEvent(context, "addEventOccurrence")
                            val result = inst.addEventFeedbackInternal(feedback)
                            return result
                        }
                    }
                }
            postOperation(task)
        }

        @JvmStatic
        fun getGallevoSettings(
            context: Context,
            callback: GallevoSettingsCallback,
        ) {
            // A wrapper delivers the result to the app.
            val resultCallback = MainThreadSettingsCallback(callback)
            // The real path runs the check on the TaskRunner thread and reports through the
            // wrapper. If no engine exists at that point, neither callback is invoked.
            if (!ManifestMetadata.isMockDriveEnabled(context)) {
                TaskRunner.post(
                    context,
                    Runnable {
                        val inst = getInstance(context)
                        if (inst != null) {
                            // Make an entry into the public api logger for diagnosis
                            val callName = "getGallevoSettings"
                            PublicApiMetricGenerator.sendEvent(context, callName)

                            // maybeExecuteCompleteSettingsCheck gets the wrapper, not the app's
                            // callback, so its result goes through MainThreadSettingsCallback.
                            inst.getInsurancePeriod()
                                .maybeExecuteCompleteSettingsCheck(context, resultCallback)
                        }
                    },
                )
            } else {
                // Mock mode answers right away on the calling thread, with empty error and warning
                // lists and without the wrapper.
                val errors = ArrayList<GallevoSettingError>()
                val warnings = ArrayList<GallevoSettingWarning>()
                callback.onComplete(GallevoSettings(errors, warnings))
            }
        }

        /**
         * Sets the DriveDetectionMode to be used by the SDK.
         *
         * @param mode One of the [GallevoDriveDetectionMode]
         * @param callback callback to be notified with the result of drive detection mode set.
         */
        @JvmStatic
        fun setGallevoDriveDetectionMode(
            context: Context,
            mode: GallevoDriveDetectionMode?,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        // getInstance is enough here; unlike most entry points, this one does not
                        // check the stored setup flags through isSetup.
                        val implInstance = getInstance(context)
                        if (implInstance == null) {
                            val noOpMessage =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.SDK_NOT_SETUP,
                                    "Cannot call setGallevoDriveDetectionMode before setup.",
                                )
                            PublicApiUtility.logResultForUser(noOpMessage)
                            return noOpMessage
                        }

                        // Make an entry into the public api logger for diagnosis
                        val setGallevoDriveDetectionModeName = "setGallevoDriveDetectionMode"
                        PublicApiMetricGenerator.sendEvent(
                            context,
                            setGallevoDriveDetectionModeName,
                        )

                        // A null mode throws here on the worker thread after the metric was sent,
                        // so the callback receives no result.
                        val result = implInstance.setDriveDetectionMode(context, mode!!)

                        return result
                    }
                }

            postOperation(task)
        }

        /**
         * Starts the given insurance period, unless it is already the current one.
         *
         * @param period the insurance period to start
         */
        @JvmStatic
        fun startInsurancePeriod(
            context: Context,
            period: TripPeriod?,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        if (!isSetup(context)) {
                            val result =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.SDK_NOT_SETUP,
                                    "Cannot call startInsurancePeriod before setup.",
                                )
                            PublicApiUtility.logResultForUser(result)
                            return result
                        }

                        // The metric is sent before the no-op check, so repeated calls with the
                        // current period are counted too.
                        PublicApiMetricGenerator.sendEvent(context, "startPeriod1")
                        val prefs: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
                        val existing = prefs.getInsurancePeriod()
                        // Asking for the stored period again is a successful no-op. In particular,
                        // a null period while no period is stored returns success without calling
                        // startPeriod.
                        if (existing == period) {
                            return GallevoOperationResult.createSuccess()
                        }
                        // No tracking id is passed, so startPeriod may switch detection to AUTO_ON
                        // for Period1.
                        return startPeriod(context, period, null)
                    }
                }

            postOperation(task)
        }

        /**
         * Starts the given insurance period and a drive with the given tracking id.
         *
         * @param trackingId A value that is used by the developer for internal tracking about this drive
         * limited to 64 characters.
         * @param period the insurance period of this drive.
         * @param callback callback to be notified with the result of drive start
         */
        @JvmStatic
        fun startDriveWithInsurance(
            context: Context,
            trackingId: String?,
            period: TripPeriod,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        SdkLogger.debug(
                            "GallevoImpl\$10",
                            "doOnHandler",
                            "Calling startDriveWithInsurance%s with %s",
                            period.name,
                            trackingId,
                        )
                        if (!isSetup(context)) {
                            val result =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.SDK_NOT_SETUP,
                                    "Cannot call startInsurancePeriod before setup.",
                                )
                            PublicApiUtility.logResultForUser(result)
                            return result
                        }

                        // Only ordinals 1, 2 and 3 send a metric; any other ordinal sends none and
                        // continues.
                        when (period.ordinal) {
                            1 -> {
                                PublicApiMetricGenerator.sendEvent(
                                    context,
                                    "startDriveWithPeriod1",
                                )
                            }

                            2 -> {
                                PublicApiMetricGenerator.sendEvent(
                                    context,
                                    "startDriveWithPeriod2",
                                )
                            }

                            3 -> {
                                PublicApiMetricGenerator.sendEvent(
                                    context,
                                    "startDriveWithPeriod3",
                                )
                            }
                        }

                        // Null or empty tracking ids are rejected after the setup check and the
                        // metric.
                        if ((trackingId == null) || "" == trackingId) {
                            val result =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.INVALID_TRACKING_ID,
                                    "Tracking id of a drive cannot be null or empty.",
                                )
                            PublicApiUtility.logResultForUser(result)
                            return result
                        }
                        if (!PublicApiUtility.isSafeString(trackingId)) {
                            val result =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.INVALID_TRACKING_ID,
                                    "Not a valid tracking id. Please look at " +
                                        "Gallevo.isValidInputParameter(String) for list of " +
                                        "disallowed characters in tracking id.",
                                )
                            PublicApiUtility.logResultForUser(result)
                            return result
                        }
                        val prefs: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
                        // The cut-down id is used only for the comparison below. For example, a
                        // 70-character id is compared by its first 64 characters, while the full
                        // 70 characters go to startPeriod and startDriveInternal.
                        val len = min(trackingId.length, 64)
                        val validInput = trackingId.substring(0, len)

                        val results: GallevoOperationResult
                        val existing = prefs.getInsurancePeriod()
                        // The same period together with the same stored tracking id is a
                        // successful no-op, and no new drive is started.
                        if (existing == period && validInput == (prefs.getTrackingId())) {
                            return GallevoOperationResult.createSuccess()
                        }
                        // startPeriod first stops the current period and any tracked drive. It
                        // does not switch detection on here, because a tracking id is passed.
                        results = startPeriod(context, period, trackingId)

                        if (!results.isSuccess) {
                            return results
                        }

                        // Checked again because startPeriod ran in between; the same result
                        // message as the setup check is reused.
                        val inst = getInstance(context)
                        if (inst == null) {
                            val result =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.SDK_NOT_SETUP,
                                    "Cannot call startInsurancePeriod before setup.",
                                )
                            PublicApiUtility.logResultForUser(result)
                            return result
                        }

                        // The drive is started only after the period was stored and the data sink
                        // enabled by startPeriod.
                        val result = inst.startDriveInternal(context, trackingId)

                        return result
                    }
                }

            postOperation(task)
        }

        /**
         * Allows an application to let the SDK know that a drive has started. A null packageName
         * is replaced by an internal one.
         */
        @JvmStatic
        fun startDrive(
            context: Context,
            packageName: String?,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        // A null package name is replaced by the internal one; the name is then
                        // passed in the tracking-id slot of startDriveInternal.
                        var packageName = packageName
                        if (packageName == null) {
                            packageName = "com.gallevo.sdk.internal"
                        }

                        SdkLogger.debug("GallevoImpl\$12", "doOnHandler", "Calling startDrive with %s", packageName)

                        val inst = getInstance(context)
                        if (inst == null) {
                            val result =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.SDK_NOT_SETUP,
                                    "Cannot call startDrive before setup.",
                                )
                            PublicApiUtility.logResultForUser(result)
                            return result
                        }

                        // Make an entry into the public api logger for diagnosis
                        val activityUpdateCount = "startDrive"
                        PublicApiMetricGenerator.sendEvent(context, activityUpdateCount)

                        // No period is started here, unlike startDriveWithInsurance.
                        return inst.startDriveInternal(context, packageName)
                    }
                }

            postOperation(task)
        }

        /**
         * Allows user to end their drive. For more details, see [.startDrive]
         */
        @JvmStatic
        fun stopManualDrive2(
            context: Context,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        SdkLogger.debug("GallevoImpl\$13", "doOnHandler", "Calling stopManualDrive")
                        val impl = getInstance(context)
                        if (impl == null) {
                            val result =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.SDK_NOT_SETUP,
                                    "Cannot call stopManualDrive before setup.",
                                )
                            PublicApiUtility.logResultForUser(result)
                            return result
                        }

                        // Make an entry into the public api logger for diagnosis
                        val activityUpdateCount = "stopManualDrive"
                        PublicApiMetricGenerator.sendEvent(context, activityUpdateCount)

                        // Stops whatever drive the engine holds, with no check of a tracking id or
                        // period.
                        val result = impl.stopDrive(context)
                        return result
                    }
                }

            postOperation(task)
        }

        @JvmStatic
        internal fun startPeriod(
            context: Context,
            period: TripPeriod?,
            trackingId: String?,
        ): GallevoOperationResult {
            var results: GallevoOperationResult

            // getInstance alone decides whether the period can start; callers have usually already
            // checked isSetup.
            val inst = getInstance(context)
            if (inst == null) {
                val result =
                    GallevoOperationResult.createError(
                        GallevoErrorCode.SDK_NOT_SETUP,
                        "Cannot call startInsurancePeriod before setup.",
                    )
                PublicApiUtility.logResultForUser(result)
                return result
            }

            // Each start first ends the current period through stopInsurancePeriod, which also
            // switches to AUTO_OFF. A failure there is returned, and the new period is not stored.
            results = stopInsurancePeriod(context)

            if (!results.isSuccess) {
                return results
            }

            // Period1 without a tracking id switches drive detection on.
            if (period == TripPeriod.Period1 && trackingId == null) {
                // A failed switch to AUTO_ON is returned before the period is stored, so the SDK
                // stays in AUTO_OFF with no stored period.
                val result = inst.setDriveDetectionMode(context, GallevoDriveDetectionMode.AUTO_ON)
                if (!result.isSuccess) {
                    return result
                }
            }

            // The period is stored before the `!!` on the next statement, so a null period is
            // written to preferences and then throws.
            inst.getPreferences().setInsurancePeriod(period)
            SdkLogger.debug(
                "GallevoImpl",
                "startInsurancePeriod",
                "Starting insurance period with id : " + period!!.name,
            )
            // The start event records the period and the current time; the sink is enabled right
            // after, so the write happens before the sink is enabled.
            inst.getDataSink().save(InsurancePeriodEvent(period, SdkClock.getCurrentTime(), InsurancePeriodEventType.Start))
            inst.getDataSink().setEnabled(true)

            results = GallevoOperationResult.createSuccess()
            return results
        }

        /**
         * Triggers a mock accident.
         *
         * @param mockAccidentInfo [GallevoMockAccidentConfiguration] object configuring the mock
         *     accident event
         */
        @JvmStatic
        fun triggerMockAccident(
            context: Context,
            mockAccidentInfo: GallevoMockAccidentConfiguration?,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        // The configuration is dereferenced in the log call, so a null
                        // configuration throws before the engine is even looked up.
                        SdkLogger.debug("GallevoImpl\$18", "doOnHandler", "Triggering mock accident with %s", mockAccidentInfo!!.toString())
                        val impl = getInstance(context)
                        if (impl == null) {
                            val result =
                                GallevoOperationResult.createError(
                                    GallevoErrorCode.SDK_NOT_SETUP,
                                    "Cannot trigger mock accident before setup.",
                                )
                            PublicApiUtility.logResultForUser(result)
                            return result
                        }

                        // Make an entry into the public api logger for diagnosis
                        val activityUpdateCount = "triggerMockAccident"
                        PublicApiMetricGenerator.sendEvent(context, activityUpdateCount)

                        // The actual mock accident is left entirely to the concrete engine.
                        return impl.triggerMockAccidentInternal(context, mockAccidentInfo)
                    }
                }

            postOperation(task)
        }

        /**
         * Returns the current SDK state
         *
         * @param stateCallback [GallevoStateCallback] object that will receive the state
         */
        @JvmStatic
        fun getGallevoStateAsync(
            context: Context,
            stateCallback: GallevoStateCallback,
        ) {
            // Both the handler and the state runnable are set up here. The state is computed on
            // the TaskRunner thread and then posted to the handler, so the callback may receive
            // null when the SDK is not set up.
            val handler: Handler = PublicApiUtility.createMainHandler()
            TaskRunner.postToHandler(
                Runnable {
                    // Get the state then post it to the handler
                    val state = getGallevoState(context)
                    handler.post(
                        Runnable {
                            stateCallback.onComplete(state)
                        },
                    )
                },
            )

            // Make an entry into the public api logger for diagnosis
            val methodName = "getGallevoState"
            // The metric is posted as a separate task, independent of the state delivery.
            TaskRunner.post(context, Runnable { PublicApiMetricGenerator.sendEvent(context, methodName) })
        }

        /**
         * Associates a new vehicle with the SDK.
         *
         * @param newVehicle
         * @return SUCCESS if vehicle was successfully associated else various error codes.
         * If this method does not return SUCCESS, then nothing was changed.
         */
        @JvmStatic
        fun associateVehicle(
            context: Context,
            newVehicle: GallevoVehicleInfo?,
        ): GallevoVehicleTaggingOperationResult {
            val prefsInstance = GallevoSharedPreferences.getInstance(context)
            if (isSetup(context)) {
                TaskRunner.post(context, Runnable { PublicApiMetricGenerator.sendEvent(context, "associateVehicle") })

                // Without the BLUETOOTH permission nothing is validated or stored.
                if (!PermissionUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
                    SdkLogger.debug("GallevoImpl", "associateVehicle", "Trying to associate a vehicle when bluetooth permission is revoked")
                    return GallevoVehicleTaggingOperationResult.BLUETOOTH_PERMISSION_REVOKED
                }

                // check if a valid vehicles
                if (newVehicle == null ||
                    !PublicApiUtility.isSafeString(newVehicle.vehicleId) ||
                    (newVehicle.vehicleId.length > 64) ||
                    !BluetoothAdapter.checkBluetoothAddress(newVehicle.bluetoothAddress)
                ) {
                    // Reached when the vehicle is null, its id fails isSafeString or is longer
                    // than 64 characters, or the address fails
                    // BluetoothAdapter.checkBluetoothAddress, which accepts only the upper-case
                    // colon form such as 00:11:22:AA:BB:CC.
                    return GallevoVehicleTaggingOperationResult.INVALID_GALLEVO_VEHICLE_INFO
                }

                // check if vehicle is already associated
                val vehicles = prefsInstance.getVehicleInfoList().toMutableList()
                // The conflict check runs before the limit check, so with two vehicles stored, a
                // duplicate id or address reports a conflict rather than the limit.
                if (!vehicles.isEmpty()) {
                    // check if vehicle id already exists or bluetooth address matches with
                    // existing record
                    for (vehicle in vehicles) {
                        // A match on either the vehicle id or the Bluetooth address counts as a
                        // conflict, so one address cannot be tied to two ids.
                        if (vehicle.vehicleId.equals(newVehicle.vehicleId) ||
                            vehicle.bluetoothAddress.equals(newVehicle.bluetoothAddress)
                        ) {
                            SdkLogger.debug("GallevoImpl", "associateVehicle", "Vehicle info %s conflicts with associated vehicle %s", newVehicle.toString(), vehicle.toString())
                            return GallevoVehicleTaggingOperationResult.ASSOCIATED_VEHICLE_CONFLICT
                        }
                    }
                }
                // At most two vehicles can be associated: with two stored, a third is refused, and
                // nothing is written.
                if (vehicles.size == 2) {
                    SdkLogger.debug("GallevoImpl", "associateVehicle", "Maximum number of associated vehicles reached")
                    return GallevoVehicleTaggingOperationResult.ASSOCIATED_VEHICLES_LIMIT_EXCEEDED
                }
                // Preferences are updated synchronously, so getAssociatedVehicles sees the new
                // vehicle at once, before the engine is told.
                vehicles.add(newVehicle)
                prefsInstance.setVehicleInfoList(vehicles)
                SdkLogger.debug("GallevoImpl", "associateVehicle", "Associated new vehicle: %s", newVehicle.toString())

                // Update the instance with the new vehicles.
                TaskRunner.post(
                    context,
                    Runnable {
                        // The engine and the vehicle tagger are updated later on the TaskRunner
                        // thread, using the same list object that was just stored.
                        val inst = getInstance(context)
                        if (inst != null) {
                            inst.setAssociatedVehicles(vehicles)
                            val tripVehicleManager = inst.getVehicleManager()
                            if (tripVehicleManager != null) {
                                tripVehicleManager.tripStats.defaultTagger.associateVehicle(newVehicle)
                            }
                        }
                    },
                )
                return GallevoVehicleTaggingOperationResult.SUCCESS
            }
            return GallevoVehicleTaggingOperationResult.SDK_NOT_SETUP
        }

        /**
         * Dissociate previously associated vehicle
         *
         * @param vehicleId of associated vehicle
         * @return SUCCESS if vehicle was successfully dissociated else various error codes.
         * If this method does not return SUCCESS, then nothing was changed.
         */
        @JvmStatic
        fun dissociateVehicle(
            context: Context,
            vehicleId: String?,
        ): GallevoVehicleTaggingOperationResult {
            val prefsInstance = GallevoSharedPreferences.getInstance(context)
            if (isSetup(context)) {
                TaskRunner.post(context, Runnable { PublicApiMetricGenerator.sendEvent(context, "dissociateVehicle") })
                // An id that fails isSafeString or is longer than 64 characters is refused before
                // the stored list is read.
                if (!PublicApiUtility.isSafeString(vehicleId) || (vehicleId!!.length > 64)
                ) {
                    return GallevoVehicleTaggingOperationResult.INVALID_VEHICLE_ID
                }

                // check if vehicle is already associated
                val vehicles = prefsInstance.getVehicleInfoList().toMutableList()
                // An empty stored list and an unknown id give the same VEHICLE_NOT_ASSOCIATED
                // result.
                if (vehicles.isEmpty()) {
                    return GallevoVehicleTaggingOperationResult.VEHICLE_NOT_ASSOCIATED
                }

                var vehicle: GallevoVehicleInfo? = null
                // Ids are compared exactly; the first match is the one removed.
                for (assocVehicle in vehicles) {
                    if (vehicleId == assocVehicle.vehicleId) {
                        vehicle = assocVehicle
                        break
                    }
                }
                if (vehicle == null) {
                    return GallevoVehicleTaggingOperationResult.VEHICLE_NOT_ASSOCIATED
                }

                // Remove this vehicle
                vehicles.remove(vehicle)
                // The shortened list is stored synchronously; the engine and tagger catch up on
                // the TaskRunner thread.
                prefsInstance.setVehicleInfoList(vehicles)
                SdkLogger.debug("GallevoImpl", "dissociateVehicle", "Dissociated vehicle: %s", vehicle.toString())

                TaskRunner.post(
                    context,
                    Runnable {
                        // If no engine exists when the runnable runs, only the preferences change
                        // takes effect.
                        val inst = getInstance(context)
                        if (inst != null) {
                            // Update with new set of associated vehicles
                            inst.setAssociatedVehicles(vehicles)
                            val tripVehicleManager = inst.getVehicleManager()
                            if (tripVehicleManager != null) {
                                tripVehicleManager.tripStats.defaultTagger.dissociateVehicle(vehicleId)
                            }
                        }
                    },
                )

                return GallevoVehicleTaggingOperationResult.SUCCESS
            }

            return GallevoVehicleTaggingOperationResult.SDK_NOT_SETUP
        }

        private fun instrumentTeardownApi(
            context: Context,
        ) {
            // The configuration is read so its SDK key can authorize the upload; without a stored
            // configuration, nothing is sent.
            val prefs: GallevoSharedPreferences = GallevoSharedPreferences.getInstance(context)
            val config = prefs.getGallevoConfiguration()
            if (config == null) {
                SdkLogger.debug(GALLEVO_IMPL, "instrumentTeardownApi", "Skipping teardown instrumentation. Gallevo " + "configuration is null.")
                return
            }

            val key: String? = config.sdkKey

            // The key carries "metricType" : 14 and the value is:
            // {
            //   "teardown" : {
            //     "total" : 1
            //   }
            // }

            val debugBody = JSONArray()
            val usageKind = UsageKind.PublicApiInstrumentation

            try {
                val metricGenTs = SdkClock.getCurrentTime()
                // The key object starts from TripEventLogger.buildBaseEvent, with the same time
                // passed for both of its timestamps.
                val metric: JSONObject =
                    TripEventLogger.buildBaseEvent(prefs, metricGenTs, metricGenTs)
                metric.put("metricType", 14)

                val counts =
                    JSONObject().put(
                        "total",
                        1,
                    )

                val teardownMetric = JSONObject()
                teardownMetric.put("teardown", counts)

                // The item's type, key and value are copied into a plain JSON object, because the
                // upload body is a JSON array of such objects, here holding exactly one.
                val item = DebugDataStore.DebugItem("SdkMetric", metric, teardownMetric)
                val json = JSONObject()
                json.put("type", item.type)
                json.put("key", item.keyJson)
                json.put("value", item.valueJson)
                debugBody.put(json)
            } catch (e: JSONException) {
                SdkLogger.debug(GALLEVO_IMPL, "instrumentTeardownApi", "Skipping teardown instrumentation. Unable to create json: %s", e.message)
                return
            }

            // Sent only when the network is connected; otherwise the metric is dropped, with no
            // retry from this code.
            if (SdkUtils.isNetworkConnected(context)) {
                // The usage kind name, the JSON-encoded debug_data path, the body, the SDK key and
                // the timeout 5000 are passed to a single post call on the current thread.
                HttpHelper.postJsonArrayWithTimeout(
                    usageKind.toString(),
                    context,
                    "/v1/debug_data?encoding_format=json",
                    debugBody,
                    key,
                    5000,
                )
            }
        }

        private fun instrumentSdkHealthPoint(
            context: Context,
            impl: GallevoImpl2,
        ) {
            // Uses the engine's data sink, so this has to run before tearDown releases the engine
            // state.
            val healthStore: DataStore = impl.getDataSink()
            val point: SdkHealth = SdkHealthTask.buildSnapshot(context, GallevoSharedPreferences.getInstance(context))
            // The snapshot reflects the current state but is marked as not set up, because it
            // records the teardown that follows.
            point.isSetup = false
            healthStore.save(point)

            SdkLogger.debug(GALLEVO_IMPL, "instrumentSdkHealthPoint", "Saving SdkHealthPoint before teardown: %s", point.toString())
        }

        /**
         * Wipes out the stored data of the SDK. Denied while the SDK is set up.
         */
        @JvmStatic
        fun wipeOut(
            context: Context,
            callback: GallevoOperationCallback?,
        ) {
            val task: OperationTask =
                object : OperationTask(callback) {
                    override fun execute(): GallevoOperationResult {
                        // Wipe out is only allowed when the SDK is not set up.
                        val isSdkRunning = isSetup(context)
                        // Wipe-out is refused whenever isSetup is true, so the app must tear down
                        // first. Once the preferences are cleared, isSetup turns false.
                        if (isSdkRunning) {
                            SdkLogger.debug("GallevoImpl\$17", "doOnHandler", "Wipe out request denied since SDK is setup")
                            return GallevoOperationResult.createError(
                                GallevoErrorCode.GALLEVO_SDK_NOT_TORN_DOWN,
                                "Cannot wipe out while sdk is running.",
                            )
                        }

                        // Clearing the preferences removes the setup flags, configuration,
                        // vehicles, session and period in one step.
                        GallevoSharedPreferences.getInstance(context).clear()

                        // Delete all databases
                        val dbs = context.databaseList()
                        // Only databases whose names start with the SDK prefix are deleted; the
                        // app's own databases are kept.
                        for (db in dbs) {
                            if (db.startsWith("com.gallevo.sdk.db.")) {
                                context.deleteDatabase(db)
                            }
                        }

                        // Listener lists are cleared for each log level, so no earlier log
                        // listener survives the wipe.
                        for (logLevel in LogLevel2.entries) {
                            logLevel
                                .listeners
                                .clear()
                        }

                        // Metric generators are stopped before their files and directory are
                        // deleted below.
                        MetricsDispatcher.stopGenerators(context)

                        // The whole SDK directory is removed recursively, including the region
                        // file that setup checks for a region switch.
                        PublicApiUtility.deleteRecursively(SdkUtils.getSdkDirectory(context))

                        // Transit files live directly in the files directory, so they are removed
                        // by name prefix rather than with the SDK directory.
                        SdkUtils.deleteFileWithPrefix(
                            context.filesDir,
                            "gallevo_transit_",
                        )

                        return GallevoOperationResult.createSuccess()
                    }
                }

            postOperation(task)
        }

        /**
         * An operation that runs on the worker thread and reports its result to an optional callback.
         */
        private abstract class OperationTask(private val callback: GallevoOperationCallback?) {
            /**
             * Implement this method to execute the operation.
             */
            abstract fun execute(): GallevoOperationResult

            /**
             * Deliver result for this operation to the callback, if any.
             */
            fun deliverResult(result: GallevoOperationResult) {
                // A null callback, as used by the feedback calls, drops the result silently.
                callback?.onCompletion(result)
            }
        }

        /**
         * Every asynchronous entry point goes through this method: the task runs on the TaskRunner
         * thread, and its result is posted back to the handler returned by createMainHandler.
         */
        private fun postOperation(task: OperationTask) {
            // The handler is created on the caller's thread before the task is queued, so the
            // result is delivered through a handler that exists already when execute runs.
            val handler: Handler = PublicApiUtility.createMainHandler()
            // execute runs first, then deliverResult is posted, so the callback always runs after
            // the operation has finished.
            TaskRunner.postToHandler(
                Runnable {
                    // Execute the operation on the worker thread
                    val result = task.execute()

                    // Deliver the result through the app handler
                    if (!handler.post(
                            Runnable { task.deliverResult(result) },
                        )
                    ) {
                        // Handler.post returns false when its looper is quitting; the result is
                        // then only logged, and the callback is never called.
                        SdkLogger.debug(
                            "GallevoImpl\$26",
                            "run",
                            "Failed to post result to app handler %s",
                            handler.looper.thread.name,
                        )
                    }
                },
            )
        }

        /**
         * Computes an id for the driver from the application id, the developer provided driver id,
         * the device identifier, the package name and the region.
         *
         * @param packageName of the application
         * @param applicationId the application id taken from the sdk key
         * @param developerProvidedDriverId string id of the developer
         * @param deviceIdentifier id which binds developerProvidedDriverId with the device
         * @param region of the configuration
         * @return the computed driver id, or null if the digest algorithm is unavailable.
         */
        @Throws(NullPointerException::class)
        private fun computeDriverId(
            packageName: String?,
            applicationId: String?,
            developerProvidedDriverId: String?,
            deviceIdentifier: String?,
            region: GallevoRegion?,
        ): String? {
            // The digest is fed in a fixed order, so the same five inputs always produce the same
            // id, and changing any one of them changes the id.
            var digest: MessageDigest? = null
            try {
                // A null in any input throws NullPointerException, which is not caught here; only
                // a missing algorithm is caught.
                digest = MessageDigest.getInstance("SHA1")
                // Each string is added as UTF-8 bytes, with no separator between the parts.
                digest!!.update(applicationId!!.toByteArray(StandardCharsets.UTF_8))
                digest.update(developerProvidedDriverId!!.toByteArray(StandardCharsets.UTF_8))
                digest.update(deviceIdentifier!!.toByteArray(StandardCharsets.UTF_8))
                digest.update(packageName!!.toByteArray(StandardCharsets.UTF_8))
                val id =
                    when (region!!.ordinal) {
                        // Region ordinal 0 adds no bytes; ordinal 1 adds the two bytes of "eu", so
                        // the same driver gets different ids in the two regions.
                        0 -> {
                            ""
                        }

                        1 -> {
                            "eu"
                        }

                        else -> {
                            // Any other region ordinal throws IllegalStateException, which is not
                            // caught here and reaches the caller of setupInBackgroundThread.
                            throw IllegalStateException("Unexpected value: $region")
                        }
                    }
                digest.update(id.toByteArray(StandardCharsets.UTF_8))

                // The SHA-1 digest is 20 bytes long.
                val generatedBytes = digest.digest()
                // Only the first 9 bytes of the digest are encoded.
                val offset = 0
                // The 9 bytes taken from the start of the digest encode to exactly 12 URL-safe
                // Base64 characters, because 9 is a multiple of 3.
                val length = 9
                var encoded =
                    Base64.encodeToString(
                        generatedBytes,
                        offset,
                        length,
                        Base64.URL_SAFE or Base64.NO_WRAP,
                    )

                // Any "=" padding is replaced by "-".
                encoded = encoded.replace("=", "-")
                // The returned id is the value setupInBackgroundThread stores with setDriverId.
                return encoded
            } catch (e: NoSuchAlgorithmException) {
                SdkLogger.debug(
                    "PublicAPIUtility",
                    "computeDriverId",
                    Gallevo::class.java.getName() +
                        ":Invalid algorithm for computing digest",
                    e,
                )
            }
            // Only a missing digest algorithm reaches this line, and setup turns the null into
            // GALLEVO_SDK_ERROR.
            return null
        }
    }
}
