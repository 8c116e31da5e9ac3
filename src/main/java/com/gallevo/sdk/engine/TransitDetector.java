/*
 * Decides whether a trip is transit. It feeds high-frequency GPS into a TripProcessor that starts
 * only after grid data for a fix's cell has loaded. onHighFreqGps buffers fixes until a processor
 * exists and requests grid data once per distinct GisGrid. On a successful load, onGridFetched
 * creates and starts the processor (first success only), hands it the grid blob and replays the
 * buffered fixes. stop ends the trip, stores the processor's result for isTransit and clears all
 * state, after which further fixes are ignored.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.cpp.JDataSource;
import com.gallevo.sdk.data.BaseGrid;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.utilities.DataPointBuffer;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.List;

public class TransitDetector {
    /**
     * Grids that have been requested or loaded. This list prevents a second load for the same
     * cell, and stop empties it.
     */
    private final List<GisGrid> pendingDetectors = new ArrayList<GisGrid>();
    private com.gallevo.sdk.manager.TripProcessor detector;
    private JDataSource dataSource;
    private boolean transitDetected;
    private boolean running;
    private DataStore session;
    private final com.gallevo.sdk.manager.Scheduler config;
    private long startTime;
    private Context context;
    /**
     * Fixes that arrive before the processor exists are held here and replayed once a grid
     * arrives.
     */
    private final DataPointBuffer<HighFreqGps> gpsBuffer =
            new DataPointBuffer<>(120, HighFreqGps.class);

    public TransitDetector(final DataStore session,
                           com.gallevo.sdk.manager.Scheduler config,
                           long startEpoch,
                           Context context) {
        this.session = session;
        this.context = context;
        running = true;
        this.config = config;
        this.startTime = startEpoch;
    }

    public void stop(HighFreqGps highFreqGps) {
        if (detector != null) {
            // The result is taken only after endTrip, so isTransit stays false if no processor was
            // ever created.
            detector.endTrip(SdkClock.getCurrentTime(), highFreqGps, TripStopReason.DriveTimeout);
            transitDetected = detector.consumeResult();
            detector.reset();
        }
        detector = null;
        running = false;
        dataSource = null;
        pendingDetectors.clear();
    }

    public void onHighFreqGps(final HighFreqGps data) {
        if (!running) {
            return;
        }
        if (detector != null) {
            detector.onHighFreqGps(data);
        } else {
            gpsBuffer.add(data);
        }
        GisGrid gis = new GisGrid(data);
        // Duplicates are decided by GisGrid equality, so a fix in a grid that was already
        // requested skips the load.
        if (pendingDetectors.contains(gis)) {
            return;
        }
        pendingDetectors.add(gis);
        String hmsKey =
                GallevoSharedPreferences.getInstance(context).getGallevoConfiguration().getSdkKey();
        gis.loadGridData(context, session.getCache(), config, hmsKey,
                new BaseGrid.GridCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            onGridFetched(TransitDetector.this, gis, data);
                        } else {
                            // Removing a failed grid lets a later fix in the same cell request it
                            // again.
                            pendingDetectors.remove(gis);
                        }
                    }
                });
    }

    static void onGridFetched(
            TransitDetector transitDetector,
            GisGrid grid,
            HighFreqGps data) {
        // A null blob stops detection outright, the same as a detector that has already been
        // stopped.
        if (!transitDetector.running || grid.blobData == null) {
            SdkLogger.debug("TransitDetector", "onGridFetch",
                                    "Either transit is disabled or Gis data not added to " +
                                            "transit detector for: " + grid);
            transitDetector.stop(data);
        } else {
            // Only the first successful grid creates and starts the processor; later grids just
            // add their data to it.
            if (transitDetector.detector == null) {
                transitDetector.dataSource = new JDataSource(transitDetector.session);
                transitDetector.detector = com.gallevo.sdk.manager.TripProcessor.create(
                        transitDetector.session,
                        transitDetector.config,
                        transitDetector.context);
                transitDetector.detector.setDataSource(transitDetector.dataSource);
                transitDetector.detector.startTrip(
                        transitDetector.startTime,
                        TripStartReason.Auto,
                        null, false,
                        false, false);
                SdkLogger.debug("TransitDetector", "onGridFetch", "Transit detector started");
            }
            // Grid data is set before the buffered fixes are replayed, so those fixes are
            // processed with the grid present.
            transitDetector.detector.prepare();
            transitDetector.detector.setGridData(grid.blobData);
            SdkLogger.debug("TransitDetector", "onGridFetch", "Gis data added to transit " +
                    "detector: " + grid);
            for (HighFreqGps gpsData : transitDetector.gpsBuffer.snapshot()) {
                transitDetector.detector.onHighFreqGps(gpsData);
            }
        }
        // The buffer is cleared on both paths: after a replay, and when detection stops. Later
        // fixes then go straight to the processor.
        transitDetector.gpsBuffer.clear();
    }

    public boolean isTransit() {
        return transitDetected;
    }
}
