package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.utilities.SdkLogger;

/**
 * Merges up to four timestamp-ordered streams into one ordered callback sequence. Each iterator is
 * assumed to yield points in ascending timestamp order; the merge only orders across streams.
 */
abstract public class SensorDataProcessor {

    /**
     * These counters are public and reset at the start of every process call, so they hold only
     * the totals of the latest run.
     */
    public int motionCount = 0;
    public int gpsCount = 0;
    public int highFreqGpsCount = 0;
    public int tapCount = 0;

    /**
     * Processes sensor data from multiple data stores in timestamp order
     * across all streams.
     */
    public void process(FilteredGpsIterator<GPS> gpsIterator,
        DatastoreIterator<Motion> motionIterator,
        DatastoreIterator<PhoneScreenTap> phoneTapStoreIterator,
        FilteredGpsIterator<HighFreqGps> highFreqGpsIterator) {

        // Reset the counts.
        motionCount = 0;
        highFreqGpsCount = 0;
        gpsCount = 0;
        tapCount = 0;

        Motion m = null;
        GPS g = null;
        HighFreqGps hg = null;
        PhoneScreenTap p = null;

        // Initialize these times to infinite time. This makes them act as a
        // sentinel for streams when there is no point from that stream.
        long gpsTime = Long.MAX_VALUE;
        long motionTime = Long.MAX_VALUE;
        long tapTime = Long.MAX_VALUE;
        long highFreqGpsTime = Long.MAX_VALUE;

        // m, g, hg and p are the next data points to be read from their
        // streams.
        if (hasNextPoint(gpsIterator)) {
            g = gpsIterator.next();
            gpsTime = g.timestamp;
        }

        if (hasNextPoint(motionIterator)) {
            m = motionIterator.next();
            motionTime = m.timestamp;
        }

        if (hasNextPoint(phoneTapStoreIterator)) {
            p = phoneTapStoreIterator.next();
            tapTime = p.timestamp;
        }

        if (hasNextPoint(highFreqGpsIterator)) {
            hg = highFreqGpsIterator.next();
            highFreqGpsTime = hg.timestamp;
        }

        // Iterate over gps, motion, high freq gps and tap streams and invoke
        // callbacks for each data point in timestamp order.
        while (g != null || m != null || p != null || hg != null) {

            // Check if next data point is for a gps point.
            if (gpsTime < motionTime && gpsTime < tapTime &&
                gpsTime < highFreqGpsTime) {

                ++gpsCount;
                onGps(g);

                // Read the next point if present
                if (hasNextPoint(gpsIterator)) {
                    g = gpsIterator.next();
                    gpsTime = g.timestamp;
                } else {
                    g = null;
                    gpsTime = Long.MAX_VALUE;
                }

            } else if (motionTime < tapTime && motionTime < highFreqGpsTime) {

                ++motionCount;
                onMotion(m);

                // Read the next point if present
                if (hasNextPoint(motionIterator)) {
                    m = motionIterator.next();
                    motionTime = m.timestamp;
                } else {
                    m = null;
                    motionTime = Long.MAX_VALUE;
                }

            } else if (tapTime < highFreqGpsTime) {

                ++tapCount;
                onPhoneTap(p);

                // Read the next point if present
                if (hasNextPoint(phoneTapStoreIterator)) {
                    p = phoneTapStoreIterator.next();
                    tapTime = p.timestamp;
                } else {
                    p = null;
                    tapTime = Long.MAX_VALUE;
                }

            } else {

                ++highFreqGpsCount;
                onHighFreqGps(hg);

                // Read the next point if present
                if (hasNextPoint(highFreqGpsIterator)) {
                    hg = highFreqGpsIterator.next();
                    highFreqGpsTime = hg.timestamp;
                } else {
                    hg = null;
                    highFreqGpsTime = Long.MAX_VALUE;
                }
            }
        }

        SdkLogger.debug("SensorDataProcessor", "process",
            "Number of gps, motion, tap and high freq gps points processed: " +
            "%d, %d, %d and %d resp.", gpsCount, motionCount, tapCount, highFreqGpsCount);
    }

    /**
     * Called when a Motion point is being processed.
     */
    abstract protected void onMotion(Motion m);

    /**
     * Called when a GPS point is being processed.
     */
    abstract protected void onGps(GPS g);

    /**
     * Called when a HighFreqGps point is being processed.
     */
    abstract protected void onHighFreqGps(HighFreqGps hg);

    /**
     * Called when a PhoneScreenTap point is being processed.
     */
    abstract protected void onPhoneTap(PhoneScreenTap tap);

    /**
     * A null iterator counts as an empty stream, so callers may pass null for any stream they do
     * not have.
     */
    private boolean hasNextPoint(DatastoreIterator iterator) {
        if (iterator != null && iterator.hasNext()) {
            return true;
        }
        return false;
    }
}
