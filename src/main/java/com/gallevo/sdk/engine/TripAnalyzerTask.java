/*
 * Runs post-trip analysis as a Runnable over stored trips newer than the TripSummary upload
 * watermark, one trip at a time in the order the query returns them. Network state, config and
 * both fetchers are captured or created once per run and shared by each trip's PostTripAnalyzer.
 * The passed Job both stops the loop and is handed to the analyzer.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.Iterator;

import kotlinx.coroutines.Job;

public class TripAnalyzerTask implements Runnable {

    private Context context;
    private DataStore tripStore;
    private Job analysisJob;

    public TripAnalyzerTask(Context context, DataStore tripStore, Job analysisJob) {
        this.context = context;
        this.tripStore = tripStore;
        this.analysisJob = analysisJob;
    }

    @Override
    public void run() {
        analyzeTrips(this.context, this.tripStore, this.analysisJob);
    }

    private void analyzeTrips(Context context, DataStore tripStore, Job analysisJob) {
        GallevoSharedPreferences sharedPrefs = GallevoSharedPreferences.getInstance(context);
        SdkConfig sdkConfig = sharedPrefs.getSdkConfig();
        UploadSdkConfig internalConfig = sdkConfig.upload;
        LocationState deviceState = LocationState.capture(context, internalConfig);
        DvpPredictionFetcher internalDvpFetcher = new DvpPredictionFetcher();
        SpeedLimitFetcher tripDetectionMarker = new SpeedLimitFetcher();
        // The TripSummary upload watermark is the lower bound of the query, so trips behind it are
        // not revisited.
        long latestUploadedTimestamp = tripStore.getClientSnapshot().getUploadWatermark(DataType.TripSummary);
        long currentTimestamp = SdkClock.getCurrentTime();
        Iterator<Trip> tripIterator = tripStore.query(Trip.class, latestUploadedTimestamp, currentTimestamp, -1).iterator();
        while (tripIterator.hasNext()) {
            Trip trip = tripIterator.next();
            // Cancellation is checked after a trip is fetched and before it is analyzed, so a
            // cancelled job stops without starting another analysis.
            if (analysisJob.isCancelled()) {
                break;
            } else if (trip.state != Trip.TripState.ANALYZED) {
                PostTripAnalyzer postTripAnalyzer = new PostTripAnalyzer();
                boolean analysis_succeeded =
                        postTripAnalyzer.analyzeTrip(context, tripStore, trip, deviceState.networkConnected, internalDvpFetcher, tripDetectionMarker, analysisJob);
                // The first failure ends the whole run, leaving this trip and all later ones
                // unanalyzed.
                if (!analysis_succeeded) {
                    SdkLogger.debug("TripAnalyzerTask", "analyzeTrips", "Post trip analysis failed for trip: %d", trip.timestamp);
                    break;
                }
                SdkLogger.debug("TripAnalyzerTask", "analyzeTrips", "Post trip analysis succeeded for trip: %d", trip.timestamp);
            }
        }
    }
}
