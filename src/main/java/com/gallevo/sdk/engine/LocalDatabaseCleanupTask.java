package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.SdkHealth;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.DataTypeRegistry;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.TimeRange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.Job;

public class LocalDatabaseCleanupTask {

    /**
     * Gap kept around each trip when deleting data between trips.
     */
    static final long retentionGapMillis = TimeUnit.MINUTES.toMillis(10); // duration in milliseconds

    LocalDatabaseCleanupTask(Context context, DataStore database) {
        this.context = context;
        this.database = database;
    }

    public GallevoWorker.WorkOutcome runCleanup(Job job) {
        SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
        DatastoreConfig datastoreConfig = sdkConfig.datastoreConfig;
        if (datastoreConfig == null) {
            datastoreConfig = new DatastoreConfig.DatastoreConfigBuilder().build();
        }

        long tripsCurrentTimeStamp = SdkClock.getCurrentTime();
        // A limit of -1 queries every trip up to now; later loops assume these come back in
        // ascending time order.
        final ArrayList<Trip> trips = database.query(Trip.class, 0L, tripsCurrentTimeStamp, -1);

        ArrayList<Trip> validTrips = new ArrayList<>(trips.size());
        for (int i = 0; i < trips.size(); ++i) {
            final Trip trip = trips.get(i);
            if (trip.isValid) {
                validTrips.add(trip);
            }
        }

        // Returns -1 when no limit applies; every later use checks for -1 before applying min.
        long maxAllowedEndTimeToDelete = getAnalyzedTripCutOffTimestamp(validTrips);
        long tripDriveTimeCutOff = getDriveTimeCutOff(validTrips, datastoreConfig, Trip.class, maxAllowedEndTimeToDelete);

        ClientSnapshot snapshot = database.getClientSnapshot();

        final ArrayList<Class<? extends DataPoint>> classes = DataTypeRegistry.getDataClasses();

        long maxTimeToDeleteTripSummaryData = 0L;
        long watermarkForTripSummary = snapshot.getUploadWatermark(
                DataTypeRegistry.toDataType(TripSummary.class));
        if (watermarkForTripSummary != 0) {
            // Finds the last trip ending at or before the TripSummary upload watermark so summary
            // data is kept only for later trips; with no trip, everything up to the watermark may
            // go.
            ArrayList<Trip> allTrips = database.query(Trip.class, 0L, watermarkForTripSummary, 1, DataStore.SortOrder.DESC);
            if (allTrips.isEmpty()) {
                maxTimeToDeleteTripSummaryData = watermarkForTripSummary;
            } else {
                maxTimeToDeleteTripSummaryData = allTrips.get(0).timestampEnd;
            }
        }

        // Deleting trips older than the retention period irrespective of whether they were uploaded or not.
        long maxTripEndTimeToDelete = Math.min(tripDriveTimeCutOff, tripsCurrentTimeStamp - getRetentionMillis(datastoreConfig, Trip.class));
        SdkLogger.debug("LocalDatabaseCleanupTask", "localDatabaseCleanup",
                "database cleanup " + String.valueOf(Trip.class) + ": " + maxTripEndTimeToDelete);
        database.delete(Trip.class, 0L, maxTripEndTimeToDelete, 2000);
        database.delete(TripInsight.class, 0L, maxTripEndTimeToDelete, 2000);
        database.delete(SpeedLimitDataPoint.class, 0L, maxTripEndTimeToDelete, 2000);

        for (final Class dataClass : classes) {
            // Break early if the work is cancelled
            if (job.isCancelled()) {
                return GallevoWorker.WorkOutcome.FAILURE;
            }

            long driveTimeCutOff = getDriveTimeCutOff(validTrips, datastoreConfig, dataClass, maxAllowedEndTimeToDelete);
            long maxAllowedEndTime = driveTimeCutOff;

            // Trips are already deleted, so skip trips
            if (dataClass == Trip.class || dataClass == TripInsight.class || dataClass == SpeedLimitDataPoint.class) {
                continue;
            }

            // Client snapshot: delete everything before the current snapshot
            if (dataClass == ClientSnapshot.class) {
                // Keeps only the current snapshot by deleting entries strictly before its
                // timestamp.
                maxAllowedEndTime = snapshot.timestamp - 1;
            } else if (dataClass == Driver.class) {
                DataType dataType = DataTypeRegistry.toDataType(dataClass);
                // Driver data is removed only once uploaded and only before the latest saved
                // entry, which is always kept.
                maxAllowedEndTime = Math.min(
                        snapshot.getUploadWatermark(dataType),
                        snapshot.getMaxSavedTimestamp(dataType) - 1);
            } else if(TripSummary.isPartOfTripSummary(dataClass)) {
                maxAllowedEndTime = Math.max(maxTimeToDeleteTripSummaryData, driveTimeCutOff);
            } else if (dataClass == SdkHealth.class) {
                Integer maxRetentionDays = null;
                if (sdkConfig.heartbeatConfig != null && sdkConfig.heartbeatConfig.maxRetentionDays != null) {
                    maxRetentionDays = sdkConfig.heartbeatConfig.maxRetentionDays.intValue();
                }
                if (maxRetentionDays == null) {
                    // Without a retention limit, health data is not cleaned up
                    continue;
                }
                DataType dataType = DataTypeRegistry.toDataType(dataClass);
                // Data older than the latest saved entry minus the retention value is removed even
                // if not uploaded; the days are converted to milliseconds before subtracting.
                maxAllowedEndTime = Math.max(
                        snapshot.getUploadWatermark(dataType),
                        snapshot.getMaxSavedTimestamp(dataType) - TimeUnit.DAYS.toMillis(maxRetentionDays.intValue()));
            } else if (DataTypeRegistry.toDataType(dataClass) != null) {
                maxAllowedEndTime = Math.max(driveTimeCutOff, snapshot.getUploadWatermark(DataTypeRegistry.toDataType(dataClass)));
            }

            // Never delete past the analyzed-trip cutoff, whichever rule produced the limit.
            if (maxAllowedEndTimeToDelete != -1) {
                maxAllowedEndTime = Math.min(maxAllowedEndTime, maxAllowedEndTimeToDelete);
            }

            SdkLogger.debug("LocalDatabaseCleanupTask", "localDatabaseCleanup",
                    "database cleanup " + dataClass + ":  "
                            + maxAllowedEndTime + ": ");

            // Delete everything up to the computed cutoff
            database.delete(dataClass, 0L, maxAllowedEndTime, 2000);

            // Client snapshot and SdkHealth are not cleaned between trips.
            if (dataClass == ClientSnapshot.class || dataClass == SdkHealth.class) {
                continue;
            }

            long retentionMillis = getRetentionMillis(datastoreConfig, dataClass);

            ArrayList<TimeRange> ranges = new ArrayList<>(0);
            long rangeStartDate = 0;
            // Example: with 30 retention days, data older than now minus 2592000000 ms is
            // eligible, except within 10 minutes of a trip.
            long retentionDate = tripsCurrentTimeStamp - retentionMillis;
            // Collect the gaps between trips that started before the retention date.
            for (Trip t : validTrips) {
                if (t.timestamp >= retentionDate) {
                    break;
                }
                // Example: trip at 100000000 leaves data up to 99400000 deletable, 600000 ms
                // before the start.
                long rangeEndDate = t.timestamp - retentionGapMillis;
                if (rangeStartDate < rangeEndDate) {
                    ranges.add(new TimeRange(rangeStartDate, rangeEndDate));
                }
                // The next gap begins 10 minutes after the trip's later of start and end.
                rangeStartDate = Math.max(t.timestamp, t.timestampEnd) + retentionGapMillis;
            }

            if (maxAllowedEndTimeToDelete != -1) {
                retentionDate = Math.min(retentionDate, maxAllowedEndTimeToDelete);
            }

            // Closes with the final gap from the last trip up to the retention date.
            if (retentionDate > rangeStartDate) {
                ranges.add(new TimeRange(rangeStartDate, retentionDate));
            }

            for (TimeRange r : ranges) {
                long startDate = r.start;
                long endDate = r.end;

                if (job.isCancelled()) {
                    return GallevoWorker.WorkOutcome.FAILURE;
                }

                database.delete(dataClass, startDate, endDate, 2000);
            }
        }

        return  GallevoWorker.WorkOutcome.SUCCESS;
    }

    /** Returns the retention millis: the per data type retention days from the cleanup configs,
     * or the default non-trip retention days.
     */
    static long getRetentionMillis(DatastoreConfig datastoreConfig, Class<? extends DataPoint> dataClass) {
        // Per-type retentionDays override the default; the first matching config wins.
        short retentionDays = datastoreConfig.maxDefaultNonTripRetentionDays;
        List<DataTypeCleanup> cleanupConfigs = datastoreConfig.androidCleanupConfigs;
        if (cleanupConfigs != null) {
            for (DataTypeCleanup cleanupConfig : cleanupConfigs) {
                if (cleanupConfig.maxNonTripRetentionDays != null) {
                    DataType dataType = cleanupConfig.dataType;
                    if (dataType != null && dataType.equals(DataTypeRegistry.toDataType(dataClass))) {
                        retentionDays = cleanupConfig.maxNonTripRetentionDays;
                        break;
                    }
                }
            }
        }

        // Don't round, rounding to hours can remove entries of current days.
        return TimeUnit.DAYS.toMillis(retentionDays);
    }

    /**
     * Gets the retention time for drive data from data store configuration. This can be overridden
     * per data type via the cleanup configs.
     *
     * @param allTrips      List of valid trips
     * @param datastoreConfig Dynamic datastore configuration
     * @param dataClass     Class of the data object that needs to be cleaned
     * @param maxEndTimeToDelete Upper limit for the cutoff, or -1 for none
     * @return cutoff time upto which data can be deleted
     */
    private long getDriveTimeCutOff(
            ArrayList<Trip> allTrips, DatastoreConfig datastoreConfig,
            Class<? extends DataPoint> dataClass,
            long maxEndTimeToDelete) {
        final short maxDefaultTripRetentionHours = datastoreConfig.maxDefaultTripDataRetentionHours;
        // Despite the name this holds hours; it is converted to seconds below.
        short maxCleanupSeconds = maxDefaultTripRetentionHours;

        List<DataTypeCleanup> cleanupConfigs = datastoreConfig.androidCleanupConfigs;
        if (cleanupConfigs != null) {
            for (DataTypeCleanup cleanupConfig : cleanupConfigs) {
                if (cleanupConfig.maxTripDataRetentionHours != null) {
                    DataType dataType = cleanupConfig.dataType;
                    if (dataType != null && dataType.equals(DataTypeRegistry.toDataType(dataClass))) {
                        maxCleanupSeconds = cleanupConfig.maxTripDataRetentionHours;
                        break;
                    }
                }
            }
        }

        // Example: 24 hours gives 86400 seconds of recent drive time to keep.
        final long maxCleanupSecond = TimeUnit.HOURS.toSeconds(maxCleanupSeconds);
        long cutoffTimeStamp = 0L;
        int totalDriveTime = 0;
        // Walks trips newest first, summing drive time; the cutoff is the end of the first trip
        // that pushes the total past the limit, so the newest trips within the limit are kept. If
        // never exceeded the cutoff stays 0 and nothing is deleted.
        for (int i = allTrips.size() - 1; i >= 0; --i) {
            Trip t = allTrips.get(i);
            totalDriveTime += (int) t.driveTime;

            if (totalDriveTime <= maxCleanupSecond) {
                continue;
            }

            // Keep one second before the trip end.
            cutoffTimeStamp = allTrips.get(i).timestampEnd - 1;
            break;
        }

        if (maxEndTimeToDelete != -1) {
            cutoffTimeStamp = Math.min(cutoffTimeStamp, maxEndTimeToDelete);
        }

        return cutoffTimeStamp;
    }

    /**
     * Finds the cutoff time such that trips that ended before this cutoff time will have Trip
     * state TripState.ANALYZED.
     *
     * @param allTrips List of all valid trips
     * @return Beyond this cutoff time can only have non_trip entries
     */
    private long getAnalyzedTripCutOffTimestamp(ArrayList<Trip> allTrips) {
        // Long.MAX_VALUE marks that no cutoff was found and is mapped to -1 on return.
        long analyzedTripCutOffTimestamp = Long.MAX_VALUE;

        // Determine the timestamp for which the filter should be applied
        // from the last partial trip's timestamp
        long analyzedTripCutOffTimestampForPartialTrips = Long.MAX_VALUE;
        final long currentTimeStamp = SdkClock.getCurrentTime();

        ArrayList<PartialTrip> partialTrips = database.query(PartialTrip.class, 0L, currentTimeStamp, -1);
        if (!partialTrips.isEmpty()) {
            if (partialTrips.size() > 1) {
                SdkLogger.debug("LocalDatabaseCleanupTask", "getAnalyzedTripCutOffTimestamp", partialTrips.size() + " partial trips found. Expected only one");
            }

            // Keep records from 1 sec before the last partial trip's timestamp
            analyzedTripCutOffTimestampForPartialTrips = partialTrips.get(partialTrips.size() - 1).timestamp - 1;
        }

        for (int i = allTrips.size() - 1; i >= 0; --i) {
            final Trip trip = allTrips.get(i);
            if (Trip.TripState.ANALYZED == trip.state) {
                // If the newest trip is analyzed, no cutoff is set from trips.
                if (i != allTrips.size() - 1) {
                    // Trips after the last ANALYZED trip are not analyzed yet, so the cutoff
                    // is the start of the next trip.
                    analyzedTripCutOffTimestamp = allTrips.get(i + 1).timestamp;
                }
                break;
            }
        }

        // Subtracting 1 from MAX_VALUE makes it differ from the sentinel, so with no partial trip
        // and all trips analyzed the result is MAX_VALUE minus 1, not -1.
        analyzedTripCutOffTimestamp = Math.min((analyzedTripCutOffTimestamp -1), analyzedTripCutOffTimestampForPartialTrips);
        return  ((analyzedTripCutOffTimestamp == Long.MAX_VALUE) ? -1 : analyzedTripCutOffTimestamp);
    }


    private Context context;
    private DataStore database;
}
