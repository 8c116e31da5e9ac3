/*
 * Tracks at most one active trip at a time. It starts a new drive or resumes one from a saved
 * partial trip, feeds incoming GPS, high-frequency GPS, motion and recognized-activity samples to
 * the trip, the trip processor and the detection state machine, and finishes and persists the trip
 * when it ends. The constructor wires a processor, a sensor controller, a state machine and a
 * broadcast receiver that is given this instance; release or discard tears them down and sets the
 * stopped flag. Starting a drive may take a wake lock, restarts the location providers and the
 * event manager, replays stored data and starts a periodic check. stopAndSaveActiveDrive reverses
 * these steps and writes the trip's summary fields, features and debug data, with most state
 * changes done inside methods synchronized on this instance.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoVehicleType;
import com.gallevo.sdk.cdetectorlib.CStringList;
import com.gallevo.sdk.cdetectorlib.CTripFeatures;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.TimeConstants;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.engine.BluetoothDeviceManager;
import com.gallevo.sdk.engine.DatastoreIterator;
import com.gallevo.sdk.engine.DriveEventType;
import com.gallevo.sdk.engine.FilteredGpsIterator;
import com.gallevo.sdk.engine.LocationUpdateManager;
import com.gallevo.sdk.engine.LabeledTimestamp;
import com.gallevo.sdk.engine.SensorHub;
import com.gallevo.sdk.engine.SdkConfig;
import com.gallevo.sdk.engine.ActivityTransition;
import com.gallevo.sdk.engine.TripStateMachine;
import com.gallevo.sdk.engine.NoOpLocationProvider;
import com.gallevo.sdk.engine.LocationProviderFactory;
import com.gallevo.sdk.engine.TripDetectionConfig;
import com.gallevo.sdk.engine.TripStartReason;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.TripTaggingManager;
import com.gallevo.sdk.engine.DetectionStateBase;
import com.gallevo.sdk.engine.GallevoImpl;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.engine.EventManager;
import com.gallevo.sdk.engine.VehicleType;
import com.gallevo.sdk.engine.PhoneScreenTapDetector;
import com.gallevo.sdk.engine.LocalBroadcaster;
import com.gallevo.sdk.engine.DvpConfig;
import com.gallevo.sdk.engine.UploadScheduler;
import com.gallevo.sdk.engine.DetectionState;
import com.gallevo.sdk.engine.TransportMode2;
import com.gallevo.sdk.engine.DataStore;
import com.gallevo.sdk.receiver.DriveEventDispatcher;
import com.gallevo.sdk.services.LongPendingJobTask;
import com.gallevo.sdk.utilities.PublicApiUtility;
import com.gallevo.sdk.utilities.LocationUtils;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TripManager {
  /**
   * Period between runs of TripCheckTask while a trip is active: 10 seconds, or 10000 ms.
   */
  private static final long CHECK_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);
  /*
   * The time at which this manager was created.
   */
  private long startupTimestamp;

  /**
   * Scheduler shared with the processor, the state machine and the partial-trip fixer, and passed
   * to UploadScheduler when a valid trip ends.
   */
  private Scheduler listener;
  private Context appContext;
  private DataStore dataStore;

  /*
   * Responsible for partial trip.
   */
  private PartialTripFixer tripRecovery;

  /**
   * Created and started in the constructor, and stopped and set to null by release or discard.
   */
  private SensorController sensorManager;

  /*
   * State machine responsible for drive detection state transitions.
   */
  TripStateMachine driveStateMachine;

  /*
   * receives events from broadcast actions
   */
  private DataPointReceiver tripSyncer;
  /**
   * Used to register the receiver and to send the wake-lock and drive-resume intents.
   */
  private LocalBroadcaster broadcastManager;

  /*
   * The drive currently in progress.
   */
  private ActiveTrip activeDrive;
  /**
   * Shared with the state machine and each per-trip EventManager. It receives startTrip and
   * endTripWithReason and, while active, every sample. It is set to null by release or discard,
   * which is why the sample methods check it for null.
   */
  private TripProcessor tripDetector;
  /**
   * One EventManager per trip, created by startTripProcessor and stopped and cleared in
   * stopAndSaveActiveDrive; a non-null value means event detection is running.
   */
  private EventManager tripProcessor;
  /**
   * Tagging starts with each drive and is saved and stopped when the drive ends or a partial trip
   * is recovered.
   */
  private TripTaggingManager tripStatsRecorder;

  /*
   * Location trackers
   */
  private SensorHub locationTracker;
  /**
   * The four location providers below are started by startSensors and stopped by stopSensors or
   * pauseSensors; null means that provider is not running.
   */
  private TripLifecycle activityDetector;
  private TripLifecycle sensorsA;
  private TripLifecycle sensorsB;
  private TripLifecycle sensorListener;

  /*
   * Wakelock
   */
  private WakeLockHolder wakeLock;

  /**
   * Tap detection manager. It is started and stopped only inside runnables posted to the main
   * looper, so those runnables re-read this field.
   */
  private TapManager tripPrompt;
  /*
   * Current trip check task.
   */
  private Runnable tripCheckTask;
  /**
   * True between startMaybeInDriveTrip and endMaybeInDriveTrip; it blocks a second start and makes
   * an end without a start only log.
   */
  private boolean maybeInDrive;
  /**
   * Set by release and discard. After that, startManualDrive, stopManualDrive and
   * processRecognizedActivity return without doing anything.
   */
  private boolean stopped;

  /**
   * Ordering cutoff for recognized activities. It starts at -1, so the first activity with any
   * timestamp of -1 or more is accepted.
   */
  private long lastActivityTimestamp = -1;

  /**
   * Construction order matters: the processor is created before the state machine that receives
   * it, and the startup time is read before the partial-trip fixer, which is given it as the
   * cutoff for recovery.
   */
  public TripManager(final Context context,
                     GallevoDriveDetectionMode detectionMode,
                     DataStore store,
                     DriveDetectionStateMonitor stateMonitor,
                     Scheduler listener) {
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    appContext = context.getApplicationContext();
    dataStore = store;
    this.listener = listener;

    // Kept in a field because the receiver is unregistered from the same broadcaster in release
    // and discard.
    broadcastManager = LocalBroadcaster.getInstance(appContext);

    tripDetector = TripProcessor.create(store, listener, appContext);

    sensorManager = new SensorController(appContext, stateMonitor);
    // The controller is started right away, so it runs for the whole life of this manager, not
    // only during trips.
    sensorManager.start(appContext);

    driveStateMachine = new TripStateMachine(detectionMode,
        this,
        listener,
        tripDetector,
        appContext);

    tripSyncer = new DataPointReceiver(this);
    // Registration here is undone only by release or discard.
    tripSyncer.registerActions(broadcastManager);

    // Partial trips are looked up against this time. In resumeActiveDrive it is also the end of
    // the replay window and of the missing-section event that covers the gap before this process
    // started.
    startupTimestamp = SdkClock.getCurrentTime();
    tripRecovery = new PartialTripFixer(appContext, store, prefs, listener, startupTimestamp);

    tripStatsRecorder = new TripTaggingManager(context, store);
  }

  /**
   * Sends a "wake_lock_event" intent whose "wake_lock_duration" extra is how long the lock was
   * held, in ms; WakeLockHolder.release calls it after each held lock is released.
   */
  static void broadcastWakeLockEvent(final TripManager self, long duration) {
    Intent intent = new Intent();
    intent.setAction("wake_lock_event");
    intent.putExtra("wake_lock_duration", duration);
    self.broadcastManager.send(intent);
  }

  /**
   * Does nothing unless tap events are enabled in the stored config and the device supports them.
   * The manager is created on the calling thread and then started by a runnable posted to the main
   * looper.
   */
  private void startPrompt() {
    boolean isEnabled = PhoneScreenTapDetector.isEventEnabled(appContext,
        GallevoSharedPreferences.getInstance(appContext).getSdkConfig());
    if (isEnabled && PhoneScreenTapDetector.isSupportedOnDevice(appContext)) {
      if (tripPrompt == null) {
        tripPrompt = new TapManager(appContext);
      }
      // Start and stop both post to the main looper, so a stopPrompt followed by startPrompt runs
      // in that order even when called from another thread.
      Handler mainHandler = new Handler(appContext.getMainLooper());
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // Checked again because a stop posted earlier may have run and cleared the field after
          // the outer check.
          if (tripPrompt == null) {
            tripPrompt = new TapManager(appContext);
          }
          tripPrompt.start();
        }
      });
    }
  }

  /**
   * Only posts work when a manager exists at call time. The posted runnable re-reads the field
   * because a start queued earlier may have replaced the manager; it stops whatever is current and
   * clears it.
   */
  private void stopPrompt() {
    final TapManager lPrompt = tripPrompt;
    if (lPrompt != null) {
      Handler mainHandler = new Handler(appContext.getMainLooper());
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          TapManager prompt = tripPrompt;
          if (prompt != null) {
            prompt.stop();
            tripPrompt = null;
          }
        }
      });
    }
  }

  /**
   * Rebuilds the active drive from the last valid partial trip found relative to startupTimestamp.
   * It returns without change when there is no such trip or a drive is already active. After setup
   * it records the gap while the process was not running as a MissingTripSection event.
   */
  public synchronized void resumeActiveDrive() {
    SdkUtils.assertOnMainLooper();

    PartialTrip partialTrip = PartialTripFixer.getLastValidPartialTrip(dataStore,
        startupTimestamp);
    if (partialTrip == null) {
      return;
    }

    if (activeDrive != null) {
      SdkLogger.debug("TripManager", "resumeActiveDrive",
          "Tried to resume a drive without stopping the last one");
      return;
    }

    // Uses the same service start call as startNewActiveDrive.
    GallevoImpl2 gallevoImpl = GallevoImpl2.getInstance(appContext);
    if (gallevoImpl != null) {
      gallevoImpl.startService(appContext, 1);
    }

    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(appContext);

    // The wake lock is held only while the trip feature flag is on; when it is off, a lock left
    // from earlier is released instead.
    if(SdkHelpers.isTripFeatureEnabled(prefs.getSdkConfig())) {
      SdkLogger.debug("TripManager", "resumeActiveDrive", "Acquiring wakelock");
      if (wakeLock == null) {
        wakeLock = new WakeLockHolder();
        wakeLock.acquire();
      }
    } else {
      SdkLogger.debug("TripManager", "resumeActiveDrive", "NOT Acquiring wakelock");
      if (wakeLock != null) {
        wakeLock.release();
        wakeLock = null;
      }
    }

    // startSensors replaces sensorsA unconditionally, so every provider is stopped here first
    // rather than overwritten while running.
    stopSensors();
    stopLocationTracking();
    stopPrompt();

    // Session id, insurance period, start reason and vehicle type come from the saved partial
    // trip, not from current preferences as in startNewActiveDrive.
    activeDrive = ActiveTrip.create(partialTrip.timestamp,
        partialTrip.trackingId,
        partialTrip.sessionId,
        partialTrip.insurancePeriod,
        partialTrip.tripStartReason,
        appContext,
        partialTrip.vehicleType);
    prefs.setCurrentVehicleType(partialTrip.vehicleType);

    BluetoothDeviceManager.updateBeforeTripStart(appContext);

    // The event manager starts at the original trip start, so the detection window lines up with
    // the replayed data.
    startTripProcessor(partialTrip.timestamp);

    tripDetector.startTrip(partialTrip.timestamp,
        partialTrip.tripStartReason,
        SdkUtils.getTripStartInfo(partialTrip, appContext),
        partialTrip.isAutoStart(),
        true,
        SdkUtils.isFeatureEnabled(appContext));

    // Replays stored data from the trip start up to startupTimestamp. When the trip started more
    // than 90 minutes ago, only GPS and high-frequency GPS are replayed. Example: a trip started
    // 100 minutes ago gives 100 > 90, so it is GPS-only; one started 30 minutes ago replays every
    // data type.
    replayTripData(tripProcessor.getPhoneDetectors(), partialTrip.timestamp, startupTimestamp,
        (SdkClock.getCurrentTime() - partialTrip.timestamp > TimeUnit.MINUTES.toMillis(90)));

    startTripTracking();
    startSensors();

    if(tripProcessor.hasPhoneTapDetector()) {
      startPrompt();
    }

    tripStatsRecorder.startTagging();
    // Runs once now and then reposts itself every 10 seconds for as long as this trip is the
    // active one.
    tripCheckTask = new TripCheckTask(partialTrip.timestamp);
    tripCheckTask.run();

    // The gap starts at the last GPS the active trip holds after the replay, or at the trip start
    // if it has none, and ends at this manager's startup time.
    long missingStartTimestamp;
    GPS gps = activeDrive.lastGps;
    if (gps != null) {
      missingStartTimestamp = gps.timestamp;
    } else {
      missingStartTimestamp = partialTrip.timestamp;
    }
    long missingEndTimestamp = startupTimestamp;

    // With no positions known inside the gap, both ends use the last GPS location; with no GPS at
    // all, the event carries no location.
    Event.Builder builder = new Event.Builder(DriveEventType.MissingTripSection,
        null,
        missingStartTimestamp,
        false)
        .setTimestampEnd(missingEndTimestamp);
    if (gps != null) {
      builder.setStartLocation(gps.latitude, gps.longitude);
      builder.setEndLocation(gps.latitude, gps.longitude);
    }
    Event missingTripSection = builder.build();

    // Saved before dispatch, so listeners see an event that is already persisted.
    dataStore.save(missingTripSection);
    DriveEventDispatcher.dispatchEvent(appContext, activeDrive.trip, missingTripSection);

    // Pending long jobs run after every drive-start step, as they also do in startNewActiveDrive.
    LongPendingJobTask pendingJobTask = new LongPendingJobTask(appContext);
    pendingJobTask.runPendingJobs();

    SdkLogger.debug("TripManager", "resumeActiveDrive", "Resumed active drive");
  }

  /**
   * Saves and stops tagging for the last valid partial trip, then hands that trip to the fixer.
   * Callers must make sure such a trip exists, because its timestamp is read without a null check.
   */
  public synchronized void recoverPartialTrip() {
    PartialTrip partialTrip = PartialTripFixer.getLastValidPartialTrip(dataStore,
        startupTimestamp);

    tripStatsRecorder.saveTags(partialTrip.timestamp);
    tripStatsRecorder.stopTagging();

    tripRecovery.savePartialTrip(partialTrip);
  }

  /**
   * Starts the location providers for a drive. The default provider is created when the
   * availability check passes and is a no-op otherwise. If one is already running, its interval is
   * only set to one second. The two extra providers run only when the startup flag is set in the
   * config.
   */
  public synchronized void startSensors() {
    if (activityDetector == null) {
      TripLifecycle detector;
      if (PublicApiUtility.isGooglePlayServicesAvailable2(appContext)) {
        detector = LocationUpdateManager.createDefault(appContext, dataStore);
      } else {
        detector = new NoOpLocationProvider();
      }
      activityDetector = detector;
      activityDetector.startLocationUpdates(appContext);
    } else {
      activityDetector.setIntervalMillis(TimeConstants.getOneSecondMillis());
    }

    // Always created anew; both drive-start paths call stopSensors beforehand.
    sensorsA = LocationProviderFactory.createHmsPollingProvider(appContext, dataStore);
    sensorsA.startLocationUpdates(appContext);

    SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(appContext).getSdkConfig();
    boolean isStartupFlagSet = SdkHelpers.isStartupFlagSet(sdkConfig);
    if (isStartupFlagSet) {
      sensorsB = LocationProviderFactory.createHmsLocationProvider(appContext, dataStore);
      sensorsB.startLocationUpdates(appContext);
    }

    // A running high-frequency provider is kept and only set to a 500 ms interval instead of being
    // recreated.
    if (isStartupFlagSet) {
      if (sensorListener == null) {
        TripLifecycle listenerProvider;
        if (PublicApiUtility.isGooglePlayServicesAvailable2(appContext)) {
          listenerProvider = LocationUpdateManager.createHighFrequency(appContext, dataStore);
        } else {
          listenerProvider = new NoOpLocationProvider();
        }
        sensorListener = listenerProvider;
        sensorListener.startLocationUpdates(appContext);
      } else {
        sensorListener.setIntervalMillis(500L);
      }
    }
  }

  /**
   * Creates and starts the sensor hub once; calling again while one is running does nothing.
   */
  public synchronized void startTripTracking() {
    if (locationTracker == null) {
      locationTracker = LocationProviderFactory.createSensorHub(appContext, dataStore);
      locationTracker.start();
    }
  }

  /**
   * Ends the trip on the state machine, unregisters the receiver, stops the sensor controller and
   * tagging, and marks this manager stopped. Call it at most once per instance and not together
   * with discard, because each step uses a field that either call sets to null.
   */
  public synchronized void release() {
    tripRecovery = null;

    tripSyncer.unregister(broadcastManager);
    tripSyncer = null;

    driveStateMachine.endTrip();
    driveStateMachine = null;

    sensorManager.stop(appContext);
    sensorManager = null;

    tripStatsRecorder.release();
    tripStatsRecorder = null;

    tripDetector = null;
    stopped = true;
  }

  /**
   * Stops and clears each running provider; null fields are skipped, so repeated calls do nothing.
   */
  public synchronized void stopSensors() {
    if (activityDetector != null) {
      activityDetector.stopLocationUpdates(appContext);
      activityDetector = null;
    }

    if (sensorListener != null) {
      sensorListener.stopLocationUpdates(appContext);
      sensorListener = null;
    }

    if (sensorsA != null) {
      sensorsA.stopLocationUpdates(appContext);
      sensorsA = null;
    }

    if (sensorsB != null) {
      sensorsB.stopLocationUpdates(appContext);
      sensorsB = null;
    }
  }

  /**
   * Setting endRequested makes stopAndSaveActiveDrive end the trip at the current clock time and
   * mark it as a drive, whatever the processor decides.
   */
  public synchronized void stopManualDrive() {
    if (stopped) {
        new IllegalStateException("TripManager is stopped.");
        return;
    }
    SdkLogger.debug("TripManager", "stopManualDrive", "Manual drive stopped");
    if (activeDrive != null) {
      activeDrive.endRequested = true;
    }
    driveStateMachine.stopManualDrive();
  }

  /**
   * Clearing the field lets startTripTracking create a new hub for the next drive.
   */
  public synchronized void stopLocationTracking() {
    if (locationTracker != null) {
      locationTracker.stop();
      locationTracker = null;
    }
  }

  /**
   * Turns off the batch mode that saveGpsBatch turns on.
   */
  public synchronized void stopDataCollection() {
    dataStore.setBatchMode(false);
  }

  /**
   * Same as release except that the state machine is torn down instead of ending its trip; the
   * same once-only rule applies.
   */
  public synchronized void discard() {
    tripRecovery = null;

    tripSyncer.unregister(broadcastManager);
    tripSyncer = null;

    driveStateMachine.teardown();
    driveStateMachine = null;

    sensorManager.stop(appContext);
    sensorManager = null;

    tripStatsRecorder.release();
    tripStatsRecorder = null;

    tripDetector = null;
    stopped = true;
  }

  /**
   * The teardown path: TripLifecycle.teardownLocationUpdates() (blocking connect and removal, or
   * the HMS teardown), while stopSensors uses stopLocationUpdates().
   */
  public synchronized void pauseSensors() {
    // Each provider is cleared after teardown, so a later startSensors creates fresh ones.
    if (activityDetector != null) {
      activityDetector.teardownLocationUpdates(appContext);
      activityDetector = null;
    }

    if (sensorListener != null) {
      sensorListener.teardownLocationUpdates(appContext);
      sensorListener = null;
    }

    if (sensorsA != null) {
      sensorsA.teardownLocationUpdates(appContext);
      sensorsA = null;
    }

    if (sensorsB != null) {
      sensorsB.teardownLocationUpdates(appContext);
      sensorsB = null;
    }
  }

  /**
   * Creates and starts the event manager once per trip. If one is still running, it is kept and
   * detection is not restarted with the new start time.
   */
  private synchronized void startTripProcessor(long startTime) {
    if (tripProcessor == null) {
      GallevoSharedPreferences prefs =
          GallevoSharedPreferences.getInstance(appContext);
      SdkConfig sdkConfig = prefs.getSdkConfig();
      TripProcessor tripDetector = this.tripDetector;
      LocalBroadcaster broadcastManager = LocalBroadcaster.getInstance(appContext);
      tripProcessor = new EventManager(appContext,
          dataStore,
          broadcastManager,
          sdkConfig,
          tripDetector);
      tripProcessor.startEventDetection(startTime);
    }
  }

  /**
   * Starts a provisional trip on the state machine's event bus with an automatic start reason and
   * no start info, and starts tap detection first. A second call before endMaybeInDriveTrip only
   * logs.
   */
  public void startMaybeInDriveTrip(long timestamp) {
    if (!maybeInDrive) {
      startPrompt();
      driveStateMachine.eventBus.startTrip(timestamp,
          TripStartReason.Auto,
          null,
          true,
          false,
          false);
      maybeInDrive = true;
      SdkLogger.debug("TripManager",
          "startNewTripProcessorForMaybeInDriveState",
          "Started trip for Maybe in drive state");
    } else {
      SdkLogger.debug("TripManager",
          "startNewTripProcessorForMaybeInDriveState",
          "Cannot restart a trip");
    }
  }

  /**
   * Ends the active drive and persists it; it returns at once if no drive is active. Sub-systems
   * are stopped before the trip's summary fields are filled in, the partial trip is deleted, and
   * then features, debug data, notices, upload and the wake lock are handled.
   */
  public void stopAndSaveActiveDrive(String endReason) {
    synchronized (this) {
      SdkUtils.assertOnMainLooper();

      if (activeDrive == null) {
        return;
      }
      TripProcessor tripDetector = this.tripDetector;
      // For a requested end the end time is now. Otherwise it is the latest high-frequency GPS
      // time, used only if it is after the trip start. Example: start 1000, last high-frequency
      // GPS 900, last processor event 5000 gives -1 and then max(5000, -1) = 5000.
      long endTimeFromGPS = -1;
      if (activeDrive.endRequested) {
        endTimeFromGPS = SdkClock.getCurrentTime();
      } else {
        DataPoint lastDataPoint = activeDrive.getLatestHighFreqGps();
        if (lastDataPoint != null) {
          endTimeFromGPS = lastDataPoint.timestamp;
          if (endTimeFromGPS <= activeDrive.trip.timestamp) {
            endTimeFromGPS = -1;
          }
        }
      }

      long endTimestamp = Math.max(tripDetector.getLastEventTimestamp(), endTimeFromGPS);
      // The fixed end overrides both the GPS and the event time, however late the trip was
      // actually stopped.
      if (endReason.equals("MaxTripTime")) {
        // A trip that hit the maximum trip time ends one second short of 16 hours after its start.
        endTimestamp = activeDrive.trip.timestamp + 57599000L;
      }

      // A requested end forces the trip type to Drive and tells stop it was a drive; otherwise
      // both come from the processor.
      if (activeDrive.endRequested) {
        tripDetector.endTripWithReason(endTimestamp,
            activeDrive.trip.tripStartReason,
            SdkUtils.getTripEndReason(endReason));
        activeDrive.stop(endReason, true, dataStore, endTimestamp);
        activeDrive.trip.tripTypeV2 = TransportMode2.Drive;
      } else {
        activeDrive.trip.tripTypeV2 = tripDetector.endTripWithReason(endTimestamp,
            activeDrive.trip.tripStartReason,
            SdkUtils.getTripEndReason(endReason));
        boolean isInDriveState = tripDetector.isInDriveState();
        activeDrive.stop(endReason, isInDriveState, dataStore, endTimestamp);
      }
      // Automatic ends record when the decision was made, the current time, while requested ends
      // record the chosen end timestamp.
      activeDrive.trip.tripEndDecisionTimestamp =
              (!activeDrive.endRequested) ? SdkClock.getCurrentTime() : endTimestamp;

      // Clears the drive-info listener that TripCheckTask keeps setting; that task stops
      // rescheduling once activeDrive is null below.
      GallevoImpl2 gallevoImpl = GallevoImpl2.getInstance(appContext);
      if (gallevoImpl != null) {
        gallevoImpl.setListener(null);
      }

      Trip trip = activeDrive.trip;
      long tripEndTimestamp = trip.timestampEnd;
      synchronized (this) {
        // Detection stops at the trip's own end time, and clearing the field makes the next drive
        // create a new event manager.
        if (tripProcessor != null) {
          tripProcessor.stopDetection(tripEndTimestamp);
          tripProcessor = null;
        }
      }

      stopLocationTracking();
      stopPrompt();

      // Only the "Teardown" reason uses the teardown path for the providers.
      if ("Teardown".equals(endReason)) {
        pauseSensors();
      } else {
        stopSensors();
      }
      GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(appContext);

      trip.state = Trip.TripState.ENDED;

      // Non-idle time and mount fraction come from the processor's metrics; phone position and
      // trip type are then derived from the trip itself, after those fields are set.
      trip.nonIdleTimeMillis = tripDetector.getTripMetrics().getNonIdleTimeMilliseconds();
      trip.mountFraction = tripDetector.getTripMetrics().getCarMountFraction();
      trip.phonePosition = SdkUtils.getPhonePosition(trip);
      trip.tripTypeV2 = SdkUtils.getTripType(trip);

      // Turn counts come from the partial trip stored under this trip's start. If it is missing,
      // an error is logged and both counts are 0.
      PartialTrip partialTrip = dataStore.get(PartialTrip.class, trip.timestamp);
      if (partialTrip != null) {
        trip.numLeftTurns = partialTrip.numLeftTurns;
        trip.numRightTurns = partialTrip.numRightTurns;
      } else {
        Exception e = new IllegalStateException(
            String.format("Partial trip not found in db for trip with start timestamp %s at trip end",
                trip.timestamp));
        SdkLogger.error("TripManager",
            "stopAndSaveActiveDrive",
            e.getMessage());
        trip.numLeftTurns = 0;
        trip.numRightTurns = 0;
      }
      SdkUtils.setAccidentDebugTimestamp(prefs, dataStore, trip);
      // Cleared here to match the setTripActive(true) done at trip start.
      dataStore.setTripActive(false);

      // Records the delay between the trip's end time and now as "tripEndLatency".
      GallevoImpl2 current = GallevoImpl2.getCurrentInstance();
      if (current != null) {
        current.getTripManager().logTripInternalData("tripEndLatency",
            SdkClock.getCurrentTime() - trip.timestampEnd);
      }

      DateFormat timeInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
      if (trip.isValid) {
        SdkLogger.debug("TripManager",
            "stopAndSaveActiveDrive",
            "Trip saved from " + timeInstance.format(new Date(trip.timestamp)) +
                " to " + timeInstance.format(new Date(trip.timestampEnd)) +
                " d=" + Double.valueOf(trip.distance).toString());
      } else {
        SdkLogger.debug("TripManager",
            "stopAndSaveActiveDrive",
            "Trip is invalid and discarded from " +
                timeInstance.format(new Date(trip.timestamp)) +
                " to " + timeInstance.format(new Date(trip.timestampEnd)) +
                " d=" + Double.valueOf(trip.distance).toString());
      }

      // Removes partial trips in the range 0 to this trip's start and clears the flag, so a later
      // restart finds nothing to resume.
      dataStore.delete(PartialTrip.class, 0, trip.timestamp);
      prefs.setPartialTripExists(false);
      // From here on the drive is gone, so TripCheckTask returns without reposting and a new drive
      // may start.
      activeDrive = null;
      tripStatsRecorder.saveTags(trip.timestamp);
      tripStatsRecorder.stopTagging();

      // Save trip features into preferences and later to additional info data
      CTripFeatures cFeatures = tripDetector.getFeatures();

      // Additional info is saved before the features string is read and changed below.
      SdkUtils.saveAdditionalInfo(prefs, trip, appContext);

      // Built once and used both in the features JSON and in the debug data saved under the V3
      // flag.
      JSONObject bluetoothDebugInfo =
              SdkUtils.buildBluetoothDebugInfo(appContext, prefs, dataStore, trip);

      SdkUtils.saveTripFeatures(cFeatures, prefs, trip, appContext);

      // When the features contain this key, its value is parsed as JSON and gets the vehicle id
      // and the Bluetooth info. If parsing fails, the unchanged string is used.
      String tripFeaturesKey = cdetectorlibJNI.sfcc14e8();
      if (cFeatures.hasFeature(tripFeaturesKey)) {
        String tripFeatures = cFeatures.getFeatureValue(tripFeaturesKey);

        try {
          JSONObject tripFeaturesJSON = new JSONObject(tripFeatures);
          tripFeaturesJSON.put("com.gallevo.sdk.vehicleId",
                  SdkUtils.getVehicleId(dataStore, trip));
          tripFeaturesJSON.put("BluetoothActiveDurationsInfo",
                  bluetoothDebugInfo);
          tripFeatures = tripFeaturesJSON.toString();
        } catch (JSONException jsonException) {
          SdkLogger.debugWithThrowable("TripManager", "stopAndSaveActiveDrive",
              jsonException, "JsonException while adding associated vehicle to DVP Features");
        }

        // The features are saved as additional info only when feature generation and isProd are
        // both TRUE; null counts as false. With generation on but isProd not TRUE, an event under
        // the same key is recorded at the trip start instead.
        TripDetectionConfig tripDetectionConfig = prefs.getSdkConfig().tripDetection;
        if (tripDetectionConfig != null) {
          DvpConfig dvpConfig = tripDetectionConfig.dvpConfig;
          if (dvpConfig != null) {
            Boolean isDvpFeatureEnabled = dvpConfig.enableFeatureGeneration;
            if (Boolean.TRUE.equals(isDvpFeatureEnabled)) {
              Boolean shouldUploadToBackend = dvpConfig.isProd;
              if (Boolean.TRUE.equals(shouldUploadToBackend)) {
                TripAdditionalInfo additionalInfo = new TripAdditionalInfo();
                additionalInfo.tripFeaturesForDvp = tripFeatures;
                additionalInfo.timestamp = trip.timestamp;

                dataStore.save(additionalInfo);
              } else {
                tripDetector.recordEvent(cdetectorlibJNI.sfcc14e8(), trip.timestamp, false);
              }
            }
          }
        }
      }

      // Vehicle-tag and Bluetooth debug data are saved only when the V3 flag is on.
      if (SdkHelpers.isV3FlagEnabled(prefs.getSdkConfig())) {
        SdkUtils.saveVehicleTagDebugData(appContext, prefs, dataStore, trip);
        SdkUtils.saveBluetoothDebugData(appContext, prefs, trip, bluetoothDebugInfo);
      }

      // Cleared after both the features and the debug data have used them.
      prefs.clearGeneratedBluetoothDeviceIds();

      // The trip notice is sent with the stored driver id for valid and invalid trips alike.
      String driverId = prefs.getDriverId();
      DriveEventDispatcher.forwardTripNotice(appContext, trip, driverId);

      // An upload is scheduled only for a valid trip and only when the config asks for upload at
      // trip end.
      if (trip.isValid && GallevoSharedPreferences.getInstance(appContext).getSdkConfig()
          .upload.uploadAtEndOfTrip) {
        UploadScheduler.schedule(appContext, listener);
      }

      // Releasing also broadcasts how long the lock was held.
      if (wakeLock != null) {
        SdkLogger.debug("TripManager", "stopAndSaveActiveDrive",
                "Releasing wakelock on trip end");
        wakeLock.release();
        wakeLock = null;
      }

      SdkLogger.debug("TripManager", "stopAndSaveActiveDrive", "Stopped active drive");
    }
  }

  /**
   * Returns null after release or discard.
   */
  public TripTaggingManager getTripStats() {
    return tripStatsRecorder;
  }

  /**
   * Sends a GPS sample to the active trip, then pushes fresh drive info to the manager, then to
   * the processor if it is active, then to the state machine. The timeout check may make the state
   * machine handle a trip over 16 hours; the sample is still processed after the log.
   */
  synchronized void processGPS(GPS gps) {
    if (isTripTooLong()) {
      SdkLogger.debug("TripManager",
          "processGPS",
          "Duration of trip is beyond maximum limit. Could not process the GPS point.");
    }

    if (activeDrive != null) {
      activeDrive.onGps(gps);

      GallevoImpl2 gallevoImpl = GallevoImpl2.getCurrentInstance();
      if (gallevoImpl != null && (gallevoImpl.getManager() != null)) {
        gallevoImpl.getManager().setDriveInfo(activeDrive.buildDriveInfo());
      }
    }

    if (tripDetector != null && tripDetector.isActive()) {
      tripDetector.onGps(gps);
    }

    if (driveStateMachine != null) {
      driveStateMachine.processGPS(gps);
    }
  }

  /**
   * Checks whether the active trip has run for 16 hours or more and, if so,
   * lets the state machine handle the timeout.
   *
   * @return the state machine's timeout result, or false if the limit was not reached.
   */
  private boolean isTripTooLong() {
    // Without an active drive there is no duration to check.
    if (activeDrive == null) {
      return false;
    }
    long tripDuration = SdkClock.getCurrentTime() - activeDrive.trip.timestamp;
    // 57,600,000 ms is 16 hours. Example: a trip started 16 hours ago gives a duration equal to
    // the limit, so the timeout is handled.
    if (tripDuration >= 57600000L) {
      return driveStateMachine.processTimeout();
    }

    return false;
  }

  /**
   * Starts the state machine after a restart. With no valid partial trip it starts normally.
   * Otherwise a delay of 5 minutes (300,000 ms) or more ends the restored trip at once. Example: 7
   * minutes gives END, while 2 minutes or -1 resumes the trip.
   */
  public synchronized void resumeOnRestart(DetectionState initialState,
                                           String detectionString,
                                           ActivityTransition activityTransition) {
    PartialTrip partialTrip = PartialTripFixer.getLastValidPartialTrip(dataStore,
        startupTimestamp);
    if (partialTrip == null) {
      this.driveStateMachine.start(initialState, detectionString, activityTransition);
    } else {
      Long autoStartDelay = tripRecovery.getAutoStartDelay(partialTrip);
      if (autoStartDelay != -1 && autoStartDelay >= TimeUnit.MINUTES.toMillis(5)) {
        // Restore the partial trip and end it right away.
        driveStateMachine.start(DetectionState.PARTIAL_TRIP,
            null,
            new ActivityTransition(partialTrip.tripStartReason));
        driveStateMachine.transitionTo(DetectionState.END);
      } else {
        String startReason = TripStartReason.Auto.name();

        // -1 means no auto-start delay; the end delay is used instead for the broadcast below.
        if (autoStartDelay == -1) {
          autoStartDelay = tripRecovery.getEndDelay(partialTrip);
        }

        // An auto-started trip continues in drive only when location permission is granted and
        // location is on; otherwise it ends. A manual trip restarts its manual drive with the
        // saved tracking id.
        if (partialTrip.isAutoStart()) {
          driveStateMachine.start(DetectionState.PARTIAL_TRIP,
              null,
              new ActivityTransition(partialTrip.tripStartReason));

          // Continue the drive only if location is permitted and enabled.
          GallevoImpl2 gallevoImpl = GallevoImpl2.getInstance(appContext);
          if (gallevoImpl != null) {
            DriveDetectionStateMonitor detectionSettingsManager =
                gallevoImpl.getSettingsManager();
            if (PermissionUtils.hasLocationPermission(appContext) &&
                LocationUtils.isLocationEnabled(appContext)) {
              // Either transition follows the PARTIAL_TRIP start above, so the restored trip is
              // always placed in a state before the decision.
              driveStateMachine.transitionTo(DetectionState.IN_DRIVE);
            } else {
              driveStateMachine.transitionTo(DetectionState.END);
            }
          } else {
            driveStateMachine.transitionTo(DetectionState.END);
          }
        } else {
          driveStateMachine.start(DetectionState.PARTIAL_TRIP,
              null,
              new ActivityTransition(partialTrip.tripStartReason));
          // The broadcast reports Manual for restored manual trips and Auto otherwise.
          startReason = TripStartReason.Manual.name();

          driveStateMachine.startManualDrive(partialTrip.trackingId);
        }

        // Receivers get the start reason name and the delay in one labeled timestamp under the
        // "drive_resumes_event" action.
        LabeledTimestamp labeledTimestamp = new LabeledTimestamp(startReason, autoStartDelay);

        Intent intent = new Intent();
        intent.setAction("drive_resumes_event");
        intent.putExtra("drive_resumes_event", labeledTimestamp);

        LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(appContext);
        localBroadcaster.send(intent);
      }
    }
  }

  /**
   * Batch mode is turned on before saving and stays on until stopDataCollection. A null list only
   * turns on batch mode.
   */
  public synchronized void saveGpsBatch(List<GPS> gpsCollection) {
    dataStore.setBatchMode(true);

    if (gpsCollection != null) {
      for (GPS gps : gpsCollection) {
        dataStore.save(gps);
      }
    }
  }

  /**
   * Ends the provisional trip started by startMaybeInDriveTrip and stops tap detection. Without a
   * matching start it only logs.
   */
  public void endMaybeInDriveTrip(long endTimestamp, String reason) {
    if (maybeInDrive) {
      driveStateMachine.eventBus.endTrip(endTimestamp,
          null,
          SdkUtils.getTripEndReason(reason));
      stopPrompt();
      maybeInDrive = false;
      SdkLogger.debug("TripManager",
          "endTripProcessorForMaybeInDriveState",
          "Stopping trip for Maybe in drive state");
    } else {
      SdkLogger.debug("TripManager",
          "endTripProcessorForMaybeInDriveState",
          "Called stop trip for Maybe in drive state without start");
    }
  }

  /**
   * Starts a fresh drive unless one is already active. It takes or releases the wake lock by
   * config, restarts providers, starts the event manager and processor trip, saves a partial-trip
   * snapshot, replays data for auto starts, and starts tracking, sensors, tagging and the periodic
   * check.
   */
  public synchronized void startNewActiveDrive(String trackingId,
                                               Long startTimestamp,
                                               TripStartReason startReason) {
    SdkUtils.assertOnMainLooper();

    if (activeDrive != null) {
      SdkLogger.debug("TripManager",
          "startNewActiveDrive",
          TripManager.class.getName() + ":" +
              "Tried to start a new active drive without stopping the last one");
      return;
    }

    GallevoImpl2 gallevoImpl = GallevoImpl2.getInstance(appContext);
    if (gallevoImpl != null) {
      gallevoImpl.startService(appContext, 1);
    }

    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(appContext);

    if (SdkHelpers.isTripFeatureEnabled(prefs.getSdkConfig())) {
      SdkLogger.debug("TripManager", "startNewActiveDrive", "Acquiring wakelock");
      if (wakeLock == null) {
        wakeLock = new WakeLockHolder();
        wakeLock.acquire();
      }
    } else {
      SdkLogger.debug("TripManager", "startNewActiveDrive", "NOT Acquiring wakelock");
      if (wakeLock != null) {
        wakeLock.release();
        wakeLock = null;
      }
    }

    // startSensors replaces sensorsA unconditionally, so every provider is stopped here first.
    stopSensors();
    stopLocationTracking();
    stopPrompt();

    // A null start time means the drive starts now.
    if (startTimestamp == null) {
      startTimestamp = SdkClock.getCurrentTime();
    }

    // The vehicle type comes from the stored configuration's driver attributes; it is Unknown when
    // the configuration or its vehicle type is null.
    VehicleType vehicleType = VehicleType.Unknown;
    GallevoConfiguration gallevoConfiguration =
        GallevoSharedPreferences.getInstance(appContext).getGallevoConfiguration();
    if (gallevoConfiguration == null) {
      vehicleType = VehicleType.Unknown;
    } else {
      GallevoVehicleType gallevoVehicleType =
          gallevoConfiguration.getDriverAttributes().getVehicleType();
      if (gallevoVehicleType == null) {
        vehicleType = VehicleType.Unknown;
      } else {
        vehicleType = VehicleType.fromValue(gallevoVehicleType.getValue());
      }
    }
    prefs.setCurrentVehicleType(vehicleType);

    BluetoothDeviceManager.updateBeforeTripStart(appContext);

    // The event manager is started before the ActiveTrip exists, so the replay below can use its
    // detectors.
    startTripProcessor(startTimestamp);

    activeDrive = ActiveTrip.create(startTimestamp,
        trackingId,
        prefs.getSessionId(),
        prefs.getInsurancePeriod(),
        startReason,
        appContext,
        vehicleType);
    tripDetector.startTrip(startTimestamp,
        startReason,
        SdkUtils.getTripStartInfo(activeDrive.trip, appContext),
        activeDrive.trip.isAutoStart(),
        true,
        SdkUtils.isFeatureEnabled(appContext));
    // Record the pending events at the trip start.
    CStringList pendingEvents = tripDetector.getPendingEvents();
    // Each pending event is recorded at the trip start timestamp with the flag set to true.
    for (int i = 0; i < pendingEvents.size(); ++i) {
      tripDetector.recordEvent(pendingEvents.getString(i),
          startTimestamp,
          true);
    }
    // The flag lets a later restart know that a partial trip exists.
    prefs.setPartialTripExists(true);

    // This snapshot is what the resume paths later find and what stopAndSaveActiveDrive reads turn
    // counts from and deletes.
    dataStore.save(new PartialTrip(activeDrive.trip));
    dataStore.setTripActive(true);

    // Only auto-started trips replay, from the start time up to now and with every data type; this
    // uses getDetectors, whereas resume uses getPhoneDetectors.
    if (activeDrive.trip.isAutoStart()) {
      SdkLogger.debug("TripManager", "startNewActiveDrive", "Replaying data on trip start");
      replayTripData(tripProcessor.getDetectors(), startTimestamp,
          SdkClock.getCurrentTime(),
          false);
    }

    startTripTracking();
    startSensors();

    if(tripProcessor.hasPhoneTapDetector()) {
      startPrompt();
    }

    tripStatsRecorder.startTagging();

    tripCheckTask = new TripCheckTask(startTimestamp);
    tripCheckTask.run();

    LongPendingJobTask pendingJobTask = new LongPendingJobTask(appContext);
    pendingJobTask.runPendingJobs();

    SdkLogger.debug("TripManager", "startNewActiveDrive", "Started active drive.");
  }

  /**
   * Holds a partial wake lock for the length of a drive and records when it was taken, so release
   * can broadcast the held duration.
   */
  private class WakeLockHolder{
    PowerManager.WakeLock wakeLockRef = null;
    long startMillis;

    void acquire() {
      // If the power service is unavailable, no lock is taken and a later release does nothing.
      PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
      if(powerManager == null){
        return;
      }
      wakeLockRef =
          powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.gallevo.sdk:zd_wakelock");
      if(wakeLockRef != null) {
        wakeLockRef.acquire();
      }
      // The start time is set even when no lock was obtained; release only broadcasts when a lock
      // is actually held.
      startMillis = SdkClock.getCurrentTime();
    }

    void release() {
      if(wakeLockRef != null) {
        wakeLockRef.release();
        broadcastWakeLockEvent(TripManager.this, SdkClock.getCurrentTime() - startMillis);
        wakeLockRef = null;
      }
    }
  }

  /**
   * Replays sensor data to detectors registered in detector list.
   * This happens after trip auto start or when resume drive is called.
   *
   * @param endAt Timestamp after which we should stop replaying data.
   * @param startFrom Timestamp after which we start replaying data.
   * @param replayHFGps If true, only replay GPS and high frequency GPS, else replay all data.
   */
  private void replayTripData(List<DetectionStateBase> detectors,
                              long startFrom, long endAt, boolean replayHFGps) {

    SdkLogger.debug("TripManager", "replayTripData", "Replaying data");

    // The dispatcher feeds the replayed samples to the active trip, the processor and the given
    // detectors.
    DataPointDispatcherImpl dispatcher =
        new DataPointDispatcherImpl(activeDrive, tripDetector, detectors);

    // Both GPS iterators cover the same window from startFrom to endAt and differ only in the flag
    // and the data class.
    FilteredGpsIterator<GPS> gpsIterator = new FilteredGpsIterator<>(dataStore,
        startFrom,
        endAt,
        2000,
        true,
        GPS.class);
    FilteredGpsIterator<HighFreqGps> highFreqGpsIterator = new FilteredGpsIterator<>(dataStore,
        startFrom,
        endAt,
        2000,
        false,
        HighFreqGps.class);

    // In GPS-only mode the motion and tap iterators are passed as null.
    if (replayHFGps) {
      SdkLogger.debug("TripManager", "replayTripData", "Replaying only GPS data");

      // The processor is marked as replaying only while the dispatcher runs.
      tripDetector.setReplaying(true);
      dispatcher.process(gpsIterator, null, null, highFreqGpsIterator);
      tripDetector.setReplaying(false);
      return;
    }

    // Motion is read only when the dispatcher has motion enabled; otherwise it passes null.
    DatastoreIterator<Motion> motionIterator =
        dispatcher.isMotionEnabled() ? new DatastoreIterator<>(dataStore,
            Motion.class,
            startFrom,
            endAt,
            2000) : null;

    DatastoreIterator<PhoneScreenTap> phoneTapIterator = null;
    // Tap replay starts from the end of the last tap found in the window, not from startFrom.
    if(dispatcher.hasPhoneTapListener()) {
      long lastEndTapTimestamp =
              SdkUtils.getLastPhoneTapEnd(dataStore, startFrom, endAt);

      phoneTapIterator = new DatastoreIterator<>(dataStore,
              PhoneScreenTap.class, lastEndTapTimestamp,
              endAt, 2000);
    }

    tripDetector.setReplaying(true);
    dispatcher.process(gpsIterator, motionIterator, phoneTapIterator, highFreqGpsIterator);
    tripDetector.setReplaying(false);
  }

  public void broadcastGps(GPS gps) {
    // Must be called only while a drive is active, because the trip is read from activeDrive
    // directly.
    DriveEventDispatcher.dispatchLocation(appContext, activeDrive.trip, gps);
  }

  /**
   * Same timeout check and order as processGPS, but motion goes only to the processor and the
   * state machine.
   */
  synchronized void processMotion(Motion motion) {
    if (isTripTooLong()) {
      SdkLogger.debug("TripManager",
          "processMotion",
          "Duration of trip is beyond maximum limit. Could not process the Motion point.");
    }

    if(tripDetector != null && tripDetector.isActive()) {
      tripDetector.onMotion(motion);
    }

    if(driveStateMachine != null) {
      driveStateMachine.processMotion(motion);
    }
  }

  /**
   * The processor gets the sample first, then the active trip if one still exists.
   */
  synchronized void processHighFreqGps(HighFreqGps gps) {
    if (isTripTooLong()) {
      SdkLogger.debug("TripManager",
          "processHighFreqGps",
          "Duration of trip is beyond maximum limit. Could not process the High Freq GPS point.");
    }

    if (tripDetector != null && tripDetector.isActive()) {
      tripDetector.onHighFreqGps(gps);
    }

    // Because we may have already ended the trip, activeDrive could be null
    if (activeDrive != null) {
      activeDrive.onHighFreqGps(gps);
    }
  }

  /**
   * Forwards an activity to the state machine unless this manager is stopped, the activity is
   * older than the last one forwarded, or its tilting confidence is exactly 100.
   */
  synchronized void processRecognizedActivity(RecognizedActivity activity) {
    if (stopped) {
        new IllegalStateException("TripManager is stopped.");
        return;
    }

    // Ignore recognized activities that arrive out of order.
    if (this.lastActivityTimestamp > activity.generatedAtTimestamp) {
      SdkLogger.debug("TripManager",
          "processRecognizedActivity",
          "Ignoring out of order activity points");
      return;
    }

    // Activities with tilting confidence exactly 100 are dropped and do not move the ordering
    // cutoff.
    if(activity.getTiltingConfidence() == 100) {
      return;
    }

    driveStateMachine.processRecognizedActivity(activity);

    // Updated only after forwarding, so ignored activities never move the cutoff. Example: with
    // the cutoff at 5000, an activity at 4000 is ignored while one at 5000 is accepted.
    this.lastActivityTimestamp = activity.generatedAtTimestamp;
  }

  public synchronized void startManualDrive(String trackingId) {
    if (stopped) {
        new IllegalStateException("TripManager is stopped.");
        return;
    }
    SdkLogger.debug("TripManager", "startManualDrive", "Manual drive started with : " + trackingId);
    // The state machine decides how the drive starts; this method only checks the stopped flag.
    driveStateMachine.startManualDrive(trackingId);
  }

  /**
   * Lets callers move the ordering cutoff; setting it to -1 again accepts the next activity
   * whatever its timestamp.
   */
  public void setLastActivityTimestamp(long time) {
    lastActivityTimestamp = time;
  }

  /**
   * Bound to one trip by its start timestamp. Each run publishes the drive info through a
   * DriveInfoHolder and reposts itself after 10 seconds, and it stops once that trip ends or
   * another trip with a different start becomes active.
   */
  private class TripCheckTask implements Runnable {
    private final long tripTimestamp;

    @Override
    public void run() {
      if (activeDrive == null || activeDrive.trip.timestamp != tripTimestamp) {
        return;
      }

      DriveInfoHolder driveInfoHolder = new DriveInfoHolder();
      driveInfoHolder.setDriveInfo(activeDrive.buildDriveInfo());

      GallevoImpl2 gallevoImpl = GallevoImpl2.getCurrentInstance();
      if (gallevoImpl != null) {
        gallevoImpl.setListener(driveInfoHolder);
      }
      TaskRunner.postDelayed(appContext, this, CHECK_INTERVAL_MILLIS);
    }

    private TripCheckTask(long tripTimestamp) {
      this.tripTimestamp = tripTimestamp;
    }
  }
}
