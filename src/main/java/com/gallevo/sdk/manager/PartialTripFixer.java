/*
 * Recovers a trip left by an earlier process. getLastValidPartialTrip picks the newest partial
 * trip not followed by a finished trip. savePartialTrip turns that partial trip into an ended Trip
 * and replays stored GPS, motion and tap data through a TripProcessor. It then computes distance
 * and speeds, broadcasts analytics, forwards the trip notice and deletes all partial trips. Each
 * instance is bound to one currentTime, which caps its queries and becomes the trip-end decision
 * time. handlePartialTripOnProcessStart is the startup entry point and reports a found trip
 * through recordMetric instead of saving it itself.
 */
package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.engine.Analytics;
import com.gallevo.sdk.engine.ActivityTransition;
import com.gallevo.sdk.engine.DataStore;
import com.gallevo.sdk.engine.DatastoreIterator;
import com.gallevo.sdk.engine.DetectionState;
import com.gallevo.sdk.engine.DetectionStateBase;
import com.gallevo.sdk.engine.EventManager;
import com.gallevo.sdk.engine.SensorDataProcessor;
import com.gallevo.sdk.engine.FilteredGpsIterator;
import com.gallevo.sdk.engine.PermissionChecker;
import com.gallevo.sdk.engine.SdkConfig;
import com.gallevo.sdk.engine.TripStopReason;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.engine.UploadScheduler;
import com.gallevo.sdk.receiver.DriveEventDispatcher;
import com.gallevo.sdk.utilities.GpsSampleProcessor;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Turns a partial trip left behind by an earlier process into a completed trip.
 */
public class PartialTripFixer {

  private final Context appContext;
  private final DataStore dataStore;
  private final GallevoSharedPreferences preferences;
  private final Scheduler tripSnapshot;
  /**
   * Fixed reference time for the whole instance; queries use it as an upper bound and it becomes
   * tripEndDecisionTimestamp.
   */
  private final long currentTime;

  /**
   * All collaborators are passed in; only the context is replaced by its application context.
   */
  PartialTripFixer(
      Context context, DataStore dataStore,
      GallevoSharedPreferences preferences, Scheduler snapshot, long now) {
    appContext = context.getApplicationContext();
    this.dataStore = dataStore;
    this.preferences = preferences;
    tripSnapshot = snapshot;
    currentTime = now;
  }

  /**
   * Find last valid partial trip from the list of partial trips stored
   * @param dataStore Datastore object to get partial trips from
   * @param currentTime Timestamp after which potential partial trips are not valid
   * @return The last valid partial trip or null.
   */
  public static PartialTrip getLastValidPartialTrip(DataStore dataStore, long currentTime) {
    // Newest partial trip strictly before currentTime, using descending order with a limit of 1.
    ArrayList<PartialTrip> queryResult =
        dataStore.query(PartialTrip.class, 0, currentTime - 1, 1, DataStore.SortOrder.DESC);
    PartialTrip partialTrip = queryResult.isEmpty() ? null : queryResult.get(0);
    if (partialTrip == null) {
      return null;
    }

    // If there is an existing trip in the datastore that was recorded after this partial trip
    // was written, then this is an old partial trip. Ignore it.
    ArrayList<Trip> tripsAfterPartialTripWasWritten =
        dataStore.query(Trip.class, partialTrip.timestamp,
            SdkClock.getCurrentTime(), 1);
    // The trip check runs up to the live clock, not currentTime, so a trip finished after
    // currentTime still marks the partial trip as old.
    if (!tripsAfterPartialTripWasWritten.isEmpty()) {
      SdkLogger
          .debug("PartialTripFixer", "getLastValidPartialTrip",
              "Partial trips are old. Ignoring them",
              new Object[0]);
      return null;
    }

    return partialTrip;
  }

  /**
   * Returns the time since the last GPS point of the partial trip, or the current time if there
   * is none.
   * @param partialTrip Partial trip
   * @return Delay in milli-seconds
   */
  public long getEndDelay(PartialTrip partialTrip) {
    // Only fixes that isMovingAtSpeed accepts count, as in getAutoStartDelay. E.g. currentTime
    // 10,000,000 and a last moving fix at 9,400,000 give 600,000 ms; with no moving fix the raw
    // currentTime is returned, not a difference.
    List<GPS> gpsArray = dataStore.query(GPS.class, partialTrip.timestamp,
        currentTime - 1, -1);
    DataPoint lastValidGps = findLastValidGps(gpsArray, false);
    return lastValidGps != null ? currentTime - lastValidGps.timestamp : currentTime;
  }

  void savePartialTrip(PartialTrip partialTrip) {
    // These fixes feed the end-of-trip decision, the after-trip analytics span and the
    // 99th-percentile speed below.
    ArrayList<GPS> gpsArray = dataStore.queryGps(partialTrip.timestamp, currentTime, -1, 65);
    Trip trip = new Trip(partialTrip);

    // A trip with a non-empty tracking id ends at its last fix of any speed; otherwise it ends at
    // its last moving fix, or at its own start when none exists, giving zero drive time.
    boolean hasTrackingId = trip.trackingId != null && !"".equals(trip.trackingId);
    DataPoint lastValidGps = findLastValidGps(gpsArray, hasTrackingId);
    if (lastValidGps == null) {
      trip.timestampEnd = trip.timestamp;
    } else {
      trip.timestampEnd = lastValidGps.timestamp;
    }
    // Converts to seconds, e.g. 1,800,000 ms becomes 1800.0.
    trip.driveTime = ((double)(trip.timestampEnd - trip.timestamp))/1000;
    trip.tripEndReason = "PartialTrip";
    trip.state = Trip.TripState.ENDED;
    trip.isDedicatedVehicleType = partialTrip.isDedicatedVehicleType;
    trip.vehicleType = partialTrip.vehicleType;
    trip.tripEndDecisionTimestamp = currentTime;
    TripProcessor tripProcessor
            = TripProcessor.create(dataStore, tripSnapshot, appContext);
    // 90 * 60 * 1000 is 5,400,000 ms, measured against the live clock. Older partial trips skip
    // detectors and replay only high-frequency GPS; newer ones get a full replay with detectors.
    boolean shouldConsiderTripStartTimestamp = 
        (SdkClock.getCurrentTime() - partialTrip.timestamp)
        <= 90 * 60 * 1000; // 90 minutes

    FilteredGpsIterator<GPS> fineGpsIterator = new FilteredGpsIterator<>(dataStore,
            trip.timestamp, trip.timestampEnd, 2000, true,
            GPS.class);
    FilteredGpsIterator<HighFreqGps> highFreqGpsIterator = new FilteredGpsIterator<>(dataStore,
        trip.timestamp, trip.timestampEnd, 2000, false,
        HighFreqGps.class);
    if (!shouldConsiderTripStartTimestamp) {
      SdkLogger.debug("PartialTripFixer", "recoverEventsAndAttributes",
          "Skipping data replay on partial trip end", new Object[0]);
      tripProcessor.startTrip(trip.timestamp, trip.tripStartReason, null, false, true, false);

      SensorDataProcessor dataPointProcessor = new DataPointDispatcherImpl(null, tripProcessor,
          Collections.<DetectionStateBase>emptyList());
      // Replay mode is switched on only for the process call and off again before the trip is
      // ended.
      tripProcessor.setReplaying(true);
      dataPointProcessor.process(null, null, null, highFreqGpsIterator);
      tripProcessor.setReplaying(false);

      long oldEnd = trip.timestampEnd;
      // The end can only move later: an end of 1,000,000 with a last processed timestamp of
      // 1,500,000 becomes 1,500,000.
      trip.timestampEnd = Math.max(tripProcessor.getLastTimestamp(), oldEnd);
      tripProcessor.endTrip(trip.timestampEnd, highFreqGpsIterator.getCurrent(), TripStopReason.PartialTrip);
      // This path marks the trip valid without a validity check.
      trip.isValid = true;
      trip.tripTypeV2 = SdkUtils.getTripType(trip);
      trip.nonIdleTimeMillis = tripProcessor.getTripMetrics().getNonIdleTimeMilliseconds();
      trip.mountFraction = tripProcessor.getTripMetrics().getCarMountFraction();
      trip.phonePosition = SdkUtils.getPhonePosition(trip);
    } else {
      // The partial trip's vehicle type is stored before the detectors and the trip start are set
      // up.
      preferences.setCurrentVehicleType(trip.vehicleType);
      SdkLogger.debug("PartialTripFixer", "recoverEventsAndAttributes", "Replaying data on partial trip end",
          new Object[0]);
      List<DetectionStateBase> detectionStates =
              EventManager.createDetectors(dataStore, trip.timestamp, appContext, tripProcessor);

      boolean screenInteractive = SdkUtils.isFeatureEnabled(appContext);
      tripProcessor.startTrip(trip.timestamp, trip.tripStartReason,
              SdkUtils.getTripStartInfo(trip, appContext), trip.isAutoStart(), true, screenInteractive);

      DataPointDispatcherImpl dataPointProcessor =
              new DataPointDispatcherImpl(null, tripProcessor, detectionStates);

      // Tap and motion iterators are built only when the dispatcher uses them and are passed as
      // null otherwise.
      DatastoreIterator<PhoneScreenTap> tapIterator = null;
      if (dataPointProcessor.hasPhoneTapListener()) {
        // Taps are read from the value getLastPhoneTapEnd returns rather than from the trip start.
        long tapStartTimestamp = SdkUtils.getLastPhoneTapEnd(dataStore, trip.timestamp, trip.timestampEnd);
        tapIterator = new DatastoreIterator<>(dataStore,
                PhoneScreenTap.class, tapStartTimestamp, trip.timestampEnd, 2000);
      }

      DatastoreIterator<Motion> motionIterator = null;
      if (dataPointProcessor.isMotionEnabled()) {
        motionIterator = new DatastoreIterator<>(dataStore,
                Motion.class, trip.timestamp, trip.timestampEnd, 2000);
      }

      tripProcessor.setReplaying(true);
      dataPointProcessor.process(fineGpsIterator, motionIterator, tapIterator, highFreqGpsIterator);
      tripProcessor.setReplaying(false);
      long oldEnd = trip.timestampEnd;
      // The assignment inside the call extends timestampEnd, as in the other branch, before
      // endTrip receives it.
      trip.tripTypeV2 = tripProcessor.endTrip(
          trip.timestampEnd = Math.max(tripProcessor.getLastTimestamp(), oldEnd),
          highFreqGpsIterator.getCurrent(),
          TripStopReason.PartialTrip);

      // Each detector gets one timer call at the final end time after the replay.
      for (DetectionStateBase state : detectionStates) {
        state.onTimer(trip.timestampEnd);
      }

      // Auto-started trips take the processor's validity result; other trips are always valid.
      if (trip.isAutoStart()) {
        trip.isValid = tripProcessor.isTripValid();
      } else {
        trip.isValid = true;
      }

      trip.tripTypeV2 = SdkUtils.getTripType(trip);
      trip.nonIdleTimeMillis = tripProcessor.getTripMetrics().getNonIdleTimeMilliseconds();
      trip.mountFraction = tripProcessor.getTripMetrics().getCarMountFraction();
      trip.phonePosition = SdkUtils.getPhonePosition(trip);
    }

    // The after-trip span runs from the trip end to the last fetched fix, e.g. an end of 1,000,000
    // and a last fix at 1,120,000 give 120,000 ms; with no fixes it is zero.
    long endAnalyticsTime = trip.timestampEnd;
    if (!gpsArray.isEmpty()) {
      endAnalyticsTime = gpsArray.get(gpsArray.size() - 1).timestamp;
    }

    Analytics.broadcast(
        appContext,
        Analytics.TripPhase.inTrip,
        trip.timestampEnd - trip.timestamp,
        trip.tripStartReason.name(),
        dataStore.query(GPS.class, trip.timestamp, trip.timestampEnd, -1).size());
    Analytics.broadcast(
        appContext,
        Analytics.TripPhase.afterTripEnd,
        endAnalyticsTime - trip.timestampEnd,
        trip.tripEndReason,
        dataStore.query(GPS.class, trip.timestampEnd, endAnalyticsTime, -1).size());

    trip.distance = SdkUtils.computeTripDistance(dataStore, trip);
    // With zero drive time averageSpeed is left unchanged instead of becoming infinite or NaN.
    if (trip.driveTime != 0.0) {
      trip.averageSpeed = trip.distance / trip.driveTime;
    }

    double percentile99 = new GpsSampleProcessor(gpsArray).percentile99Speed();
    // The 99th-percentile speed is kept only when it is at least the average; e.g. an average of
    // 12.0 and a percentile of 10.0 store -1.0.
    trip.maxSpeed = percentile99 >= trip.averageSpeed ? percentile99 : -1.0;

    SdkUtils.saveAdditionalInfo(preferences, trip, appContext);

    // Vehicle-tag and Bluetooth debug data are saved only when the stored config has the V3 flag.
    if (SdkHelpers.isV3FlagEnabled(preferences.getSdkConfig())) {
      SdkUtils.saveVehicleTagDebugData(appContext, preferences, dataStore, trip);
      JSONObject tripAnalyticsResponse = 
          SdkUtils.buildBluetoothDebugInfo(appContext, preferences, dataStore, trip);
      SdkUtils.saveBluetoothDebugData(appContext, preferences, trip, tripAnalyticsResponse);
    }

    preferences.setPartialTripExists(false);

    SdkUtils.setAccidentDebugTimestamp(preferences, dataStore, trip);
    // The datastore is flushed before the trip notice is forwarded.
    dataStore.flush(true);

    DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
    if (trip.isValid) {
      SdkLogger.debug(
              "PartialTripFixer",
              "savePartialTripAsComplete",
              "Partial trip saved from " + format.format(new Date(trip.timestamp)) + " to " + format
                      .format(new Date(trip.timestampEnd)) + " d=" + Double.valueOf(trip.distance).toString(),
              new Object[0]);
    } else {
      SdkLogger.debug(
              "PartialTripFixer",
              "savePartialTripAsComplete",
              "Partial trip is invalid and discarded from " + format.format(new Date(trip.timestamp)) + " to "
                      + format.format(new Date(trip.timestampEnd)) + " d=" + Double.valueOf(trip.distance).toString(),
              new Object[0]);
    }

    // The notice is forwarded for valid and invalid trips alike.
    String driverId = preferences.getDriverId();
    DriveEventDispatcher.forwardTripNotice(appContext, trip, driverId);

    if (trip.isValid) {
      Context localContext = appContext;
      Scheduler scheduler = GallevoImpl2.getInstance(localContext).getDriveSessionManager();
      GallevoSharedPreferences gallevoPreferences = GallevoSharedPreferences.getInstance(localContext);
      SdkConfig sdkConfig = gallevoPreferences.getSdkConfig();
      // Upload is scheduled only for a valid trip and only when uploadAtEndOfTrip is Boolean.TRUE;
      // null counts as off.
      if (Boolean.TRUE.equals(sdkConfig.upload.uploadAtEndOfTrip)) {
        UploadScheduler.schedule(localContext, scheduler);
      }
    }
    // deleting old partial trips
    dataStore.delete(PartialTrip.class, 0, currentTime);
    preferences.setPartialTripExists(false);
  }

  /**
   * Returns -1 for a trip that was not auto-started; otherwise the time since the last GPS point
   * of the partial trip, or the current time if there is none.
   * @param partialTrip Partial trip
   * @return Delay in milli-seconds
   */
  Long getAutoStartDelay(PartialTrip partialTrip) {
    if (!partialTrip.isAutoStart()) {
      return -1L;
    }

    List<GPS> gpsArray = dataStore.query(GPS.class, partialTrip.timestamp,
        currentTime - 1, -1);
    DataPoint lastValidGps = findLastValidGps(gpsArray, false);
    return lastValidGps != null ? currentTime - lastValidGps.timestamp : currentTime;
  }

  /**
   * With isAutoStop the last element is taken regardless of speed. Otherwise the whole list is
   * scanned and the last fix, in list order, that passes isMovingAtSpeed wins. An empty list gives
   * null in both modes.
   */
  GPS findLastValidGps(List<GPS> gpsList, boolean isAutoStop) {
    GPS lastValidGps = null;
    if (isAutoStop) {
      if (!gpsList.isEmpty()) {
        lastValidGps = gpsList.get(gpsList.size() - 1);
      }
    } else {
      for (int index = 0; index < gpsList.size(); index++) {
        GPS gps = gpsList.get(index);
        if (SdkUtils.isMovingAtSpeed(gps)) {
          lastValidGps = gps;
        }
      }
    }

    return lastValidGps;
  }

  /**
   * Returns early when no SDK instance exists or a vehicle manager is already present. Otherwise
   * it either clears the partial-trip flag or reports the found trip through recordMetric.
   */
  public static void handlePartialTripOnProcessStart(Context ctx) {
    GallevoImpl2 gallevo = GallevoImpl2.getInstance(ctx);
    if (gallevo == null) {
      return;
    }
    if (gallevo.getVehicleManager() != null) {
      return;
    }

    PartialTrip partialTrip =
            PartialTripFixer.getLastValidPartialTrip(gallevo.getDataSink(), SdkClock
                    .getCurrentTime());
    if (partialTrip != null) {
      SdkLogger.debug("PartialTripFixer", "handlePartialTripOnProcessStart",
              "Partial trip found on external api or baseSetUp receiver call", new Object[0]);
      // Auto-started trips are reported with code 4 and their original start reason.
      if (partialTrip.isAutoStart()) {
        gallevo.recordMetric(
                4,
                DetectionState.PARTIAL_TRIP, null,
                new ActivityTransition(partialTrip.tripStartReason));
      } else {
        GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(ctx);
        // For a manual trip, resuming is blocked only when detection mode is AUTO_OFF and the fine
        // location app-op is denied; then a settings check runs instead.
        boolean mismatch = GallevoDriveDetectionMode.AUTO_OFF ==
                preferences.getDriveDetectionMode();
        // -2: the fine location permission is denied
        if (mismatch && -2 == PermissionChecker
                .checkAppOpPermission(ctx, "android.permission.ACCESS_FINE_LOCATION")) {
          SdkLogger.debug("PartialTripFixer", "handlePartialTripOnProcessStart",
                  "Unable to resume drive due to location not available", new Object[0]);
          gallevo.getInsurancePeriod().maybeExecuteCompleteSettingsCheck(ctx, null);
        } else {
          // The partial-trip broadcast flag is reset before the trip is reported with code 2.
          gallevo.getInsurancePeriod().setPartialTripBroadcastSent(false);
          gallevo.recordMetric(
                  2,
                  DetectionState.PARTIAL_TRIP, null,
                  new ActivityTransition(partialTrip.tripStartReason));
        }
      }
    } else {
      // There are no partial trips to worry
      gallevo.getPreferences().setPartialTripExists(false);
    }
  }

}
