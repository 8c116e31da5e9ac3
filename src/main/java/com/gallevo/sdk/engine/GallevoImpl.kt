/*
 * Implements the SDK's core behaviour on Android. It sets up drive detection, starts and stops
 * manual drives, records driver details and feedback in a local DataStore, and tears everything
 * down. Activity, location and geofence detectors, in Google and HMS variants, are built lazily by
 * getter methods and fall back to no-op objects when the needed services are absent. A TripManager
 * session is created on demand by recordMetric, which first starts the service and may block on a
 * lock until another thread notifies it. Setup flows from onSetupComplete into onStop, which
 * reconnects detection for each configured mode; tearDown reverses this and clears shared state
 * and settings.
 */
package com.gallevo.sdk.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.work.Data
import com.gallevo.sdk.ActiveDriveInfo
import com.gallevo.sdk.GallevoConfiguration
import com.gallevo.sdk.GallevoDriveDetectionMode
import com.gallevo.sdk.GallevoDriverAttributes
import com.gallevo.sdk.GallevoErrorCode
import com.gallevo.sdk.GallevoMockAccidentConfiguration
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.GallevoRegion
import com.gallevo.sdk.GallevoVehicleInfo
import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.data.DeviceInfo
import com.gallevo.sdk.data.Driver
import com.gallevo.sdk.data.InsurancePeriodEvent
import com.gallevo.sdk.data.feedback.EventFeedback
import com.gallevo.sdk.data.feedback.TripFeedback
import com.gallevo.sdk.manager.DriveDetectionStateMonitor
import com.gallevo.sdk.manager.CollisionEventHandler
import com.gallevo.sdk.manager.CollisionUploader
import com.gallevo.sdk.manager.DriveInfoHolder
import com.gallevo.sdk.manager.DriveInfoRegistry
import com.gallevo.sdk.manager.GeofenceHandler
import com.gallevo.sdk.manager.GeofenceManager
import com.gallevo.sdk.manager.Scheduler
import com.gallevo.sdk.manager.SdkMonitor
import com.gallevo.sdk.manager.SdkStartupHelper
import com.gallevo.sdk.manager.SettingsPolicy
import com.gallevo.sdk.manager.TripEventLogger
import com.gallevo.sdk.manager.TripLifecycle
import com.gallevo.sdk.manager.TripManager
import com.gallevo.sdk.manager.GallevoSettingsManager
import com.gallevo.sdk.receiver.SetupReceiver
import com.gallevo.sdk.services.PreferentialJobScheduler
import com.gallevo.sdk.services.ServiceController
import com.gallevo.sdk.services.GallevoService
import com.gallevo.sdk.utilities.DeviceManufacturerUtil
import com.gallevo.sdk.utilities.LogLevel2
import com.gallevo.sdk.utilities.NativeLibraryLoader
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.PublicApiUtility
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Must be used from the main looper, and instances come only from createInstance because the
 * constructor is private. Several methods block on the lock objects wipeLock, setupLock,
 * sessionLock and teardownLock until another thread notifies them.
 */
class GallevoImpl private constructor(context: Context) : GallevoImpl2() {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs first
     * and the native library is loaded before the DataStore below is opened.
     */
    init {
        SdkUtils.assertOnMainLooper()
        NativeLibraryLoader.initialize(context)
    }

    /**
     * Holds the current drive session. It is null until recordMetric creates one, and shutdown and
     * tearDown reset it to null.
     */
    private var driveSession: TripManager? = null

    /**
     * Built lazily by getTripManager from the DataStore's debug store.
     */
    private var locationTracker: TripEventLogger? = null
    private var activityDetector: SettingsPolicy? = null
    private var hmsActivityDetector: SettingsPolicy? = null
    private var fallbackLocationDetector: TripLifecycle? = null
    private var geofenceManager: GeofenceHandler? = null
    private var hmsGeofenceManager: GeofenceHandler? = null
    /**
     * Set through setListener; getManager returns it and getCurrentDrive reads the active drive
     * from it, so both give null before a holder is set.
     */
    private var activeDrive: DriveInfoHolder? = null

    private val appContext = context.applicationContext
    private val settings = GallevoSharedPreferences.getInstance(appContext)
    /**
     * Opened for the stored driver id at construction. tearDown flushes, closes and nulls it,
     * after which every database?. write in this class is skipped.
     */
    private var database: DataStore? = DataStore.open(appContext, settings.getDriverId())

    /**
     * Must stay declared before tripManager. The tripManager initializer calls
     * getDriveSessionManager, which fills this field, and a null initializer placed later would
     * overwrite that value.
     */
    private var backgroundExecutor: Scheduler? = null
    private var workScheduler: PreferentialJobScheduler? = null
    /**
     * Built at construction with the trip event logger and the scheduler, so both lazy getters
     * already run during construction.
     */
    private var tripManager: GallevoSettingsManager? = GallevoSettingsManager(settings, getTripManager(), getDriveSessionManager())
    private var driveManager: DriveDetectionStateMonitor? = DriveDetectionStateMonitor(context, settings, tripManager)
    /**
     * Captures the DataStore reference present at construction; tearDown stops it before the
     * DataStore is closed.
     */
    private val lifecycleHandler = MetricsDispatcher(appContext, database)

    /**
     * Acts only in AUTO_ON mode. For each configured detection mode it starts or refreshes the
     * matching detector; in any other mode it does nothing.
     */
    private fun checkDetectionModeConnections() {
        if (settings.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {
            SdkHelpers.getModes(settings.getSdkConfig()).forEach { mode ->
                // Dispatch on the position of the mode in DetectionMode
                when (mode.ordinal) {
                    // Waits on the Google activity detector first, then starts HMS activity
                    // updates.
                    0 -> {
                        waitForActivityStop()
                        getHmsActivityDetector().startActivityUpdates(appContext)
                    }
                    1 -> {
                        // Creates the drive session if none exists yet, using the
                        // no-activity-displacement start reason.
                        recordMetric(
                            source = 4,
                            sensorCondition = DetectionState.HIGH_POWER_READY_FOR_DRIVE,
                            trackingId = null,
                            activityTransition = ActivityTransition(TripStartReason.NoActivityDisplacement)
                        )
                    }
                    2 -> {
                        resumeTracking()
                    }
                    3 -> {
                        // Registers Google geofences, then HMS geofences; each call returns early
                        // when its geofences are already active.
                        startTracking()
                        pauseTracking()
                    }
                    4 -> {
                        // When isDriving reports a geofence mode, geofences are registered.
                        // Otherwise any set earlier, marked by a timestamp other than -1, are
                        // removed.
                        if (isDriving()) {
                            startTracking()
                            pauseTracking()
                        } else {
                            if (settings.getLastGeofenceAdditionTimestamp() != -1L) {
                                getGeofenceManager().unregisterGeofences(appContext)
                            }
                            if (settings.getLastHmsGeofenceAdditionTimestamp() != -1L) {
                                getHmsGeofenceManager().unregisterGeofences(appContext)
                            }
                        }
                    }
                    else -> {
                        // An unknown ordinal is logged and then handled like ordinal 0.
                        SdkLogger.debug(
                            "ProdGallevoImpl",
                            "checkConfigAndSetUpLocationAndActivityConnections",
                            "Unsupported trip detection mode: %s", mode
                        )
                        waitForActivityStop()
                        getHmsActivityDetector().startActivityUpdates(appContext)
                    }
                }
            }
        }
    }

    /**
     * True only when the config lists NoGoogleActivityRecognitionMode and detection is AUTO_ON;
     * initialize and onStart both depend on this.
     */
    private fun isNoActivityRecognitionAutoMode(): Boolean {
        return SdkHelpers.containsDetectionMode(settings.getSdkConfig(), DetectionMode.NoGoogleActivityRecognitionMode)
                && settings.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON
    }

    /**
     * Rebuilds the driver details from stored settings and passes them to initializeSdk, which
     * saves a new Driver only when the derived key has changed. Both the SDK config and the
     * configuration must be stored, since both are read with !!.
     */
    private fun saveDriverAttributes() {
        initializeSdk(
            SdkHelpers.parseSdkKey(settings.getSdkConfig()!!.sdkKey).applicationId,
            settings.getGallevoConfiguration()!!,
            PublicApiUtility.getAndroidId(appContext),
            DeviceInfo.detect(appContext),
            settings.getInternalDriverAttributes()
        )
    }

    /**
     * Used for ordinal 0 and for unknown modes before HMS activity updates start.
     */
    private fun waitForActivityStop() {
        synchronized(wipeLock) {
            // Waits only when startActivityUpdates reports true, and relies on another thread
            // notifying wipeLock. An interrupt ends the wait silently and the caller carries on.
            if (getActivityDetector().startActivityUpdates(appContext)) {
                try {
                    (wipeLock as java.lang.Object).wait()
                } catch (ie: InterruptedException) {
                    // no-op
                }
            }
        }
    }

    /**
     * Releases the session, restarts the monitor and stops every service. It then calls
     * initialize, which builds a new session again when the no-activity-recognition auto mode is
     * set.
     */
    override fun shutdown() {
        driveSession?.release()
        driveSession = null
        SdkMonitor.getInstance().start(appContext)
        ServiceController.stopAll(appContext)
        initialize()
    }

    override fun refreshSettings() {
        saveDriverAttributes()
    }

    /**
     * Returns true when skipFileWrite is set or the region file was written. Returns false when
     * writing hit a JSON or IO error.
     */
    override fun setRegion(context: Context, region: GallevoRegion, skipFileWrite: Boolean): Boolean {
        if (!skipFileWrite) {
            try {
                saveRegionToFile(context, region)
            } catch (e: JSONException) {
                return false
            } catch (e: IOException) {
                return false
            }
        }
        return true
    }

    /**
     * Must run on the main looper. It validates setup and the tracking id, ends a drive running
     * under a different id, makes sure a session exists and then starts a manual drive.
     */
    override fun startDriveInternal(context: Context, trackingId: String?): GallevoOperationResult {
        SdkUtils.assertOnMainLooper()
        if (!isSetup(context)) {
            val gallevoOperationResult = GallevoOperationResult.createError(
                GallevoErrorCode.SDK_NOT_SETUP,
                "Cannot call startDrive before setup."
            )
            PublicApiUtility.logResultForUser(gallevoOperationResult)
            return gallevoOperationResult
        }
        var validTrackingId: String
        // Null and empty ids are rejected before the safe-string check runs.
        if (trackingId == null || "" == trackingId) {
            val gallevoOperationResult = GallevoOperationResult.createError(
                GallevoErrorCode.INVALID_TRACKING_ID,
                "Tracking id of a drive cannot be null or empty."
            )
            PublicApiUtility.logResultForUser(gallevoOperationResult)
            return gallevoOperationResult
        } else if (!PublicApiUtility.isSafeString(trackingId)) {
            val gallevoOperationResult = GallevoOperationResult.createError(
                GallevoErrorCode.INVALID_TRACKING_ID,
                "Not a valid tracking id. Please look at Gallevo.isValidInputParameter(String) for list of disallowed characters in tracking id."
            )
            PublicApiUtility.logResultForUser(gallevoOperationResult)
            return gallevoOperationResult
        } else {
            // Ids longer than 64 characters are cut: a 100-character id keeps its first 64
            // characters, while a 10-character id is kept whole.
            validTrackingId = trackingId.substring(0, Math.min(trackingId.length, 64))
        }

        // Starting again with the same id keeps the current drive. Only a different stored id
        // triggers stopDrive, which also clears the stored id.
        if (settings.getTrackingId() != null && settings.getTrackingId() != validTrackingId) {
            // stop the ongoing drive with a different tracking id
            stopDrive(context)
        }

        var currentDriveSession = driveSession
        if (currentDriveSession == null) {
            // recordMetric creates a session only when none exists, so the local copy is read
            // again afterwards to see whether one was created.
            recordMetric(
                source = 2,
                sensorCondition = DetectionState.MANUAL_DRIVE,
                trackingId = validTrackingId,
                activityTransition = ActivityTransition(TripStartReason.Manual)
            )
            // Locally get reference to the session.
            currentDriveSession = driveSession
            // If the first call still left no session, recordMetric is called once more, and
            // startManualDrive is not called on this path.
            if (currentDriveSession == null) {
                // No session was created, try once more.
                recordMetric(
                    source = 2,
                    sensorCondition = DetectionState.MANUAL_DRIVE,
                    trackingId = validTrackingId,
                    activityTransition = ActivityTransition(TripStartReason.Manual)
                )
            } else {
                currentDriveSession.startManualDrive(validTrackingId)
            }
        } else {
            currentDriveSession.startManualDrive(validTrackingId)
        }
        // The id is stored on every path that reaches here; stopDrive later acts only if a session
        // also exists.
        settings.setTrackingId(validTrackingId)
        SdkLogger.debug("ProdGallevoImpl", "startDrive", "Starting drive with tracking id : $validTrackingId")
        return GallevoOperationResult.createSuccess()
    }

    override fun getManager() = activeDrive

    override fun getContext() = appContext

    /**
     * Requires an open DataStore; the field is null after tearDown.
     */
    override fun getDataSink(): DataStore = database!!

    /**
     * Creates the logger on first use and reuses it afterwards.
     */
    override fun getTripManager(): TripEventLogger {
        if (locationTracker == null){
            locationTracker = TripEventLogger(database!!.getDebugDataStore(), settings)
        }
        return locationTracker!!
    }

    /**
     * Chooses the Google geofence manager when Play Services is available and a no-op listener
     * otherwise. The choice is cached until tearDown clears it.
     */
    override fun getGeofenceManager(): GeofenceHandler {
        if (geofenceManager == null) {
            geofenceManager = if (PublicApiUtility.isGooglePlayServicesAvailable2(appContext)) {
                GeofenceManager(appContext)
            } else {
                NullGeofenceListener()
            }
        }
        return geofenceManager!!
    }

    /**
     * Uses the HMS activity service only when the HMS version is supported and mobile services are
     * available; otherwise it uses a no-op detector. The result is cached after the first call.
     */
    override fun getHmsActivityDetector(): SettingsPolicy {
        if (hmsActivityDetector == null) {
            val hmsDataService = if (PublicApiUtility.isHmsVersionSupported() &&
                PublicApiUtility.isMobileServicesAvailable(appContext)
            ) {
                PublicApiUtility.getHmsDataService()
            } else {
                null
            }

            hmsActivityDetector = hmsDataService?.let { service ->
                HmsActivityManager(service.hmsActivityService)
            } ?: NoOpManagerListener()
        }
        return hmsActivityDetector!!
    }

    /**
     * Unlike the HMS activity detector, this checks only that mobile services are available, not
     * the HMS version.
     */
    override fun getHmsGeofenceManager(): GeofenceHandler {
        if (hmsGeofenceManager == null) {
            val mobileService = if (PublicApiUtility.isMobileServicesAvailable(appContext)) {
                PublicApiUtility.getHmsDataService()
            } else {
                null
            }
            hmsGeofenceManager = mobileService?.let { service ->
                HmsGeofenceManager(appContext, service.hmsGeofenceService)
            } ?: NullGeofenceListener()
        }
        return hmsGeofenceManager!!
    }

    /**
     * Ends a manual drive; must run on the main looper and only after setup.
     */
    override fun stopDrive(context: Context): GallevoOperationResult {
        SdkUtils.assertOnMainLooper()
        if (!isSetup(context)) {
            val gallevoOperationResult = GallevoOperationResult.createError(
                GallevoErrorCode.SDK_NOT_SETUP,
                "Cannot call stopManualDrive before setup."
            )
            PublicApiUtility.logResultForUser(gallevoOperationResult)
            return gallevoOperationResult
        }

        // Ignore double stop
        if (settings.getTrackingId() == null || "" == settings.getTrackingId() || driveSession == null) {
            // A missing or empty stored id, or a missing session, means there is nothing to stop,
            // so a second call returns NO_MANUAL_DRIVE.
            val gallevoOperationResult = GallevoOperationResult.createError(
                GallevoErrorCode.NO_MANUAL_DRIVE,
                "No active drive present. stopManualDrive() ignored."
            )
            PublicApiUtility.logResultForUser(gallevoOperationResult)
            return gallevoOperationResult
        }

        driveSession!!.stopManualDrive()
        SdkLogger.debug("ProdGallevoImpl", "stopManualDrive", "Stopped manual drive")
        // Clearing the id means a later startDrive with any id skips its stop step.
        settings.setTrackingId(null)
        return GallevoOperationResult.createSuccess()
    }

    /**
     * Built once by LocationProviderFactory and reused until tearDown clears it.
     */
    override fun getLocationManager(): TripLifecycle {
        if (fallbackLocationDetector == null) {
            fallbackLocationDetector = LocationProviderFactory.createLocationProvider(appContext)
        }
        return fallbackLocationDetector!!
    }

    /**
     * Undoes setup in a fixed order: detectors, session, insurance period, scheduled work,
     * dispatcher, scheduler, DataStore, shared registries, the setup alarm and the setup flags,
     * then the monitor, service, settings and log sinks. Returns success whether or not the SDK
     * was set up.
     */
    override fun tearDown(context: Context): GallevoOperationResult {
        if (!GallevoSharedPreferences.getInstance(context).isSdkSetupInternally()) {
            // SDK not already setup. Do nothing.
            SdkLogger.debug("ProdGallevoImpl", "teardown", "Calling teardown: SDK not setup or already torn down.")
            return GallevoOperationResult.createSuccess()
        }
        SdkLogger.info("ProdGallevoImpl", "teardown", "SDK teardown")

        SdkLogger.debug("ProdGallevoImpl", "teardownInternal", "Calling teardownInternal")

        if (!GallevoSharedPreferences.getInstance(context).isSdkSetupInternally()) {
            SdkLogger.debug("ProdGallevoImpl", "teardownInternal", "Calling teardownInternal: SDK not setup or already torn down.")
            // SDK not already setup. Do nothing.
        } else {
            // Each getter builds its detector if it was never built, so teardown reaches detectors
            // that were never used. The field is then nulled so the next getter call creates a
            // fresh one.
            getActivityDetector().teardownActivityUpdates(context)
            activityDetector = null

            getLocationManager().stopLocationUpdates(context)
            fallbackLocationDetector = null

            getGeofenceManager().unregisterGeofences(context)
            geofenceManager = null

            getHmsActivityDetector().teardownActivityUpdates(context)
            hmsActivityDetector = null

            getHmsGeofenceManager().unregisterGeofences(context)
            hmsGeofenceManager = null

            driveSession?.discard()
            driveSession = null

            ServiceController.startService(appContext, 3)

            // stop any active period
            stopPeriod()

            // Stopped here because it holds the DataStore reference, which is closed further down.
            lifecycleHandler.stop()

            val ps = PreferentialJobScheduler.getInstance(context)
            // Cancels all scheduled jobs, and also the one-time job that onSetupComplete queued
            // under the gallevo_lame_duck tag.
            ps.cancelAll()
            ps.cancelByTag("gallevo_lame_duck")

            driveManager = null

            // Must run before tripManager is set to null below, because it is reached through !!.
            tripManager!!.cancelSettingsCheck()

            // Blocks the calling thread until the dispatcher has shut down.
            runBlocking {
                shutdownDispatcher(GallevoDispatcher.getInstance(context))
            }

            backgroundExecutor?.let { executor ->
                executor.cancelAll(TimeUnit.SECONDS.toMillis(5))
                backgroundExecutor = null
            }

            tripManager = null

            // The DataStore is flushed first so queued writes are stored, then closed while this
            // thread holds the DataStore's monitor.
            database?.let { db ->
                db.flush(true)
                synchronized(db) {
                    db.close()
                }
                DataStore.releaseAll()
                database = null
            }

            // Clears the process-wide drive state and the collision uploader instance so a later
            // setup starts empty.
            DriveInfoRegistry.DriveInfoMap.clear()
            CollisionUploader.setInstance(null)

            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            SdkLogger.debug("SetupAlarmManager", "unsetAlarm", "Stopping setupAlarm")
            // AlarmManager cancels only alarms whose PendingIntent matches this one, so the
            // receiver, request code 0 and the flag used here decide which alarm is removed.
            alarmManager.cancel(PendingIntent.getBroadcast(appContext, 0, Intent(appContext, SetupReceiver::class.java), PendingIntent.FLAG_IMMUTABLE))

            // Clearing both setup flags makes a second tearDown call take the early return at the
            // top.
            GallevoSharedPreferences.getInstance(context).setSdkSetupExternally(false)
            GallevoSharedPreferences.getInstance(context).setSdkSetupInternally(false)
            GallevoSharedPreferences.clearCachedValues()
        }
        SdkMonitor.getInstance().stop(context)
        context.stopService(Intent(context, GallevoService::class.java))
        settings.clear()
        // Removes the sink from every log level, so nothing is logged through them after teardown.
        LogLevel2.values().forEach { level -> level.setSink(null) }
        SdkLogger.info("ProdGallevoImpl", "teardown", "Gallevo is torn down.")
        // Clears the stored instance, so the next one must be created again.
        instance = null

        return GallevoOperationResult.createSuccess()
    }

    /**
     * Returns the current drive session, or null when none has been created.
     */
    override fun getVehicleManager(): TripManager? = driveSession

    /**
     * Uses the Google activity manager when Play Services is available and a no-op detector
     * otherwise; the result is cached until tearDown.
     */
    override fun getActivityDetector(): SettingsPolicy {
        if (activityDetector == null) {
            activityDetector = if (PublicApiUtility.isGooglePlayServicesAvailable2(appContext)) {
                UserActivityManager(appContext)
            } else {
                NoOpManagerListener()
            }
        }
        return activityDetector!!
    }

    /**
     * Requires driveManager, which tearDown sets to null.
     */
    override fun getSettingsManager(): DriveDetectionStateMonitor = driveManager!!

    override fun getCurrentDrive(): ActiveDriveInfo? = activeDrive?.getDriveInfo()

    /**
     * Requires tripManager, which tearDown sets to null.
     */
    override fun getInsurancePeriod(): GallevoSettingsManager = tripManager!!

    /**
     * Acts only in the no-activity-recognition auto mode. It creates a session if none exists;
     * otherwise it restarts the session's sensors by stopping and then starting them.
     */
    override fun onStart() {
        if (isNoActivityRecognitionAutoMode()) {
            if (driveSession == null) {
                initialize()
            } else {
                driveSession?.stopSensors()
                driveSession?.startSensors()
            }
        }
    }

    /**
     * True only in AUTO_ON mode when the SDK config enables Bluetooth trip start and the stored
     * configuration enables it too. A missing config or flag gives false, and the configuration is
     * read with !! once the flag is true.
     */
    override fun isRunning(): Boolean {
        if (settings.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {
            val sdkConfig = settings.getSdkConfig()
            sdkConfig?.tripDetection?.bluetoothTripStartEnabled?.let { btDriveStart ->
                if (btDriveStart && settings.getGallevoConfiguration()!!.enabledBluetoothDriveStart) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * True in AUTO_ON mode when the config lists Geofence, or lists DeviceBasedGeofence and the
     * device is a Huawei device or lacks location permission. For example, DeviceBasedGeofence on
     * a non-Huawei device with location permission gives false. startTracking, pauseTracking and
     * mode ordinal 4 use this to decide on geofences.
     */
    override fun isDriving(): Boolean {
        if (settings.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {
            val sdkConfig = settings.getSdkConfig()
            val hasLocationPermission = PermissionUtils.hasLocationPermission(appContext)
            if (sdkConfig != null){
                val modes = SdkHelpers.getModes(sdkConfig)
                if (modes.contains(DetectionMode.Geofence) ||
                    (modes.contains(DetectionMode.DeviceBasedGeofence) &&
                            (DeviceManufacturerUtil.isHuawei() || !hasLocationPermission))){
                    return true
                }
            }
        }
        return false
    }

    /**
     * Runs after setup. It schedules five recurring job types and queues a cleanup for databases
     * left by other driver ids, then connects detection and starts the service through onStop.
     */
    override fun onSetupComplete() {
        if (workScheduler == null) {
            workScheduler = PreferentialJobScheduler.getInstance(appContext)
        }

        val scheduler = workScheduler!!

        scheduler.scheduleType(PreferentialJobScheduler.JobType.UPLOAD, null, false)
        scheduler.scheduleType(PreferentialJobScheduler.JobType.CLEANUP, null, false)
        scheduler.scheduleType(PreferentialJobScheduler.JobType.KILL_SWITCH_POLLER, null, false)
        scheduler.scheduleType(PreferentialJobScheduler.JobType.RESET_CONNECTIONS, null, false)
        scheduler.scheduleType(PreferentialJobScheduler.JobType.SDK_HEALTH, null, false)

        // Needs a stored driver id. The list holds ids from other SDK database files, excluding
        // this driver's own id.
        val driverIds: List<String> = getTripIds(settings.getDriverId()!!)
        val lameDuckWork = LameDuckCleanUpTask.constraints
        if (driverIds.isNotEmpty()) {
            // The ids are joined with commas, so the ids a and b become a,b under
            // driver_ids_bundle_key. No job is queued when the list is empty.
            val lameDuckData = Data.Builder()
                .putString("driver_ids_bundle_key", TextUtils.join(",", driverIds))
                .build()
            scheduler.scheduleOneTime("gallevo_lame_duck", 3600, LameDuckCleanUpTask.constraints, lameDuckData)
        }
        onStop()
    }

    /**
     * Reconnects detection, makes sure the service is running, starts the monitor when needed,
     * runs the settings check and starts the startup helper.
     */
    override fun onStop() {
        checkDetectionModeConnections()

        // The check is repeated inside the lock so only one caller starts the service. Whenever
        // the outer check found the service stopped, the caller then waits on setupLock until
        // another thread notifies it, even if another caller started the service meanwhile; an
        // interrupt ends the wait.
        if (!PermissionUtils.isServiceRunning()) {
            synchronized(setupLock) {
                if (!PermissionUtils.isServiceRunning()) {
                    SdkLogger.debug(
                        "GallevoServiceManager",
                        "startGallevoService",
                        "Starting gallevo service with command %d", 1
                    )
                    appContext.startService(
                        Intent(
                            appContext,
                            GallevoService::class.java
                        ).putExtra("calledFrom", 1)
                    )
                }

                try {
                    (setupLock as java.lang.Object).wait()
                } catch (ie: InterruptedException) {
                    // no-op
                }
            }
        }

        // The monitor starts when the service is still not running, or when a debug feature is
        // enabled.
        if (!PermissionUtils.isServiceRunning() || SdkHelpers.isDebugFeatureEnabled(settings.getSdkConfig())) {
            SdkMonitor.getInstance().start(appContext)
        }

        tripManager!!.maybeExecuteCompleteSettingsCheck(appContext, null)

        SdkStartupHelper.start(appContext)
    }

    /**
     * Registers Google geofences when isDriving is true. It skips registration when a stored
     * addition timestamp other than -1 exists and the manager reports active geofences.
     */
    override fun startTracking() {
        if (isDriving()) {
            // Geofences are already registered
            if (settings.getLastGeofenceAdditionTimestamp() != -1L &&
                getGeofenceManager().getActiveGeofences(appContext) != null) {
                return
            }
            getGeofenceManager().registerGeofences(appContext)
        }
    }

    /**
     * Works like startTracking, but for the HMS geofence manager and its own timestamp.
     */
    override fun pauseTracking() {
        if (isDriving()) {
            // Geofences are already registered
            if (settings.getLastHmsGeofenceAdditionTimestamp() != -1L &&
                getHmsGeofenceManager().getActiveGeofences(appContext) != null) {
                return
            }
            getHmsGeofenceManager().registerGeofences(appContext)
        }
    }

    /**
     * Acts only in AUTO_ON mode with FallbackNoPowerLocation configured, and then starts fallback
     * location updates.
     */
    override fun resumeTracking() {
        if ((settings.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) &&
            SdkHelpers.containsDetectionMode(settings.getSdkConfig(), DetectionMode.FallbackNoPowerLocation)) {
            synchronized(sessionLock) {
                // Blocks only when the fallback location updates were started, until sessionLock
                // is notified.
                if ((getLocationManager()).startLocationUpdates(appContext)) {
                    try {
                        (sessionLock as java.lang.Object).wait()
                    } catch (ie: InterruptedException) {
                    }
                }
            }
        }
    }

    /**
     * Saves an End event for the stored insurance period and flushes it; with no stored period
     * nothing is saved. The stored period is cleared and success is returned in both cases, so a
     * second call also succeeds.
     */
    override fun stopPeriod(): GallevoOperationResult {
        // Ignore double stop
        val insurancePeriodName = settings.getInsurancePeriod()
        if (insurancePeriodName != null) {
            SdkLogger.debug("ProdGallevoImpl", "stopAndSaveInsurancePeriod", "Stopping insurance period with id : ${insurancePeriodName.name}")
            database?.save(InsurancePeriodEvent(insurancePeriodName, SdkClock.getCurrentTime(), InsurancePeriodEventType.End))
            database?.flush(true)
        }
        settings.setInsurancePeriod(null)
        SdkLogger.debug("ProdGallevoImpl", "stopAndSaveInsurancePeriod", "Stopped insurance period")
        return GallevoOperationResult.createSuccess()
    }

    /**
     * Collects ids from app database names of the SDK form, leaving out the given driver id. For
     * example, with driver id abcdefghijkl, the names com.gallevo.sdk.db.abcdefghijkl,
     * com.gallevo.sdk.db.mnopqrstuvwx and other.db give only mnopqrstuvwx.
     */
    override fun getTripIds(driverId: String): List<String> {
        val databases: Array<String> = appContext.databaseList()
        if (databases.isNotEmpty()) {
            // The capacity is only a size hint; the list grows if more entries are added.
            val tripIds = ArrayList<String>(databases.size - 1)
            databases.forEach { db ->
                // Database names are "com.gallevo.sdk.db." followed by a 12 character id
                val tripId: String = if (db.startsWith("com.gallevo.sdk.db.")) {
                    // The prefix is 19 characters long. For "com.gallevo.sdk.db." followed by a
                    // 12-character id, the id is the remaining text. Any other length is ignored.
                    val id = db.substring(19)
                    if (12 != id.length) "" else id
                } else {
                    ""
                }
                if ("" != tripId && driverId != tripId) {
                    tripIds.add(tripId)
                }
            }
            return tripIds
        } else {
            return emptyList()
        }
    }

    override fun getPreferences(): GallevoSharedPreferences = settings
    /**
     * Created once and reused; the tripManager initializer calls this during construction.
     */
    override fun getDriveSessionManager(): Scheduler {
        if (backgroundExecutor == null) {
            backgroundExecutor = Scheduler()
        }
        return backgroundExecutor!!
    }

    /**
     * Saves a Driver record only when the derived key differs from the last saved key, so repeated
     * calls with unchanged inputs write nothing.
     */
    override fun initializeSdk(
        applicationId: String?, configuration: GallevoConfiguration,
        installationId: String, deviceInfo: DeviceInfo, internalDriverAttributes: String
    ) {
        val lastSavedDriverKey = settings.getLastSavedDriverKey()
        // The key XORs the hash codes of the application id, installation id, driver id, device
        // build fields, driver attributes, device info and internal attributes, then takes the
        // decimal string. A null application id contributes hash code 0, and any changed input
        // usually changes the key.
        val attemptedDriverKey =
            (Integer.valueOf(applicationId.hashCode()).hashCode() xor installationId.hashCode() xor configuration.driverId.hashCode() xor
                            Build.BRAND.hashCode() xor Build.MANUFACTURER.hashCode() xor Build.MODEL.hashCode() xor configuration.driverAttributes.hashCode() xor deviceInfo.hashCode() xor internalDriverAttributes.hashCode()).toString()
        if (attemptedDriverKey != lastSavedDriverKey) {
            val driver = Driver()
            driver.applicationId = applicationId
            driver.installationId = installationId
            driver.timestamp = SdkClock.getCurrentTime()
            driver.userId = configuration.driverId
            val region = configuration.region
            if (region != null) {
                // Ordinal 0 maps to DataRegion.US and ordinal 1 to EU; any other value leaves the
                // driver's region unset.
                when (region.ordinal) {
                    0 -> driver.region = DataRegion.US
                    1 -> driver.region = DataRegion.EU
                    else -> {
                    }
                }
            }
            driver.brand = Build.BRAND
            driver.manufacturer = Build.MANUFACTURER
            driver.model = Build.MODEL

            val attributes = configuration.driverAttributes
            if (attributes != null) {
                driver.groupId = attributes.group
            }

            // Starts from the stored internal attributes. Invalid JSON is logged and replaced with
            // an empty object.
            val attributesJson =
                if (!internalDriverAttributes.isEmpty()) {
                    try {
                        JSONObject(internalDriverAttributes)
                    } catch (e: JSONException) {
                        SdkLogger.debugWithThrowable(
                            "GallevoImplHelper", "getAttributes", e,
                            "Exception when creating internal driver attributes json"
                        )
                        JSONObject()
                    }
                } else {
                    JSONObject()
                }

            val customerAttributes = attributes?.toJson()
            if (customerAttributes != null) {
                val json = customerAttributes.optJSONObject("attributes")
                if (json != null) {
                    try {
                        // Customer attributes are copied over the internal ones, so a key present
                        // in both takes the customer's value. A JSON error stops the copy at that
                        // key and is logged.
                        for (key in json.keys()) {
                            attributesJson.put(key, json.get(key))
                        }
                    } catch (e: JSONException) {
                        SdkLogger.debugWithThrowable(
                            "GallevoImplHelper", "appendJson", e,
                            "Exception when appending to json"
                        )
                    }
                }
            }

            driver.attributes = attributesJson.toString()
            driver.deviceInfo = deviceInfo.toJson()
            SdkLogger.debug("ProdGallevoImpl", "saveDriverToDatastore", "Saving driver point")
            database?.save(driver)
            database?.flush(true)
            // The key is stored only after the save and flush, so the next call compares against
            // the record just written.
            settings.setLastSavedDriverKey(attemptedDriverKey)
        }
    }

    /**
     * Persists the new mode and broadcasts it locally. AUTO_ON then reconnects detection; any
     * other mode stops activity, location and geofence updates for both Google and HMS.
     */
    override fun setDriveDetectionMode(context: Context, gallevoDriveDetectionMode: GallevoDriveDetectionMode): GallevoOperationResult {
        val gallevoConfiguration = settings.getGallevoConfiguration()
        SdkLogger.debug("ProdGallevoImpl", "setGallevoDriveDetectionMode", "Setting driveDetectionMode to %s", gallevoDriveDetectionMode.name)
        gallevoConfiguration!!.setDriveDetectionMode(gallevoDriveDetectionMode)
        GallevoSharedPreferences.getInstance(context).setGallevoConfiguration(gallevoConfiguration)
        val broadcastIntent = Intent()
        broadcastIntent.action = "com.gallevo.sdk.DriveDetectionMode"
        broadcastIntent.putExtra("DRIVE_DETECTION_MODE_EXTRA_KEY", gallevoDriveDetectionMode)
        LocalBroadcaster.getInstance(context).send(broadcastIntent)

        if (gallevoDriveDetectionMode == GallevoDriveDetectionMode.AUTO_ON) {
            checkDetectionModeConnections()
        } else {
            getActivityDetector().stopActivityUpdates(context)
            getHmsActivityDetector().stopActivityUpdates(context)

            getLocationManager().stopLocationUpdates(context)

            getGeofenceManager().unregisterGeofences(context)
            getHmsGeofenceManager().unregisterGeofences(context)
        }
        return GallevoOperationResult.createSuccess()
    }

    /**
     * Stores the attributes in the configuration, then saves the driver again; a new record is
     * written when the new attributes change the key.
     */
    override fun setDriverAttributes(attributes: GallevoDriverAttributes) {
        val config: GallevoConfiguration = settings.getGallevoConfiguration()!!
        SdkLogger.debug("ProdGallevoImpl", "setDriverAttributes", "Setting the driver attributes to ${attributes.getJsonForUpload()}")
        config.driverAttributes = attributes
        settings.setGallevoConfiguration(config)
        saveDriverAttributes()
    }

    /**
     * Stores the vehicle ids as a JSON array under com.gallevo.sdk.associatedVehicles in the
     * internal attributes, replacing any earlier list, then saves the driver again. A JSON error
     * is logged, and in that case nothing is stored.
     */
    override fun setAssociatedVehicles(associatedVehicles: List<GallevoVehicleInfo>) {
        try {
            val vehicleIds = JSONArray()
            for (ele: GallevoVehicleInfo in associatedVehicles) {
                vehicleIds.put(ele.vehicleId)
            }

            SdkLogger.debug(
                "ProdGallevoImpl", "updateAssociatedVehiclesDriverAttribute",
                "Setting the associated vehicles attribute to %s", vehicleIds.toString()
            )

            val jsonObject = JSONObject(settings.getInternalDriverAttributes())
            jsonObject.put("com.gallevo.sdk.associatedVehicles", vehicleIds)

            settings.setInternalDriverAttributes(jsonObject.toString())
            saveDriverAttributes()
        } catch (e: JSONException) {
            SdkLogger.debugWithThrowable(
                "ProdGallevoImpl", "updateAssociatedVehiclesDriverAttribute", e,
                "Exception when updated the associated vehicles attributes json"
            )
        }

    }

    /**
     * Records the feedback time in settings, then saves and flushes the feedback. The write is
     * skipped when the DataStore is gone, but success is still returned.
     */
    override fun addEventFeedbackInternal(eventFeedback: EventFeedback): GallevoOperationResult {
        settings.setFeedbackTimestamp(eventFeedback.timestamp)
        database?.save(eventFeedback)
        database?.flush(true)

        return GallevoOperationResult.createSuccess()
    }

    override fun addTripFeedbackInternal(tripFeedback: TripFeedback): GallevoOperationResult {
        settings.setFeedbackTimestamp(tripFeedback.timestamp)
        database?.save(tripFeedback)
        database?.flush(true)
        return GallevoOperationResult.createSuccess()
    }

    /**
     * Checks, in order, that setup is done, that a drive is in progress and that the drive has a
     * current location; the first failure is logged and returned. On success it schedules a mock
     * accident from the drive's start time and location.
     */
    override fun triggerMockAccidentInternal(
        context: Context,
        mockAccidentConfiguration: GallevoMockAccidentConfiguration
    ): GallevoOperationResult {
        val result: GallevoOperationResult?
        val currentDrive: ActiveDriveInfo?
        if (!isSetup(context)) {
            result = GallevoOperationResult.createError(
                GallevoErrorCode.SDK_NOT_SETUP,
                "Cannot trigger mock accident before setup."
            )
            currentDrive = null
        } else {
            currentDrive = getCurrentDrive()
            if (currentDrive == null) {
                result = GallevoOperationResult.createError(
                    GallevoErrorCode.MOCK_ACCIDENT_ERROR,
                    "No trip in progress."
                )
            } else {
                result = null
            }
        }
        val mockAccidentOperationResult = if (result == null) {
            if (currentDrive!!.currentLocation == null) {
                GallevoOperationResult.createError(
                    GallevoErrorCode.MOCK_ACCIDENT_ERROR,
                    "No GPS points found. Ensure that High accuracy mode is enabled in Location Settings on this device."
                )
            } else {
                GallevoOperationResult.createSuccess()
            }
        } else {
            result
        }

        if (!mockAccidentOperationResult.isSuccess) {
            PublicApiUtility.logResultForUser(mockAccidentOperationResult)
            return mockAccidentOperationResult
        }
        val settingsManager = settings.getGallevoConfiguration()

        // Needs the DataStore and the scheduler created by getDriveSessionManager, both reached
        // with !!.
        val collisionEventHandler = CollisionEventHandler(database!!, backgroundExecutor!!, appContext)
        collisionEventHandler.scheduleMockAccident(
            mockAccidentConfiguration,
            currentDrive!!.startTimeMillis,
            currentDrive.currentLocation,
            SdkClock.getCurrentTime(),
            settingsManager!!.implementsMultipleAccidentCallbacks
        )
        return GallevoOperationResult.createSuccess()
    }

    override fun setListener(holder: DriveInfoHolder) {
        activeDrive = holder
    }

    /**
     * Starts the service for the given source. When ServiceController reports true, this waits on
     * teardownLock until another thread notifies it; an interrupt ends the wait.
     */
    override fun startService(context: Context, source: Int) {

        synchronized(teardownLock) {
            if (ServiceController.startService(context, source))
                try {
                    (teardownLock as java.lang.Object).wait()
                } catch (ie: InterruptedException) {
                    // no-op
                }
        }
    }

    /**
     * Starts the service, which may block in startService, then creates a TripManager only when
     * none exists and resumes it with the given state. The monitor starts on every call. When a
     * session is created, sensorCondition and activityTransition must be non-null.
     */
    override fun recordMetric(source: Int, sensorCondition: DetectionState?, trackingId: String?, activityTransition: ActivityTransition?) {
        startService(appContext, source)
        if (driveSession == null) {
            val gallevoDriveDetectionMode = settings.getDriveDetectionMode()
            driveSession = TripManager(
                appContext,
                gallevoDriveDetectionMode,
                database!!,
                driveManager!!,
                getDriveSessionManager()
            )
            driveSession?.resumeOnRestart(sensorCondition!!, trackingId, activityTransition!!)
        }

        SdkMonitor.getInstance().start(appContext)
    }

    /**
     * Creates a session only in the no-activity-recognition auto mode; in every other mode it does
     * nothing.
     */
    override fun initialize() {
        if (isNoActivityRecognitionAutoMode()) {
            recordMetric(
                source = 4,
                sensorCondition = DetectionState.HIGH_POWER_READY_FOR_DRIVE,
                activityTransition = ActivityTransition(TripStartReason.NoActivityDisplacement),
                trackingId = null
            )
            return
        }
    }

    /**
     * Writes an object holding the region value under the key region to regionName.json in
     * filesDir/com.gallevo.sdk. setRegion turns JSON and IO errors from this into false.
     */
    private fun saveRegionToFile(context: Context, regionName: GallevoRegion) {
        val contextFilesDir = context.filesDir
        val sdkDirectory = File(contextFilesDir, "com.gallevo.sdk")
        val regionFile = File(sdkDirectory, "regionName.json")

        val saveRegion = JSONObject()
        saveRegion.put("region", regionName.value)

        SdkUtils.writeFile(regionFile, saveRegion.toString().toByteArray(StandardCharsets.UTF_8), false)
    }

    override fun startSessionInternal(sessionId: String?) {
    }

    companion object {
        @JvmStatic
        @Synchronized
        fun createInstance(context: Context): GallevoImpl2 = GallevoImpl(context)
    }
}
