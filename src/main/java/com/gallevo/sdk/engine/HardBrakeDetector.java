/*
 * Detects hard braking by combining GPS fixes with motion samples. onMotion turns each motion into
 * an acceleration sample: the mean XY magnitude over the last six motions. onGps filters fixes,
 * then derives jerk samples from four fixes and speed-change samples from five. It also groups
 * accepted fixes into 30 s windows and runs detectHardBrake when a fix passes the window boundary;
 * onTimer runs it too. detectHardBrake gates on a coarse score built from the lowest speed-change
 * and jerk values. It then adds an acceleration-peak term and a gyroscope term, and stores one
 * HardBrake event when the final score is low enough.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.DeviceInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.Timestamped;
import com.gallevo.sdk.utilities.DataPointBuffer;
import com.gallevo.sdk.utilities.SdkUtils;
import com.gallevo.sdk.utilities.SlidingWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HardBrakeDetector extends DetectionStateBase {

    /**
     * Window bounds in milliseconds, all -1 until the first accepted fix sets them in onGps.
     */
    private long currentWindowStart = -1;

    private long nextWindowBoundary = -1;

    private long firstWindowStart = -1;

    private long currentWindowEnd = -1;

    /**
     * Window length of 30 s, in milliseconds.
     */
    private final static long WINDOW_LEN = 30 * 1000;

    private final static int MIN_GPS_SAMPLES = 10;

    /**
     * An accepted fix must come more than this many ms after the previous accepted fix.
     */
    final private static long MAX_GPS_TIME_DELTA_MS = 500L;

    /**
     * Accepted fixes since the last detection run; reset only when detection runs, so fixes from a
     * window with fewer than 10 carry over into the next window's count.
     */
    private int gpsSampleCount = 0;

    private boolean windowStarted = false;

    private SlidingWindow<Motion> motionWindow;

    private DataPointBuffer<Motion> motionHistory;

    private DataPointBuffer<SpeedSample> speedSamples;

    private DataPointBuffer<JerkSample> jerkSamples;

    private SlidingWindow<GPS> gpsWindow;

    private DataPointBuffer<AccelerationSample> accelerationSamples;

    private GPS lastGps;

    /**
     * Motion averaging uses the latest 6 motions and the GPS estimates the latest 5 fixes; the
     * 90-entry buffers keep derived samples that detectHardBrake queries by time range.
     */
    public HardBrakeDetector(final DataStore br, final long triggerTimestamp,
                             final boolean valid) {
        super(br, triggerTimestamp, valid);
        motionWindow = new SlidingWindow<Motion>(6, Motion.class);
        motionHistory = new DataPointBuffer<Motion>(90, Motion.class);
        speedSamples = new DataPointBuffer<SpeedSample>(90, SpeedSample.class);
        jerkSamples = new DataPointBuffer<JerkSample>(90, JerkSample.class);
        gpsWindow = new SlidingWindow<GPS>(5, GPS.class);
        this.accelerationSamples = new DataPointBuffer<AccelerationSample>(90,
            AccelerationSample.class);
        this.gpsSampleCount = 0;
        this.lastGps = null;
    }

    @Override
    public void onMotion(final Motion motion) {
        if (motion == null) {
            return;
        }
        // Each non-null motion adds exactly one acceleration sample, computed over the window that
        // already includes this motion.
        motionWindow.add(motion);
        motionHistory.add(motion);
        accelerationSamples.add(computeAcceleration(motionWindow.getPoints()));
    }

    /**
     * Change in acceleration value per second between two samples; equal timestamps return 0
     * instead of dividing by zero. Example: 2.0 at 1000 ms and 3.5 at 1500 ms give 1.5 / 0.5 =
     * 3.0.
     */
    private double slope(final AccelerationSample a, final AccelerationSample b) {
        double dt = (b.timestamp - a.timestamp) / 1000.0;
        if (dt == 0) {
            return 0;
        }
        return (b.value - a.value) / dt;
    }

    /**
     * Combines three raw speeds through MovingMedian.median; the jerk step calls it on two
     * overlapping triples of fixes.
     */
    private double averageSpeed(final GPS first, final GPS second, final GPS third) {
        return MovingMedian.median(Arrays.asList(first.rawSpeed, second.rawSpeed, third.rawSpeed));
    }

    @Override
    public void onTimer(final long time) {
        // Uses the later pair of bounds; with a first fix at 0 ms and no roll-over yet this checks
        // 30000 to 60000 ms, while a roll-over in onGps checks 0 to 30000 ms.
        detectHardBrake(currentWindowStart, nextWindowBoundary);
    }

    /**
     * Detection needs both the accelerometer and GPS.
     */
    public static Boolean isReliable(final DeviceInfo deviceInfo) {
        return deviceInfo.isAccelerometerAvailable() && deviceInfo.isGpsAvailable();
    }

    private AccelerationSample computeAcceleration(final List<Motion> window) {
        // A null or empty window still yields a sample, with Java defaults of timestamp 0 and
        // value 0.
        if (window == null || window.size() == 0) {
            return new AccelerationSample();
        } else {
            double sum = 0;
            for (Motion m : window) {
                sum += m.accelerationXYMagnitude();
            }
            AccelerationSample datum = new AccelerationSample();
            // The sample takes the timestamp of the window element at index 0.
            datum.timestamp = window.get(0).timestamp;
            datum.value = sum / window.size();
            return datum;
        }
    }

    /**
     * Scores one time range in two stages and stores at most one event; returns without scoring
     * when the range holds no speed sample or no jerk sample.
     */
    private void detectHardBrake(final long start, final long end) {
        double minSpeed = -1, minJerk = -1;
        SpeedSample minSpeedSample = null;
        JerkSample minJerkSample = null;
        // Each buffer is locked only while its range is copied and scanned; the >= comparison
        // keeps the last of equal minima, e.g. values -1, -2, -2 pick the third.
        synchronized (speedSamples) {
            List<SpeedSample> speedSamples = this.speedSamples.getPointsInRange(start, end, true,
                true);
            for (int i = 0; i < speedSamples.size(); i++) {
                if (i == 0 || minSpeed >= speedSamples.get(i).value) {
                    minSpeed = speedSamples.get(i).value;
                    minSpeedSample = speedSamples.get(i);
                }
            }
        }
        synchronized (jerkSamples) {
            List<JerkSample> jerkSamples = this.jerkSamples.getPointsInRange(start, end, true,
                true);
            for (int i = 0; i < jerkSamples.size(); i++) {
                if (i == 0 || minJerk >= jerkSamples.get(i).value) {
                    minJerk = jerkSamples.get(i).value;
                    minJerkSample = jerkSamples.get(i);
                }
            }
        }

        if (minSpeedSample == null || minJerkSample == null) {
            return;
        }

        double brakeDec = 0;
        // Example: minSpeed -2 and minJerk -2 give -1.465 - 1.5054 - 0.3811 = -3.3515, which
        // passes the -1.5 gate.
        double score = (0.7325 * minSpeed) + (0.7527 * minJerk) + -0.3811;

        final double T1 = 8.0; // seconds
        final double T2 = 1.0; // second
        final double M = 0.75;

        if (score <= -1.5) {
            // We are going to run a more sophisticated detector here
            long centerTime = minSpeedSample.timestamp;
            // T1 and T2 are cast before multiplying, giving 8000 and 1000 ms; acceleration samples
            // are taken within 8 s either side of the minimum-speed time.
            long totalWindow = (long) T1 * 1000;
            long smallWindow = (long) T2 * 1000;
            List<AccelerationSample> am;
            synchronized (accelerationSamples) {
                am = accelerationSamples
                    .getPointsInRange(centerTime - totalWindow, centerTime + totalWindow, true,
                        true);
            }

            List<SmoothedSample> slopes = new ArrayList<SmoothedSample>();

            // Each smoothed slope averages the three slopes across samples i to i+3 and is stamped
            // at sample i+1, so fewer than four samples give none; only slopes within 7 s (8 s
            // minus 1 s) of the center are kept.
            for (int i = 0; i < am.size() - 3; i++) {
                double s1 = slope(am.get(i), am.get(i + 1));
                double s2 = slope(am.get(i + 1), am.get(i + 2));
                double s3 = slope(am.get(i + 2), am.get(i + 3));

                double smoothSlope = (s1 + s2 + s3) / 3.0;
                SmoothedSample smoothedSample = new SmoothedSample();
                smoothedSample.timestamp = am.get(i + 1).timestamp;
                smoothedSample.value = smoothSlope;
                // add only the samples which are reliable.
                if (smoothedSample.timestamp >= (centerTime - totalWindow + smallWindow)
                    && smoothedSample.timestamp <= (centerTime + totalWindow - smallWindow)) {
                    slopes.add(smoothedSample);
                }
            }

            // Slopes and accelerations are paired by list index, up to the shorter of the two
            // lists.
            List<AccelerationSample> accelerations = accelerationSamples
                .getPointsBetween(centerTime - totalWindow + smallWindow,
                    centerTime + totalWindow - smallWindow);
            List<PeakSample> peaks = new ArrayList<PeakSample>();
            long timer = -1;
            int limit = Math.min(slopes.size(), accelerations.size());
            PeakSample peakSample = null;
            boolean isInPeak = false;

            // A peak opens when a slope exceeds M (0.75) and none is open, then tracks the largest
            // acceleration seen. A slope below -0.1 marks the fall, and the next slope above -0.1
            // after a fall closes and records the peak. A peak still open at the end is dropped; a
            // slope of exactly -0.1 neither marks nor closes.
            for (int i = 0; i < limit; i++) {
                double slope = slopes.get(i).value;
                if (slope > M && timer == -1) {
                    // normal peak
                    timer = slopes.get(i).timestamp;
                    peakSample = new PeakSample();
                    peakSample.timestamp = accelerations.get(i).timestamp;
                    peakSample.value = accelerations.get(i).value;
                } else if (timer != -1) {
                    // update the peak
                    if (peakSample.value <= accelerations.get(i).value) {
                        peakSample.timestamp = accelerations.get(i).timestamp;
                        peakSample.value = accelerations.get(i).value;
                    }
                    if (slope < -0.1) {
                        isInPeak = true;
                    } else if (isInPeak && slope > -0.1) {
                        // End the current peak and push to array
                        peaks.add(peakSample);
                        isInPeak = false;
                        timer = -1;
                    }
                }
            }
            // brakeDec takes the value of the peak nearest the center time, the later one on ties;
            // with no peaks it stays 0.
            double diff = -1;
            for (int i = 0; i < peaks.size(); i++) {
                double distance = Math.abs(peaks.get(i).timestamp - centerTime);
                if (i == 0 || diff >= distance) {
                    diff = distance;
                    brakeDec = peaks.get(i).value;
                }
            }
            double angularVel = 0;
            // Angular term: root mean square of each gyroscope axis over the detection range,
            // keeping the largest of the three; fewer than 10 motions leave it 0.
            synchronized (motionHistory) {
                List<Motion> angularList = motionHistory
                    .getPointsInRange(start, end, true, true);
                if (!(angularList.isEmpty()) && angularList.size() >= 10) {
                    double sumXX = 0, sumYY = 0, sumZZ = 0;
                    int count = 0;
                    for (Motion motion : angularList) {
                        sumXX += (motion.gyroscopeX * motion.gyroscopeX);
                        sumYY += (motion.gyroscopeY * motion.gyroscopeY);
                        sumZZ += (motion.gyroscopeZ * motion.gyroscopeZ);
                        count++;
                    }
                    sumXX = Math.sqrt(sumXX / count);
                    sumYY = Math.sqrt(sumYY / count);
                    sumZZ = Math.sqrt(sumZZ / count);
                    angularVel = Math.max(Math.max(sumXX, sumYY), sumZZ);
                }
            }
            // Example: minSpeed -2, minJerk -2, brakeDec 3 and angularVel 0.1 give -0.979 - 0.5782
            // - 1.7523 + 0.129 - 0.9336 = -4.1141, at most -3.6, so an event with magnitude 4.1141
            // is stored.
            double finalScore = (0.4895 * minSpeed)
                + (0.2891 * minJerk)
                + (-0.5841 * brakeDec)
                + (1.29 * angularVel)
                + -0.9336;
            if (finalScore <= -3.6) {
                JSONObject data = new JSONObject();
                // If put throws, the event still goes out with an empty JSON object.
                try {
                    data.put("magnitude_mps2", Math.abs(finalScore));
                } catch (final JSONException ignored) {
                }
                // The event time and both locations come from the fix kept on the minimum-speed
                // sample.
                Event event = new Event.Builder(DriveEventType.HardBrake, "sdk_hard_brake_v1",
                    minSpeedSample.timestamp, detecting).setData(data.toString())
                    .setStartLocation(minSpeedSample.gps.latitude, minSpeedSample.gps.longitude)
                    .setEndLocation(minSpeedSample.gps.latitude, minSpeedSample.gps.longitude)
                    .build();
                storeEvent(event);
            }
        }
    }

    @Override
    public void onGps(final GPS gps) {

        if (gps == null) {
            return;
        }

        // A fix is accepted only with accuracy at most 30, speed not negative, and more than 500
        // ms after the last accepted fix; e.g. after one at 1000 ms, a fix at 1400 ms is dropped.
        // lastGps changes only on acceptance, so accepted timestamps strictly increase and the
        // time denominators below are nonzero.
        boolean valid = gps.horizontalAccuracy <= 30.0 &&
            !(this.lastGps != null &&
                gps.timestamp - this.lastGps.timestamp <= MAX_GPS_TIME_DELTA_MS) &&
            gps.rawSpeed >= 0;

        if (!valid) {
            return;
        }

        // GPS fixes are split into 30 second windows by their timestamps.
        if (!windowStarted) {
            // With a first accepted fix at t, detection will cover t to t+30000 and roll-over
            // happens after t+60000.
            firstWindowStart = gps.timestamp;
            currentWindowStart = firstWindowStart + WINDOW_LEN;
            currentWindowEnd = firstWindowStart + WINDOW_LEN;
            nextWindowBoundary = firstWindowStart + 2 * WINDOW_LEN;
            windowStarted = true;
        }
        // Example with t = 0: a fix after 60000 ms runs detection on 0 to 30000 if at least 10
        // fixes were counted, then shifts the bounds to 30000 to 60000 with roll-over after 90000.
        // Bounds move one window per fix, however far the timestamp jumped.
        if (gps.timestamp > nextWindowBoundary) {
            // run algo.
            if (gpsSampleCount >= MIN_GPS_SAMPLES) {
                detectHardBrake(firstWindowStart, currentWindowEnd);
                gpsSampleCount = 0;
            }
            firstWindowStart = currentWindowStart;
            currentWindowEnd = nextWindowBoundary;
            currentWindowStart = currentWindowEnd;
            nextWindowBoundary = currentWindowStart + WINDOW_LEN;
        }
        // The fix that caused a roll-over counts toward the new window.
        gpsWindow.add(gps);
        gpsSampleCount++;


        lastGps = gps;

        // Algorithm to compute jerk
        if (gpsWindow.getPoints().size() >= 4) {
            List<GPS> gtmWindow = gpsWindow.getPoints();
            GPS g1 = gtmWindow.get(0);
            GPS g2 = gtmWindow.get(1);
            GPS g3 = gtmWindow.get(2);
            GPS g4 = gtmWindow.get(3);
            double speedHead = averageSpeed(g1, g2, g3);
            double speedTail = averageSpeed(g2, g3, g4);
            long timeHead = g3.timestamp;
            long timeTail = g2.timestamp;
            double coef = 1000.0;
            double jerk = (speedTail - speedHead) / ((timeHead - timeTail) / coef);
            JerkSample sample = new JerkSample();
            sample.timestamp = g2.timestamp;
            sample.value = jerk;
            jerkSamples.add(sample);
        }

        // With four fixes only jerk is produced; the speed-change estimate needs five.
        if (gpsWindow.getPoints().size() < 5) {
            return;
        }

        // Estimate the acceleration at the middle of five GPS fixes.
        List<GPS> gtmWindow = gpsWindow.getPoints();
        GPS ga = gtmWindow.get(0);
        GPS gb = gtmWindow.get(1);
        GPS gc = gtmWindow.get(2);
        GPS gd = gtmWindow.get(3);
        GPS ge = gtmWindow.get(4);

        // pab, pac, pcd and pce are speed-change rates between fix c and its neighbours; jerka is
        // twice the difference between the distance-based average speeds after c and before c,
        // divided by the span from a to e.
        double pab = (gc.rawSpeed - ga.rawSpeed) / ((gc.timestamp - ga.timestamp) / 1000.0);
        double pac = (gc.rawSpeed - gb.rawSpeed) / ((gc.timestamp - gb.timestamp) / 1000.0);
        double pcd = (gd.rawSpeed - gc.rawSpeed) / ((gd.timestamp - gc.timestamp) / 1000.0);
        double pce = (ge.rawSpeed - gc.rawSpeed) / ((ge.timestamp - gc.timestamp) / 1000.0);
        double jerka = (2.0 * (((SdkUtils.haversineDistance(ge.latitude, ge.longitude,
            gc.latitude, gc.longitude) / ((ge.timestamp - gc.timestamp) / 1000.0)) -
            (SdkUtils.haversineDistance(ga.latitude, ga.longitude,
                gc.latitude, gc.longitude) / ((gc.timestamp - ga.timestamp) / 1000.0)))) /
            ((ge.timestamp - ga.timestamp) / 1000.0));

        // Take median of all these estimates to make a smooth estimate.
        double[] values = new double[] {pab, pab, pac, pcd, pce, pce, jerka, jerka, jerka};
        // The nine values count pab and pce twice and jerka three times; after sorting, the stored
        // value is the mean of indices 3 to 5.
        Arrays.sort(values);
        double med = (values[3] + values[4] + values[5]) / 3.0;
        SpeedSample sample = new SpeedSample();
        sample.timestamp = gc.timestamp;
        sample.gps = gc;
        sample.value = med;
        speedSamples.add(sample);
    }

    /**
     * Speed-change estimate at the middle of five fixes, keeping that fix for the event location.
     */
    private static class SpeedSample implements Timestamped {

        long timestamp;

        double value;

        GPS gps;

        @Override
        public long getTimestamp() {
            return timestamp;
        }

    }

    /**
     * Jerk value stamped at the second of the four fixes used.
     */
    private static class JerkSample implements Timestamped {

        long timestamp;

        double value;

        @Override
        public long getTimestamp() {
            return timestamp;
        }

    }

    /**
     * Mean XY acceleration magnitude of one motion window.
     */
    private static class AccelerationSample implements Timestamped {

        long timestamp;

        double value;

        @Override
        public long getTimestamp() {
            return timestamp;
        }

    }

    /**
     * Average of three slopes, stamped at the second sample.
     */
    private static class SmoothedSample implements Timestamped {

        long timestamp;

        double value;

        @Override
        public long getTimestamp() {
            return timestamp;
        }

    }

    /**
     * Largest acceleration seen during one peak.
     */
    private static class PeakSample implements Timestamped {

        long timestamp;

        double value;

        @Override
        public long getTimestamp() {
            return timestamp;
        }

    }

}
