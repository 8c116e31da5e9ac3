/*
 * GpsDistanceTracker that also keeps the points it receives in a DataPointBuffer, read back
 * through the buffer's reversedSnapshot.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.DataPointBuffer;
import com.gallevo.sdk.utilities.GpsDistanceTracker;

import java.util.List;

public class RecentGpsBuffer extends GpsDistanceTracker {
    private DataPointBuffer<GPS> buffer = new DataPointBuffer<>(300, GPS.class);

    public RecentGpsBuffer(long movingWindowMs) {
        super(movingWindowMs, 5);
    }

    /**
     * Synchronized so the buffer and the tracker take each point together; the buffer gets it
     * first.
     */
    @Override
    public synchronized void addPoint(GPS point) {
        buffer.add(point);
        super.addPoint(point);
    }

    public List<GPS> getRecentPoints() {
        return buffer.reversedSnapshot();
    }
}
