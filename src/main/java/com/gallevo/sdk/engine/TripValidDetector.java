/*
 * Decides from GPS fixes whether a started trip is real. start records the start time, onLocation
 * folds in each accurate fix, and once 480 seconds of fix time have passed the verdict is fixed. A
 * trip is valid when it moved at least 50 units and either had five fast fixes or, beyond 200
 * units of displacement, took no longer than the linear time model allows. finish returns the
 * verdict, judging the data so far if none was reached, and resets for the next trip.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

public class TripValidDetector {
    // Time duration to wait before marking a Trip valid or invalid
    private static final long DECISION_TIME = 480 * 1000;

    // Linear model for the longest time a trip may take to cover a displacement
    // x: maxDisplacement, y: maxTimeTaken
    private static final double SLOPE = 35.6;
    /**
     * Expected seconds = 35.6 × displacement − 7000; for example, 300 gives 10680 − 7000 = 3680 s,
     * and 200 gives 120 s.
     */
    private static final double OFFSET = -7000;

    // Threshold values for Trip validation
    private static final double HDOP_THRESHOLD = 65;
    /**
     * Fixes whose estimatedSpeed is at or above this value count toward validGpsCount.
     */
    private static final double SPEED_THRESHOLD = 7.5;
    private static final int VALID_GPS_COUNT_THRESHOLD = 5;
    private static final double LOW_MAX_DISPLACEMENT_THRESHOLD = 50;
    private static final double MAX_DISPLACEMENT_THRESHOLD = 200;

    /**
     * The first accepted fix of the run. It is never replaced, so maxDisplacement is the farthest
     * distance from that first fix.
     */
    private GPS previousLocation;
    private double maxDisplacement;
    private int validGpsCount;
    private long elapsedMillis;
    private boolean decided;
    /**
     * null until a decision is taken; afterwards each onLocation returns this stored verdict.
     */
    private Boolean result;
    /**
     * -1 marks a detector that has not been started, and onLocation ignores fixes until start sets
     * it.
     */
    private long startTime = -1;

    public TripValidDetector() {
        result = null;
        reset();
    }

    private void reset() {
        this.previousLocation = null;
        this.maxDisplacement = 0;
        this.validGpsCount = 0;
        this.elapsedMillis = 0;
        this.decided = false;
        this.startTime = -1;
        this.result = null;
    }

    public void start(long timestamp) {
        // Clears everything from any previous run before recording the new start time.
        reset();
        this.startTime = timestamp;
    }

    /**
     * Uses the stored verdict if the 480-second mark was reached, otherwise judges the partial
     * data. Either way the detector is reset and must be started again.
     */
    public boolean finish() {
        boolean isValid;
        if (decided) {
            isValid = result;
        } else {
            isValid = checkValid();
        }
        reset();
        return isValid;
    }

    public Boolean onLocation(GPS location) {
        // If detector is not yet started
        if (startTime == -1) {
            // Before start, result is null after reset, so callers get null.
            return result;
        }

        // If location is inaccurate or a decision has already been taken, ignore
        if (location.horizontalAccuracy > HDOP_THRESHOLD || decided) {
            return result;
        }

        // Elapsed time comes from the fix timestamp, not the clock, and only accepted fixes update
        // it.
        elapsedMillis = location.timestamp - startTime;

        if (location.estimatedSpeed >= SPEED_THRESHOLD) {
            validGpsCount++;
        }

        if (previousLocation == null) {
            previousLocation = location;
            this.maxDisplacement = 0;
        } else {
            double displacement = SdkUtils.haversineDistance(previousLocation.latitude,
                    previousLocation.longitude, location.latitude, location.longitude);
            this.maxDisplacement = Math.max(this.maxDisplacement, displacement);
        }

        // With a start at 0, a fix at 480,000 ms triggers the decision, while a fix at 479,999 ms
        // does not.
        if (elapsedMillis >= DECISION_TIME) {
            result = checkValid();
            decided = true;
        }

        return result;
    }

    private boolean checkValid() {
        // With under 50 units of displacement, a trip is invalid however many fast fixes it had.
        if (maxDisplacement < LOW_MAX_DISPLACEMENT_THRESHOLD) {
            SdkLogger.debug(
                    "TripValidDetector",
                    "checkValid",
                    "Trip invalid: maxDisplacement: %f [%d - %d]",
                    maxDisplacement,
                    startTime,
                    startTime + elapsedMillis);
            return false;
        }
        if (validGpsCount >= VALID_GPS_COUNT_THRESHOLD) {
            SdkLogger.debug(
                    "TripValidDetector",
                    "checkValid",
                    "Trip valid: validGPSCount: %d [%d - %d]",
                    validGpsCount,
                    startTime,
                    startTime + elapsedMillis);
            return true;
        } else {
            // With fewer than five fast fixes, a displacement from 50 to 200 is invalid; above
            // 200, the time model decides.
            if (maxDisplacement <= MAX_DISPLACEMENT_THRESHOLD) {
                SdkLogger.debug(
                        "TripValidDetector",
                        "checkValid",
                        "Trip invalid: maxDisplacement: %f [%d - %d]",
                        maxDisplacement,
                        startTime,
                        startTime + elapsedMillis);
            } else {
                double expectedTimeSeconds = SLOPE * maxDisplacement + OFFSET;
                // Integer division drops the millisecond remainder before widening, so 480,999 ms
                // becomes 480.0 s.
                double elapsedTimeSeconds = elapsedMillis / 1000;
                SdkLogger.debug(
                        "TripValidDetector",
                        "checkValid",
                        "Trip validity: "
                        + "expectedTime: %f elapsedTime: %f maxDisplacement: %f [%d - %d]",
                        expectedTimeSeconds,
                        elapsedTimeSeconds,
                        maxDisplacement,
                        startTime,
                        startTime + elapsedMillis);
                // For a displacement of 210, 35.6 × 210 − 7000 = 476 s, so 480 s elapsed is
                // invalid while 470 s is valid.
                return elapsedTimeSeconds <= expectedTimeSeconds;
            }
        }
        return false;
    }
}
