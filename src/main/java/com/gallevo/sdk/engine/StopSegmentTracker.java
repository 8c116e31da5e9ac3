/*
 * Tracks time spans in which speed stays above 0.2. When speed drops, the current span is set
 * aside; if speed rises again within 15 seconds of that span's last update, the span resumes, and
 * otherwise a new span starts. latestTimestamp holds a span's start and referenceTimestamp its
 * last update. getStopSegment returns the current span, or else the set-aside one, if it lasts
 * over 3 seconds.
 */
package com.gallevo.sdk.engine;

public class StopSegmentTracker {
    private static final double MIN_SPEED_THRESHOLD = 0.2;
    private static final long SEGMENT_TIME_MSEC_THRESHOLD = 3 * 1000;
    private static final long SEGMENT_NOISE_MSEC_THRESHOLD = 15 * 1000;

    private LocationWindow currentSegment = null;
    private LocationWindow previousSegment = null;

    public void update(long currentTimeMsec, double speed) {
        if (speed > MIN_SPEED_THRESHOLD) {
            if (currentSegment == null && previousSegment == null) {
                // new segment
                currentSegment = new LocationWindow();
                currentSegment.latestTimestamp = currentTimeMsec;
            } else if (currentSegment == null) {
                // bring back the segment we put aside
                long delta = currentTimeMsec - previousSegment.referenceTimestamp;
                if (delta <= SEGMENT_NOISE_MSEC_THRESHOLD) {
                    // short gap: resume the previous segment
                    currentSegment = previousSegment;
                } else {
                    // seemingly a new segment
                    currentSegment = new LocationWindow();
                    currentSegment.latestTimestamp = currentTimeMsec;
                }
                previousSegment = null;
            }
            // update the end time of segment
            currentSegment.referenceTimestamp = currentTimeMsec;
        } else {
            if (currentSegment != null) {
                previousSegment = currentSegment;
                currentSegment = null;
            }
        }
    }

    public LocationWindow getStopSegment() {
        if (currentSegment != null && isLongEnough(currentSegment)) {
            return currentSegment;
        } else if (isLongEnough(previousSegment)) {
            return previousSegment;
        }

        return null;
    }

    private boolean isLongEnough(LocationWindow segment) {
        if (segment == null) {
            return false;
        }

        // Strictly longer: a span from 1,000 to 4,000 ms is not long enough.
        return segment.referenceTimestamp - segment.latestTimestamp > SEGMENT_TIME_MSEC_THRESHOLD;
    }
}
