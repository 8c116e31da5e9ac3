/*
 * Latches a stationary flag once the maximum distance reported by a GPS window built from
 * timeWindow falls between 0 and just under 200; once set, the flag stays true for this instance.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.GpsDistanceTracker;

public class StationaryDetector {
    private final GpsDistanceTracker window;

    private boolean stationary = false;

    public StationaryDetector(final long timeWindow) {
        this.window = new GpsDistanceTracker(timeWindow, 10);
    }

    public synchronized void addGpsPoint(GPS point) {
        this.window.addPoint(point);

        double distance = this.window.getMaxDistance();
        this.window.getMaxDistanceTime();

        // Negative distances never set the flag.
        if (distance >= 0.0 && distance < 200.0) {
            stationary = true;
        }
    }

    public synchronized boolean isStationary() {
        return this.stationary;
    }
}
