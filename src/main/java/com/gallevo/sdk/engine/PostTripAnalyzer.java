/*
 * Handles an ended trip: decides whether it can be marked analyzed, and replays its stored sensor
 * data through a fresh trip processor for scoring and distance metrics. analyzeTrip is the entry
 * point. It stores the application context and preferences in fields, may refresh the trip's
 * transport mode from a server prediction, may fetch speed limits, and then either marks the trip
 * analyzed or returns false so it can be retried. replayData reads GPS and motion from the data
 * store through iterators and feeds them through a dispatcher into the processor between startTrip
 * and endTrip, then writes the pgr distance to the trip. replayData, isPostTripEnabled and
 * markAnalyzed read appContext and configManager, so analyzeTrip must have run on the same
 * instance first.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.os.Looper;

import com.gallevo.sdk.cdetectorlib.CTripProcessor;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.DeviceInfo;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.manager.DataPointDispatcherImpl;
import com.gallevo.sdk.manager.TripProcessor;
import com.gallevo.sdk.receiver.DriveEventDispatcher;
import com.gallevo.sdk.utilities.EventUtils;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.Job;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTripAnalyzer {

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms. A trip whose start is at least this old is marked
   * analyzed without any fetching.
   */
  private static final long MAX_SCORING_TIME = 24 * 60 * 60 * 1000L;

  /**
   * Created only when scoring, by each replayData call, and stopped at the trip's end timestamp
   * after the replay.
   */
  private EventManager replayer;

  /**
   * Iterators over the trip window from timestamp to timestampEnd. Either can be left unset, and
   * process receives whatever is set.
   */
  private DatastoreIterator<Motion> motionBuffer = null;
  private FilteredGpsIterator<HighFreqGps> gpsBuffer = null;
  private Context appContext;
  private TripProcessor tripProcessor;
  private GallevoSharedPreferences configManager;
  /**
   * Checked before each network fetch. A cancelled job makes analyzeTrip return false instead of
   * marking the trip.
   */
  private Job cancelJob;

  /**
   * Replays one trip through a new TripProcessor. With scoreTrip it starts speeding detection from
   * the speed limit bytes, which may be null, and builds the GPS iterator. It adds a motion
   * iterator only when an overspeeding detector is not in the known list. With post-trip analysis
   * enabled it ensures both iterators exist and turns on start/stop detection.
   */
  final void replayData(
      DataStore dataStore, Trip trip, byte[] speedLimitResponse, boolean scoreTrip) {
    // Proceed only if we should do scoring or if post trip analysis is enabled.
    if (!scoreTrip && !isPostTripEnabled()) {
      // Indicate that pgr distance was not computed
      trip.pgrDistance = -1.0;
      return;
    }
    SdkLogger.debug(
        "PostTripAnalyzer",
        "replayDataToTripProcessor",
        "Replaying data for post trip analysis");
    // create an instance of tripProcessor for replaying the trip
    tripProcessor = TripProcessor.create(
        dataStore,
        GallevoImpl2.getInstance(appContext).getDriveSessionManager(),
        appContext);

    if (scoreTrip) {
      SdkConfig config = GallevoSharedPreferences.getInstance(appContext).getSdkConfig();
      replayer =
          new EventManager(
              appContext,
              dataStore,
              LocalBroadcaster.getInstance(appContext),
              config,
              tripProcessor);

      replayer.startSpeedingDetection(speedLimitResponse, trip.timestamp);

      List<EnabledEventDetector> enabledDetectors =
          ConfigLoader.getEventDetectors(appContext, config);
      List<String> analysisEventDetectors = new ArrayList<>();
      analysisEventDetectors.add(cdetectorlibJNI.s870f0a4());
      analysisEventDetectors.add(cdetectorlibJNI.s103131b());
      analysisEventDetectors.add(cdetectorlibJNI.s2aade0e());
      analysisEventDetectors.add("sdk_speeding_v1");
      Boolean newVendorDetector = false;
      // Breaks out on the first overspeeding detector whose id is not in the list, which
      // sets the flag.
      for (EnabledEventDetector enabledEventDetector : enabledDetectors) {
        if (enabledEventDetector.eventType == DriveEventType.OverSpeeding) {
          if (!analysisEventDetectors.contains(enabledEventDetector.eventDetectorId)) {
            newVendorDetector = true;
          }
        }
        if (newVendorDetector) {
          break;
        }
      }

      // Motion data is replayed for scoring only when such a detector was found.
      if (newVendorDetector) {
        motionBuffer = new DatastoreIterator<>(
            dataStore,
            Motion.class,
            trip.timestamp,
            trip.timestampEnd,
            2000);
      }

      gpsBuffer = new FilteredGpsIterator<>(
          dataStore,
          trip.timestamp,
          trip.timestampEnd,
          2000,
          false,
          HighFreqGps.class);
    }

    // Reuses iterators already built for scoring, so each data source is read by one iterator.
    if (isPostTripEnabled()) {
      // Initialize the iterators unless they were already initialized as a part of scoring
      if (gpsBuffer == null) {
        gpsBuffer = new FilteredGpsIterator<>(
            dataStore,
            trip.timestamp,
            trip.timestampEnd,
            2000,
            false,
            HighFreqGps.class);
      }

      if (motionBuffer == null) {
        motionBuffer = new DatastoreIterator<>(
            dataStore,
            Motion.class,
            trip.timestamp,
            trip.timestampEnd,
            2000);
      }

      tripProcessor.enableStartStopDetection();
    }

    // Opens the replayed trip at its recorded start time and start reason before any stored points
    // are pushed.
    tripProcessor.startTrip(
        trip.timestamp, trip.tripStartReason, null, false, false, false);

    // Built with null and an empty list of detection states; the trip processor is the only
    // processor passed in.
    SensorDataProcessor sensorDataProcessor = new DataPointDispatcherImpl(
        null,
        tripProcessor,
        Collections.<DetectionStateBase>emptyList()
    );

    // Replay mode is on only while the stored points are pushed, and is switched off again before
    // endTrip.
    tripProcessor.setReplaying(true);
    // Replay the trip data through the trip processor
    sensorDataProcessor.process(null, motionBuffer, null, gpsBuffer);
    tripProcessor.setReplaying(false);

    // End trip at the end timestamp.
    tripProcessor.endTrip(
        trip.timestampEnd,
        gpsBuffer != null ? gpsBuffer.getCurrent() : null,
        SdkUtils.getTripEndReason(trip.tripEndReason));

    TripProcessor tCTripProcessor = tripProcessor;

    // Computed after endTrip, so it reads the metrics of the finished trip.
    trip.pgrDistance = computePgrDistance(tCTripProcessor, trip.distance);

    // Releases the odometer only under the same condition that enabled start/stop detection above.
    if (isPostTripEnabled()) {
      tripProcessor.releaseOdometer();
    }

    // replayer is created only when scoreTrip is true, so stopping it is guarded by the same flag.
    if (scoreTrip) {
      replayer.stopDetection(trip.timestampEnd);
    }
  }

  /**
   * Turns the processor's pgr fraction into a distance. It returns -1.0 when post-trip analysis is
   * disabled or the fraction is negative. Example: a fraction of 0.25 with a total of 8000 gives
   * 2000; a fraction of -0.5 is logged and yields -1.0.
   */
  double computePgrDistance(TripProcessor tripProcessor, double total_distance) {
    double pgrFraction = -1.0;
    if (isPostTripEnabled()) {
      pgrFraction = tripProcessor.getTripMetrics().getPgrDistanceFraction();
      // Logs only values strictly between -1 and 0. Exactly -1.0 is treated as not computed and is
      // not logged.
      if (pgrFraction < 0.0 && pgrFraction > -1.0) {
        SdkLogger.debug(
            "PostTripAnalyzer",
            "computePgrDistance",
            "Unexpected pgr fraction value %f", pgrFraction);
      }
    }
    return pgrFraction < 0.0 ? -1.0 : (pgrFraction * total_distance);
  }

  /**
   * Returns true once the trip is marked analyzed. It returns false when the trip should be
   * retried: the job was cancelled before a fetch, the prediction response was null, or speed
   * limits could not be obtained. Invalid trips and trips older than MAX_SCORING_TIME are marked
   * at once.
   */
  public boolean analyzeTrip(
      final Context context,
      final DataStore dataStore,
      final Trip trip,
      boolean scoreTrip,
      DvpPredictionFetcher dvpPredictionFetcher,
      SpeedLimitFetcher speedLimitFetcher,
      Job cancelJob
  ) {
    // Must run off both the main looper and the TaskRunner looper, because the work below blocks
    // on the dispatcher and on the fetchers.
    SdkUtils.assertNotOnLooper(Looper.getMainLooper());
    SdkUtils.assertNotOnLooper(TaskRunner.getLooper());

    appContext = context.getApplicationContext();

    this.cancelJob = cancelJob;
    configManager = GallevoSharedPreferences.getInstance(appContext);
    configManager.setCurrentVehicleType(trip.vehicleType);

    SdkLogger.debug(
        "PostTripAnalyzer",
        "analyzeTrip",
        "Post trip analysis for trip: %d",
        trip.timestamp);
    // Invalid trips skip replay and fetching. They are marked and scored inside runBlocking,
    // without the latency log and trip message that markAnalyzed adds.
    if (!trip.isValid) {
      // Still mark the trip as analyzed
      GallevoDispatcher.getInstance(context).runBlocking(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          // Mark the trip as analyzed
          trip.state = Trip.TripState.ANALYZED;
          dataStore.update(trip);

          SdkUtils.scoreTrip(context, trip, dataStore);

          return null;
        }
      });
      return true;
    }

    // Mark the trip as analyzed if we haven't scored it within 24 hours of the trip start.
    if (SdkClock.getCurrentTime() - trip.timestamp >= MAX_SCORING_TIME) {
      SdkLogger.debug(
          "PostTripAnalyzer",
          "analyzeTrip",
          "Marking the trip as analyzed because of timeout");
      GallevoDispatcher.getInstance(context).runBlocking(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          // Store the detector with an unknown model id.
          if (trip.tripTypeV2 == TransportMode2.Drive) {
            DetectorInfo detectorInfo =
                new DetectorInfo(cdetectorlibJNI.sfcc14e8(), trip.timestamp, true);
            detectorInfo.modelEnvironment = ModelEnvironment.Server;
            detectorInfo.modelId = "Unknown";
            dataStore.save(detectorInfo);
          }
          replayTrip(null, dataStore, trip);
          PostTripAnalyzer.markAnalyzed(PostTripAnalyzer.this, dataStore, trip);
          return null;
        }
      });
      return true;
    }

    int retryConditions = 0;
    boolean canDispatchEvents = true;

    // Fetch a single TripAdditionalInfo for all the checks
    TripDetectionConfig tripDetectionConfig = configManager.getSdkConfig().tripDetection;

    // The prediction is considered only when both config objects exist. Otherwise
    // canDispatchEvents stays true and analysis continues.
    if ((tripDetectionConfig != null) && (tripDetectionConfig.dvpConfig != null)) {
      // Only the first TripAdditionalInfo in the trip window is needed, so the query is limited to
      // 1.
      ArrayList<TripAdditionalInfo> tripAdditionalInfoList = dataStore
          .query(TripAdditionalInfo.class, trip.timestamp, trip.timestampEnd, 1);

      // All five conditions are required. Boolean.TRUE.equals makes a null flag count as false.
      boolean runDvpEndpoint = trip.tripTypeV2 == TransportMode2.Drive &&
          Boolean.TRUE.equals(tripDetectionConfig.dvpConfig.isProd) &&
          Boolean.TRUE.equals(tripDetectionConfig.dvpConfig.enableFeatureGeneration) &&
          !tripAdditionalInfoList.isEmpty() && tripAdditionalInfoList.get(0).tripFeaturesForDvp != null;

      if (runDvpEndpoint) {
        // A cancelled job skips the fetch and makes analyzeTrip return false, so the trip can be
        // retried.
        if (cancelJob.isCancelled()) {
          canDispatchEvents = false;
        } else {
          JSONObject response = null;
          boolean requestRejected = false;
          try {
            response = dvpPredictionFetcher.fetchDvpPrediction(appContext, dataStore, trip);
          } catch (IllegalArgumentException ignored) {
            // A rejected request skips the prediction, analysis continues
            requestRejected = true;
          }
          // There are three outcomes. A rejected request continues without a prediction. A null
          // response stops with false. Otherwise the response is applied, unless it reports the
          // network call as disabled in the manifest (optBoolean gives false when the key is
          // missing).
          if (requestRejected) {
            canDispatchEvents = true;
          } else if (response == null) {
            canDispatchEvents = false;
          } else if (!response.optBoolean("networkCallDisabledInManifest")) {

            try {
              // The classification overwrites the trip's transport mode and is persisted before
              // the detector record. If model_id is missing, the new mode stays saved but no
              // detector record is written.
              trip.tripTypeV2 = TransportMode2.parseFromValue(
                  response.getInt("dvp_classification"));
              dataStore.update(trip);
              String modelName = response.getString("model_id");
              DetectorInfo detectorInfo =
                  new DetectorInfo(cdetectorlibJNI.sfcc14e8(), trip.timestamp, true);
              detectorInfo.modelEnvironment = ModelEnvironment.Server;
              detectorInfo.modelId = modelName;
              dataStore.save(detectorInfo);
            } catch (JSONException e) {
              SdkLogger.debug(
                  "PostTripAnalyzer", "processDvpResponse", "JsonException: " + e.getMessage());
            }
          }
        }
      }
    }

    if (!canDispatchEvents) {
      return false;
    }

    SdkConfig config = GallevoSharedPreferences.getInstance(appContext).getSdkConfig();
    DeviceInfo deviceInfo = DeviceInfo.detect(appContext);

    // The speeding path needs an overspeeding detector in the config and
    // SpeedingDetector.isComplete for this device. Otherwise the trip goes to TripTask.
    if (
        isFeatureEnabled(
            appContext, config, DriveEventType.OverSpeeding) &&
            SpeedingDetector.isComplete(deviceInfo)
        ) {

      SdkLogger.debug(
          "PostTripAnalyzer",
          "detectSpeedingEvents",
          "Performing speeding detection for trip: %d",
          trip.timestamp);

      // Proceed further only if we get a non empty trail point
      List<TripTrail> trailPoints =
          SdkUtils.getTripTrail(dataStore, trip.timestamp, trip.timestampEnd);
      // An empty trail goes to ReplayWithoutDataTask, which replays with no speed limits and
      // scoring off.
      if (!trailPoints.isEmpty()) {
        List<EnabledEventDetector> enabledDetectors =
            ConfigLoader.getEventDetectors(appContext, config);
        Boolean postedSpeedLimitEnabled = false;
        // Posted speed limits are used when any overspeeding detector is a mapped one; the first
        // match is enough.
        for (EnabledEventDetector enabledDetector : enabledDetectors) {
          if (enabledDetector.eventType == DriveEventType.OverSpeeding
              && EventUtils.isMappedDetector(enabledDetector.eventDetectorId)) {
            postedSpeedLimitEnabled = true;
            break;
          }
        }
        if (postedSpeedLimitEnabled) {
          byte[] speedLimitResponse = null;
          // A cancelled job, or a speed limit response that stays null, adds one retry condition.
          // With scoreTrip false no fetch happens, so the trip is always counted for retry.
          if (!cancelJob.isCancelled()) {
            if (scoreTrip) {
              speedLimitResponse = speedLimitFetcher.getSpeedLimits(
                  appContext,
                  dataStore,
                  trip.timestamp,
                  trip.timestampEnd,
                  trailPoints,
                  cancelJob);
            }
            if (speedLimitResponse != null) {
              SdkLogger.debug(
                  "PostTripAnalyzer",
                  "detectSpeedingEvents",
                  "Data fetched for speed limit query points");

              // Runs asynchronously on the TaskRunner thread.
              TaskRunner.post(
                  appContext,
                  new PayloadDispatchTask(this, speedLimitResponse, dataStore, trip));
            } else {
              retryConditions++;
            }
          } else {
            retryConditions++;
          }
        } else {
          SdkLogger.debug(
              "PostTripAnalyzer",
              "detectSpeedingEvents",
              "Posted speed limit is not enabled in sdk config");
          GallevoDispatcher.getInstance(appContext).runBlocking(
              new TripWriteTask(this, dataStore, trip));
        }
      } else {
        SdkLogger.debug(
            "PostTripAnalyzer",
            "detectSpeedingEvents",
            "No trip trail point found");
        // Replay the trip without map data.
        GallevoDispatcher.getInstance(appContext).runBlocking(
            new ReplayWithoutDataTask(this, dataStore, trip));
      }

    } else {
      SdkLogger.debug(
          "PostTripAnalyzer",
          "detectSpeedingEvents",
          "Overspeeding is not enabled in event detection sdk config");
      GallevoDispatcher.getInstance(appContext).runBlocking(
          new TripTask(this, dataStore, trip));
    }

    // Any retry condition leaves the trip unmarked and returns false, so analysis can run again.
    if (retryConditions == 0) {
      // Mark the trip as analyzed in the DataStore
      GallevoDispatcher.getInstance(context).runBlocking(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          PostTripAnalyzer.markAnalyzed(PostTripAnalyzer.this, dataStore, trip);
          return null;
        }
      });
      return true;
    } else {
      return false;
    }
  }

  /**
   * Saves the speed limit bytes, when present, as a data point at the trip start time, then
   * replays with scoring on.
   */
  void replayTrip(byte[] speedLimitResponse, DataStore dataStore, Trip trip) {
    if (speedLimitResponse != null) {
      dataStore.save(
          new SpeedLimitDataPoint(
              trip.timestamp,
              speedLimitResponse));
    }
    replayData(dataStore, trip, speedLimitResponse, true);
  }

  /**
   * Static; the analyzer is passed only for its appContext. The steps run in order: set the state,
   * score, persist, log latency, forward the trip message. Latency is the current time minus the
   * trip end: a trip ending at T and analyzed at T + 90,000 logs 90,000 ms.
   */
  static void markAnalyzed(PostTripAnalyzer postTripAnalyzer, DataStore dataStore, Trip trip) {
    trip.state = Trip.TripState.ANALYZED;

    SdkUtils.scoreTrip(postTripAnalyzer.appContext, trip, dataStore);

    dataStore.update(trip);
    String driverId = GallevoSharedPreferences
        .getInstance(postTripAnalyzer.appContext).getDriverId();
    GallevoImpl2.getInstance(postTripAnalyzer.appContext).getTripManager()
        .logTripInternalData("tripAnalysisLatency",
            SdkClock.getCurrentTime() - trip.timestampEnd);
    DriveEventDispatcher.forwardTripMessage(postTripAnalyzer.appContext, trip, driverId);
  }

  /**
   * True as soon as any configured detector has the given event type. An empty detector list gives
   * false.
   */
  private static boolean isFeatureEnabled(
      Context context, SdkConfig config, DriveEventType eventType) {
    boolean enabled = false;
    List<EnabledEventDetector> enabledEventDetectors =
        ConfigLoader.getEventDetectors(context, config);
    for (EnabledEventDetector enabledEventDetector : enabledEventDetectors) {
      if (enabledEventDetector.eventType == eventType) {
        enabled = true;
        break;
      }
    }
    return enabled;
  }

  /**
   * Requires a motion config, its enabled flag set to true (null counts as off), and the startup
   * flag. It reads appContext and configManager, which analyzeTrip sets.
   */
  private boolean isPostTripEnabled() {
    SdkConfig config = GallevoSharedPreferences.getInstance(appContext).getSdkConfig();
    MotionConfig motionConfig = SdkHelpers.getMotionConfig(config);
    return motionConfig != null &&
        (motionConfig.enabled != null && motionConfig.enabled) &&
        SdkHelpers.isStartupFlagSet(configManager.getSdkConfig());
  }
}
