/*
 * Holds the state of one drive from creation until it is stopped. The constructor fills a Trip
 * record with start metadata. onGps adds up distance and peak estimated speed from smoothed fixes.
 * onHighFreqGps feeds raw high-frequency points through a GpsStreamFilter, whose listener keeps
 * the latest moving smoothed point. buildDriveInfo turns this running state into an
 * ActiveDriveInfo snapshot, which onGps refreshes. stop completes the end time, validity, distance
 * and speeds from the DataStore, broadcasts analytics, and releases the snapshot and filter, so
 * calls that use them belong before it.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.engine.Analytics;
import com.gallevo.sdk.engine.DataStore;
import com.gallevo.sdk.engine.TransportMode2;
import com.gallevo.sdk.engine.TripPeriod;
import com.gallevo.sdk.engine.TripStartReason;
import com.gallevo.sdk.engine.VehicleType;
import com.gallevo.sdk.utilities.DebugExceptions;
import com.gallevo.sdk.utilities.GpsSampleProcessor;
import com.gallevo.sdk.utilities.GpsStreamFilter;
import com.gallevo.sdk.utilities.LocationSnapshot;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.PublicApiUtility;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.ArrayList;

/**
 * Trip's metadata, updated during and after the trip is complete
 */
public class ActiveTrip {
    private final Context appContext;
    /**
     * The trip record filled in by the constructor and completed by stop.
     */
    public final Trip trip = new Trip();

    /**
     * Running sum in metres of the haversine distances between consecutive smoothed fixes passed
     * to onGps.
     */
    public double totalDistance = 0;
    /**
     * Starts at -1 so that the first estimated speed replaces it through Math.max.
     */
    public double maxEstimatedSpeed = -1;
    /** Set when the drive is ended on request (a manual stop) rather than detected to end. */
    public boolean endRequested;
    private ActiveDriveInfo driveInfo;
    /**
     * Set from the start reason; stop uses it to treat manual trips as valid whatever the end
     * timestamp.
     */
    boolean isManual = false;
    GPS lastGps = null;
    GPS lastValidGps = null;

    /**
     * Last filtered point that passed isMovingAtSpeed; while stationary points arrive it stays on
     * the earlier moving point.
     */
    private HighFreqGps latestHighFreqGps = null;
    /**
     * Most recent raw point from onHighFreqGps, passed to the filter again by
     * getLatestHighFreqGps.
     */
    private HighFreqGps pendingHighFreqGps;

    private GpsStreamFilter gpsFilter;

    private ActiveTrip(long timestamp, String trackingId,
                      String sessionId, TripPeriod insurancePeriod,
                      TripStartReason tripStartReason, Context context, VehicleType vehicleType) {

        // Manual trips need a tracking id, all others must not have one
        if ((tripStartReason == TripStartReason.Manual) == isNullOrEmpty(trackingId)) {
            DebugExceptions.reportException(tripStartReason.name() +
                " trip with invalid tracking id: " + trackingId);
        }
        isManual = tripStartReason == TripStartReason.Manual;

        // Null ids become empty strings here, and buildDriveInfo turns them back into null with
        // emptyToNull.
        trip.trackingId = (trackingId == null) ? "" : trackingId;
        trip.sessionId = (sessionId == null) ? "" : sessionId;
        trip.insurancePeriod = insurancePeriod;

        trip.timestamp = timestamp;

        trip.accelerometerFrequency = 5;
        trip.buildNumber = PublicApiUtility.getSdkVersion();

        trip.deviceMode = "Device";
        trip.deviceVersion = PermissionUtils.deviceVersion;
        trip.deviceType = getDeviceType();
        trip.minDriveSpeedMPS = 2.2351999282836914;
        trip.maxIdleTimeSeconds = 300;
        trip.tripTypeV2 = TransportMode2.Drive;

        trip.tripEndReason = "";

        trip.tripStartReason = tripStartReason;
        this.appContext = context.getApplicationContext();

        trip.countryCode = SdkUtils.getCountryCode(this.appContext);
        trip.isDedicatedVehicleType = (vehicleType != VehicleType.Unknown);
        trip.vehicleType = vehicleType;
        try {
            // Records the installed version code of com.google.android.gms, or -1 when the package
            // is not found.
            trip.playServicesVersion = appContext.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            trip.playServicesVersion = -1;
        }

        // The listener copies each filter snapshot into a GPS, taking the estimated speed from the
        // snapshot's distance field and the smoothed coordinates from its latitude and longitude.
        // It wraps that GPS as a HighFreqGps and offers it to updateLatestHighFreqGps.
        this.gpsFilter = new GpsStreamFilter(new GpsStreamFilter.Listener() {
            @Override
            public void onSnapshot(LocationSnapshot locationSnapshot, boolean isEmptyFilter) {
                GPS originalGPS = locationSnapshot.gps;
                SdkLogger.verbose("ActiveTrip$1","processEstimatedSpeed", "active trip gps timestamp: %d", originalGPS.timestamp);
                GPS smoothedGps = new GPS.Builder(originalGPS)
                        .setEstimatedSpeed(locationSnapshot.distance)
                        .setSmoothedLatitude(locationSnapshot.latitude)
                        .setSmoothedLongitude(locationSnapshot.longitude)
                        .build();

                HighFreqGps newLatestHighFreqGps = new HighFreqGps.Builder(smoothedGps).build();
                updateLatestHighFreqGps(newLatestHighFreqGps);
            }
        });

        // Builds an initial snapshot so that onGps can read driveInfo.distanceMeters; with no fix
        // yet, its location is null and its speed is -1.
        buildDriveInfo();
    }

    private void updateLatestHighFreqGps(HighFreqGps highFreqGps) {
        if (!SdkUtils.isMovingAtSpeed(highFreqGps)) {
            return;
        }

        this.latestHighFreqGps = highFreqGps;
    }

    public static String getDeviceType() {
        StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER)
                .append("-")
                .append(Build.MODEL);

        return sb.toString();
    }

    /**
     * Passes the last raw point to the filter's addPointNineTimes before reading, so any snapshot
     * the filter emits through the listener can update latestHighFreqGps. Returns null until a
     * moving point has been seen.
     */
    public HighFreqGps getLatestHighFreqGps() {
        if (this.pendingHighFreqGps != null) {
            this.gpsFilter.addPointNineTimes(this.pendingHighFreqGps);
        }

        return this.latestHighFreqGps;
    }

    public static ActiveTrip create(long timestamp, String trackingId,
                                    String sessionId, TripPeriod period,
                                    TripStartReason tripStartReason, Context context,
                                    VehicleType vehicleType) {
        return new ActiveTrip(timestamp, trackingId, sessionId, period,
            tripStartReason, context, vehicleType);

    }

    private static boolean isNullOrEmpty(String s) {
        return (s == null || s.isEmpty());
    }

    public void stop(String tripEndReason, boolean isValid, DataStore dataStore, long endTimestamp) {

        // Manual trips end at the given timestamp and count as valid. For other trips, -1 means no
        // end was found, so the trip collapses to zero length and is marked invalid.
        if (isManual) {
            trip.timestampEnd = endTimestamp;
            trip.isValid = true;

        } else {
            if (endTimestamp == -1) {
                trip.timestampEnd = trip.timestamp;
                trip.isValid = false;

            } else {
                trip.timestampEnd = endTimestamp;
                trip.isValid = isValid;
            }
        }

        // Converts milliseconds to seconds: a start of 1,000,000 and an end of 1,600,000 give a
        // driveTime of 600.
        trip.driveTime = (trip.timestampEnd - trip.timestamp) / 1000.0;

        if (trip.isValid) {
            trip.distance = SdkUtils.computeTripDistance(dataStore, this.trip);
            // Guards the zero-length case; 6,000 m over 600 s gives an average of 10 m/s.
            if (0.0 != trip.driveTime) {
                trip.averageSpeed = trip.distance/trip.driveTime;
            } else {
                trip.averageSpeed = -1;
            }
            ArrayList<GPS> gpsSamples = dataStore.queryGps(trip.timestamp, trip.timestampEnd, -1, 65);
            GpsSampleProcessor gpsStats = new GpsSampleProcessor(gpsSamples);
            double maxSpeed = gpsStats.percentile99Speed();

            // The percentile speed is kept only when it exceeds the average, so a trip with an
            // average of 10 and a percentile of 8 stores a maxSpeed of -1.
            trip.maxSpeed = maxSpeed > trip.averageSpeed ? maxSpeed : -1;

        } else {
            trip.distance = 0;
            trip.averageSpeed = -1;
            trip.maxSpeed = -1;
        }

        trip.tripEndReason = tripEndReason;

        // Releasing the snapshot and filter ends live tracking; onGps, onHighFreqGps and
        // getLatestHighFreqGps dereference them, so they must not run after stop.
        this.driveInfo = null;
        this.gpsFilter.resetWindows();
        this.gpsFilter = null;

        // Sends two analytics broadcasts: the duration and GPS count inside the trip, then the
        // time and GPS count from the trip end to now.
        long tripEndTime = trip.timestampEnd;
        long tripStartTime = trip.timestamp;
        int gpsCountInTrip = dataStore.query(GPS.class, tripStartTime, tripEndTime, -1).size();
        Analytics.broadcast(this.appContext, Analytics.TripPhase.inTrip,
                tripEndTime - tripStartTime, trip.tripStartReason.name(), gpsCountInTrip);

        long currentTime = SdkClock.getCurrentTime();
        int gpsCountAfterTripEnd = dataStore.query(GPS.class, tripEndTime, currentTime, -1).size();
        Analytics.broadcast(this.appContext, Analytics.TripPhase.afterTripEnd,
                currentTime - tripEndTime, trip.tripEndReason, gpsCountAfterTripEnd);
    }

    public void onGps(GPS gps) {
        maxEstimatedSpeed = Math.max(maxEstimatedSpeed, gps.estimatedSpeed);
        if (SdkUtils.isMovingAtSpeed(gps)) {
            this.lastValidGps = gps;
        }

        if (lastGps != null) {
            totalDistance += SdkUtils.haversineDistance(lastGps.smoothedLatitude, lastGps.smoothedLongitude,
                    gps.smoothedLatitude, gps.smoothedLongitude);
        }

        lastGps = gps;
        final double kDriveInfoDistanceDelta = 20; //meters
        // Rebuilds the snapshot once distance has grown more than 20 m past the snapshot's own, or
        // while the snapshot still lacks a location; for example, a snapshot at 100 m and a total
        // of 121 m trigger a rebuild.
        if(totalDistance - this.driveInfo.distanceMeters > kDriveInfoDistanceDelta ||
                this.driveInfo.currentLocation == null) {
            buildDriveInfo();
        }
    }

    public void onHighFreqGps(HighFreqGps highFreqGps) {
        // Stored so that getLatestHighFreqGps can feed it to the filter again.
        this.pendingHighFreqGps = highFreqGps;
        this.gpsFilter.addPoint(highFreqGps);
    }

    public ActiveDriveInfo buildDriveInfo() {
        ActiveDriveInfo driveInfo = new ActiveDriveInfo();
        driveInfo.startTimeMillis = trip.timestamp;
        // The drive id is the start timestamp written as decimal text.
        driveInfo.driveId = Long.valueOf(driveInfo.startTimeMillis).toString();
        driveInfo.distanceMeters = totalDistance;
        driveInfo.sessionId = SdkUtils.emptyToNull(trip.sessionId);
        driveInfo.trackingId = SdkUtils.emptyToNull(trip.trackingId);
        driveInfo.insurancePeriod = SdkUtils.toInsurancePeriod(trip.insurancePeriod);

        driveInfo.currentLocation =
                (lastGps == null)? null :
                        new LocationPoint(
                                lastGps.smoothedLatitude,
                                lastGps.smoothedLongitude);

        // With no fix the timestamp stays 0, so for any current time above 30,000 ms the speed is
        // -1 and lastGps is not read.
        long lastValidGpsTimestamp = 0L;
        if (lastGps != null) {
            lastValidGpsTimestamp = lastGps.timestamp;
        }
        // Speed is reported as unknown when the last GPS is older than 30 seconds
        driveInfo.currentSpeed = (SdkClock.getCurrentTime() - lastValidGpsTimestamp)
                > 30000L ?
                -1.0 : lastGps.estimatedSpeed;

        this.driveInfo = driveInfo;
        return this.driveInfo;
    }
}
