package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.engine.MovingMedian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Streaming GPS filter that mirrors GpsSampleProcessor's batch pipeline:
 *
 * <p>GPS points -> outlier rejection -> multi-pair speed samples -> median fusion
 * for speed -> median smoothing for latitude/longitude -> emitted LocationSnapshots.</p>
 */
public class GpsStreamFilter {
    /**
     * Speeds above this many units per second, as returned by pairSpeed and rawSpeed, are treated
     * as invalid.
     */
    private static final double MAX_SPEED_THRESHOLD = 70.0;
    /**
     * Center index 3 of a 7-point window leaves three neighbours on each side, which the widest
     * speed pairs need.
     */
    private static final int WINDOW_SIZE = 7;

    // Values computed for one center point of the 7-point GPS window.
    private static class WindowSample {
        GPS gps;
        double speed;
        double accel;
    }

    public interface Listener {
        void onSnapshot(LocationSnapshot sample, boolean enrichedFields);
    }

    private Listener listener;
    private SlidingWindow<GPS> gpsHistoryWindow;
    private SlidingWindow<Double> speedWindow;
    private SlidingWindow<Double> latWindow;
    private SlidingWindow<Double> lonWindow;
    private GPS lastGps;
    private SlidingWindow<Double> rawSpeedWindow;
    private SlidingWindow<Double> accelWindow;
    private SlidingWindow<GPS> gpsWindow;
    private boolean tailPrimed = false;
    private boolean headPrimed = false;

    public GpsStreamFilter(Listener listener) {
        this.listener = listener;
        resetWindows();
    }

    public void resetWindows() {
        rawSpeedWindow = new SlidingWindow<Double>(WINDOW_SIZE, Double.class);
        gpsWindow      = new SlidingWindow<GPS>(WINDOW_SIZE, GPS.class);
        speedWindow    = new SlidingWindow<Double>(WINDOW_SIZE, Double.class);
        latWindow      = new SlidingWindow<Double>(WINDOW_SIZE, Double.class);
        lonWindow      = new SlidingWindow<Double>(WINDOW_SIZE, Double.class);
        accelWindow    = new SlidingWindow<Double>(WINDOW_SIZE, Double.class);
        gpsHistoryWindow = new SlidingWindow<GPS>(WINDOW_SIZE, GPS.class);
        tailPrimed = false;
        headPrimed = false;
        lastGps = null;
    }

    public void addPoint(GPS gps) {
        processPoint(gps, /*repeat=*/false);
    }

    /**
     * Repeat mode skips the 500 ms spacing check, so nine copies of one point can be pushed in.
     */
    public void addPointNineTimes(GPS gps) {
        for (int i = 0; i < 9; i++) {
            processPoint(gps, /*repeat=*/true);
        }
    }

    /**
     * Adds one computed center point to the history windows and, once they are full, emits the
     * smoothed snapshot for the center of the history.
     */
    private void addWindowCalculations(double speed, GPS gps, double accel) {
        // Push the median-filtered values onto history.
        speedWindow.add(speed);
        latWindow.add(gps.latitude);
        lonWindow.add(gps.longitude);
        accelWindow.add(accel);
        gpsHistoryWindow.add(gps);

                // Skip emission until the history windows are full.
                if (speedWindow.getPoints().size() < WINDOW_SIZE) return;

                // Median speed across the kept center points.
                double outSpeed = MovingMedian.median(speedWindow.getPoints());

                // Use the raw-speed median of the history center when it is available.
                double centerAccel = accelWindow.getPoints().get(3);
                // The negated check also accepts NaN, and replaces the fused speed unless the raw
                // median is negative.
                if (!(centerAccel < 0.0)) {
                    outSpeed = centerAccel;
                }

                // Median lat/lon over the history window.
                double outLat = MovingMedian.median(latWindow.getPoints());
                double outLon = MovingMedian.median(lonWindow.getPoints());

                // GPS point at the center of the history window.
                GPS outGps = gpsHistoryWindow.getPoints().get(3);

                // On the first full history, also emit the three points before the center.
                if (!headPrimed) {
                    for (int h = 0; h < 3; h++) {
                        GPS hg = gpsHistoryWindow.getPoints().get(h);
                        emitResult(outSpeed, hg, outLat, outLon);
                    }
                    headPrimed = true;
                }

                // Normal steady-state output.
                emitResult(outSpeed, outGps, outLat, outLon);
    }

    private void emitResult(double distance, GPS gps, double latitude, double longitude) {
        LocationSnapshot sample = new LocationSnapshot();
        sample.distance = distance;
        sample.latitude = latitude;
        sample.longitude = longitude;
        sample.timestamp = gps.timestamp;
        sample.gps = gps;
        listener.onSnapshot(sample, true);
    }

    /**
     * Rejected points are still reported, with enrichedFields false, and never enter any window.
     */
    private void processPoint(GPS gps, boolean repeatPostTrip) {
        boolean isInvalidGps;
        if (repeatPostTrip) {
            isInvalidGps = !isValidAccuracy(gps);
        } else {
            isInvalidGps = !isValid(gps);
        }

        if (isInvalidGps) {
            // Rejected points are reported without speed or location values.
            LocationSnapshot distance = new LocationSnapshot();
            distance.timestamp = gps.timestamp;
            distance.gps = gps;
            listener.onSnapshot(distance, false);
            return;
        }

        gpsWindow.add(gps);
        // NaN or too-high raw speeds become -1, the same marker the batch pipeline uses.
        double rawSpeed = !(gps.rawSpeed <= MAX_SPEED_THRESHOLD) ? -1.0 : gps.rawSpeed;
        rawSpeedWindow.add(rawSpeed);

        List<GPS> gpsList = gpsWindow.getPoints();
        if (gpsList.size() < WINDOW_SIZE) {
            // lastGps advances while the window fills, so the spacing check applies from the first
            // accepted point.
            lastGps = gps;
            return;
        }

        int center = gpsList.size() / 2; // push half way in to compute with full window.
        GPS centerGps = gpsList.get(center);

        // Multi-window speed computation.
        ArrayList<Double> speeds = new ArrayList<Double>();
        // Adjacent speeds.
        speeds.add(pairSpeed(center, center + 1, gpsList));
        speeds.add(pairSpeed(center - 1, center, gpsList));
        speeds.add(pairSpeed(center, center + 2, gpsList));
        speeds.add(pairSpeed(center - 2, center, gpsList));
        // Crossed speeds.
        speeds.add(pairSpeed(center - 1, center + 1, gpsList));
        speeds.add(pairSpeed(center - 2, center + 1, gpsList));
        speeds.add(pairSpeed(center - 1, center + 2, gpsList));
        // Wide speeds.
        speeds.add(pairSpeed(center - 3, center, gpsList));
        speeds.add(pairSpeed(center, center + 3, gpsList));
        speeds.add(pairSpeed(center - 2, center + 2, gpsList));

        // Choose default or median speed.
        double speed;
        if (((double) Collections.max(speeds)) > MAX_SPEED_THRESHOLD) {
            speed = -1.0;
        } else {
            speed = MovingMedian.median(speeds);
        }

        // Median of the three raw speeds around the center point.
        int accelMid = center - 1;
        double accel = MovingMedian.median(
                rawSpeedWindow.getPoints().subList(accelMid, accelMid + 3));

        // On the first full window, also pass on the three points before the center.
        if (!tailPrimed) {
            for (int i = 0; i < 3; i++) {
                WindowSample e = new WindowSample();
                e.gps = gpsList.get(i);
                e.speed = speed;
                e.accel = accel;
                addWindowCalculations(e.speed, e.gps, e.accel);
            }
            tailPrimed = true;
        }

        // Normal steady-state output.
        WindowSample e = new WindowSample();
        e.gps = centerGps;
        e.speed = speed;
        e.accel = accel;
        addWindowCalculations(e.speed, e.gps, e.accel);

        // Remember the last accepted point for the time-interval check.
        lastGps = gps;
    }

    /**
     * Computes the speed between two points.
     *
     * @param i first point index
     * @param j last point index
     * @param gpsList list of GPS points
     * @return speed between two points, 0 if an index is out of range or a point is missing,
     *         -1 if no time passed
     */
    private static double pairSpeed(int i, int j, List<GPS> gpsList) {
        double speed = 0.0;

        if (Math.min(i, j) >= 0 && Math.max(i, j) < gpsList.size()) {
            GPS e1 = gpsList.get(i);
            GPS e2 = gpsList.get(j);

            // Window slots can hold null, so missing points count as 0 speed, the same as
            // out-of-range indexes.
            if (e1 != null && e2 != null) {
                double dist = SdkUtils.haversineDistance(e1.latitude, e1.longitude,
                        e2.latitude, e2.longitude);
                double timeSec = Math.abs(e2.timestamp - e1.timestamp) /
                        1000.0;

                speed = timeSec > 0.0 ? dist / timeSec : -1.0;
            }
        }

        return speed;
    }

    private boolean isValidAccuracy(GPS gps) {
        if (gps.horizontalAccuracy > 65) {
            return false;
        }
        return true;
    }

    private boolean isValid(GPS gps) {
        if (!isValidAccuracy(gps)) {
            return false;
        }

        if (lastGps != null && (gps.timestamp - lastGps.timestamp) < 500L) {
            return false;
        }

        return true;
    }
}
