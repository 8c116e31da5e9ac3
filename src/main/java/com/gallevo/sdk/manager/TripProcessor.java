package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.CDataSourceIf;
import com.gallevo.sdk.cdetectorlib.CStringList;
import com.gallevo.sdk.cdetectorlib.CTripFeatures;
import com.gallevo.sdk.cdetectorlib.CTripProcessor;
import com.gallevo.sdk.cpp.GpsAdapter;
import com.gallevo.sdk.cpp.MotionAdapter;
import com.gallevo.sdk.cpp.SensorsAdapter;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.engine.DataStore;
import com.gallevo.sdk.engine.TransportMode2;
import com.gallevo.sdk.engine.TripDetectionConfig;
import com.gallevo.sdk.engine.TripStartReason;
import com.gallevo.sdk.engine.TripStopReason;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The Java side of the trip engine: it feeds GPS and motion into the native trip processor,
 * keeps the trip's state and the registered event detectors, and hands the native callbacks to
 * JTripProcessorCallback, which stores events and the trip trail in the DataStore.
 */
public class TripProcessor {
    private final DataStore dataStore;
    private final Scheduler scheduler;
    private final JTripProcessorCallback callback;
    private final CTripProcessor processor;
    /** Detector id to whether it is a production detector. */
    private final Map<String, Boolean> detectors = new HashMap<>();
    private final Map<String, Long> detectorStarts = new HashMap<>();
    private CDataSourceIf dataSource;
    private byte[] gridData;
    private boolean active;
    private boolean inDriveState;
    private boolean replaying;
    private boolean walking;
    private boolean startStopDetection;
    private boolean motionEnabled = true;
    private boolean tripValid;
    private long lastTimestamp = -1;
    private long lastEventTimestamp = -1;
    private GPS firstGps;
    private double maxDistance;

    private TripProcessor(DataStore dataStore, Scheduler scheduler, Context context) {
        this.dataStore = dataStore;
        this.scheduler = scheduler;
        callback = new JTripProcessorCallback(dataStore);
        callback.setTripProcessor(this);
        CTripProcessor.Config config = new CTripProcessor.Config();
        config.setSensors(new SensorsAdapter(context.getApplicationContext()));
        processor = new CTripProcessor(config, callback);
    }

    public static TripProcessor create(DataStore dataStore, Scheduler scheduler, Context context) {
        return new TripProcessor(dataStore, scheduler, context);
    }

    /** Registers a detector with its configuration. */
    public void addEventDetector(String detectorId, boolean isProd, String config) {
        detectors.put(detectorId, isProd);
        processor.addTag(detectorId, config);
    }

    /** Registers a detector that also takes metadata, e.g. the speed limits of the trip. */
    public void addEventDetectorWithMetadata(String detectorId, String config, boolean isProd, byte[] metaData) {
        addEventDetector(detectorId, isProd, config);
        if (metaData != null) {
            processor.setLongValue(detectorId, metaData.length);
        }
    }

    public void configure(String detectorId, boolean detecting, String reason) {
        detectors.put(detectorId, detecting);
        processor.addTag(detectorId, reason);
    }

    public boolean isDetectorEnabled(String detectorId) {
        return detectors.containsKey(detectorId);
    }

    /** Remembers when a detector started. */
    public void recordDetectorStart(String detectorId, long timestamp, boolean isProd) {
        detectors.put(detectorId, isProd);
        detectorStarts.put(detectorId, timestamp);
    }

    public void recordEvent(String eventName, long timestamp, boolean atStart) {
        processor.addEvent(atStart ? "trip_start" : "trip", eventName, "", timestamp);
        lastEventTimestamp = Math.max(lastEventTimestamp, timestamp);
    }

    /** Names of the events that the processor has pending, to be recorded at a trip start. */
    public CStringList getPendingEvents() {
        return processor.getEventNames();
    }

    public void setDataSource(CDataSourceIf dataSource) {
        this.dataSource = dataSource;
    }

    public void setGridData(byte[] gridData) {
        this.gridData = gridData;
    }

    /** Hands the data source and the grid to the processor before a replay. */
    public void prepare() {
        if (dataSource != null) {
            processor.processDataSource(dataSource);
        }
        if (gridData != null) {
            processor.processRawData(gridData);
        }
    }

    public void enableStartStopDetection() {
        startStopDetection = true;
    }

    public void startTrip(long timestamp, TripStartReason reason, TripDetectionConfig startInfo,
                          boolean autoStart, boolean inDrive, boolean motionEnabled) {
        this.active = true;
        this.tripValid = true;
        this.firstGps = null;
        this.maxDistance = 0;
        this.inDriveState = inDrive;
        this.motionEnabled = motionEnabled || !autoStart;
        this.lastTimestamp = timestamp;
        SdkLogger.debug("TripProcessor", "startTrip", "Trip started at %d, reason %s", timestamp, reason);
        callback.processTripStart(timestamp);
        processor.start();
    }

    /** Starts the processor without a new trip, e.g. after a grid was loaded. */
    public void start() {
        processor.start();
    }

    /** Ends the trip; the last fix, when there is one, is processed with the stop reason. */
    public TransportMode2 endTrip(long timestamp, GPS last, TripStopReason reason) {
        if (last != null) {
            processor.processGpsFix(timestamp, new GpsAdapter(last), toNative(reason));
        }
        processor.flush();
        tripValid = processor.isTripEnded() || inDriveState;
        active = false;
        lastTimestamp = Math.max(lastTimestamp, timestamp);
        callback.processTripEnd();
        return TransportMode2.Drive;
    }

    private static com.gallevo.sdk.cdetectorlib.TripStopReason toNative(TripStopReason reason) {
        switch (reason) {
            case ManualStop:
                return com.gallevo.sdk.cdetectorlib.TripStopReason.MANUAL;
            case WalkingActivity:
            case WalkingDetector:
                return com.gallevo.sdk.cdetectorlib.TripStopReason.WALKING;
            case DriveTimeout:
                return com.gallevo.sdk.cdetectorlib.TripStopReason.TIMEOUT;
            default:
                return com.gallevo.sdk.cdetectorlib.TripStopReason.OTHER;
        }
    }

    public TransportMode2 endTripWithReason(long timestamp, TripStartReason startReason, TripStopReason reason) {
        return endTrip(timestamp, null, reason);
    }

    public void onDetectionStopped() {
        processor.flush();
    }

    public void onGps(GPS gps) {
        if (gps.timestamp > lastTimestamp) {
            lastTimestamp = gps.timestamp;
        }
        if (active) {
            if (firstGps == null) {
                firstGps = gps;
            }
            maxDistance = Math.max(maxDistance, gps.distanceFrom(firstGps));
        }
        processor.processGps(new GpsAdapter(gps));
    }

    public void onHighFreqGps(HighFreqGps gps) {
        onGps(gps);
    }

    public void onMotion(Motion motion) {
        if (motionEnabled) {
            processor.processMotion(new MotionAdapter(motion));
        }
    }

    public void onScreenTap(PhoneScreenTap tap) {
        processor.addEvent("phone_tap", "PhoneTap", "", tap.timestamp);
    }

    /** Collision data is stored for the accident upload; the processor reads it from the store. */
    public void onAccidentMotion(AccidentMotion motion) {
        dataStore.save(motion);
    }

    public void onBarometer(Barometer barometer) {
        dataStore.save(barometer);
    }

    public void onRawAccelerometer(AccidentRawAccelerometer accelerometer) {
        dataStore.save(accelerometer);
    }

    public void reportAccidentEvent(Event event) {
        lastEventTimestamp = Math.max(lastEventTimestamp, event.timestamp);
        dataStore.save(event);
    }

    public void setLongValue(String key, long value) {
        processor.setLongValue(key, value);
    }

    public void setReplaying(boolean replaying) {
        this.replaying = replaying;
    }

    public boolean isReplayMode() {
        return replaying;
    }

    public void setWalking(boolean walking) {
        this.walking = walking;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isTripInProgress() {
        return active && processor.isTripActive();
    }

    public boolean isInDriveState() {
        return inDriveState;
    }

    public boolean isTripValid() {
        return tripValid;
    }

    public boolean isWalking() {
        return walking;
    }

    /**
     * A trip that has had GPS for 300 s and never got 500 m away from its first fix has too low
     * a displacement to be a drive.
     */
    public boolean hasLowDisplacement() {
        return firstGps != null && lastTimestamp - firstGps.timestamp >= 300_000L && maxDistance < 500.0;
    }

    public boolean isMotionEnabled() {
        return motionEnabled;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public long getLastEventTimestamp() {
        return lastEventTimestamp;
    }

    public CTripFeatures getFeatures() {
        return processor.getFeatures();
    }

    public com.gallevo.sdk.cdetectorlib.ResultCode getTripStatus() {
        return processor.getTripStatus();
    }

    public CTripProcessor.TripMetrics getTripMetrics() {
        return processor.getTripMetrics();
    }

    /** Clears the trip and the detectors, for another run. */
    public void reset() {
        active = false;
        inDriveState = false;
        tripValid = false;
        walking = false;
        detectors.clear();
        detectorStarts.clear();
        lastTimestamp = -1;
        lastEventTimestamp = -1;
    }

    /** Whether the last run ended as a trip; the state is cleared for the next run. */
    public boolean consumeResult() {
        boolean result = tripValid;
        tripValid = false;
        return result;
    }

    /** Lets go of the distance counted so far. */
    public void releaseOdometer() {
        processor.setLongValue("odometer", 0);
    }
}
