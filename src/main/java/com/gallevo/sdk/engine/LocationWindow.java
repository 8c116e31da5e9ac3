/*
 * Holds a reference GPS fix and the latest fix with their timestamps, each -1 until set; update
 * changes only the latest pair.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.GPS;

public class LocationWindow {

    public long referenceTimestamp = -1;

    public long latestTimestamp = -1;

    public GPS referenceGps;

    public GPS latestGps;

    public void update(final GPS gps) {
        this.latestTimestamp = gps.timestamp;
        this.latestGps = gps;
    }
}
