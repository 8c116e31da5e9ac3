/*
 * Runs one upload cycle in this order: trip analysis, collision upload, per-data-type uploads,
 * event-window uploads, the client snapshot, and then log and debug-data uploads. The
 * ClientSnapshot tracks progress with per-type watermarks. Each successful batch advances a
 * watermark and saves the snapshot, so a later run resumes after it. retryCount is shared by every
 * type within one UploadJob, so three failed batches in total end the data upload with RETRY. Job
 * cancellation is checked between steps, and runJob reports FAILURE when the job is cancelled.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.manager.CollisionUploader;
import com.gallevo.sdk.manager.TripEventLogger;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.DataTypeRegistry;
import com.gallevo.sdk.utilities.ManifestMetadata;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.Job;

/**
 * UploadJob contains the main upload logic that runs for every upload cycle
 * Once the data is uploaded, the upload status is updated using the last uploaded timestamp
 */
public class UploadJob {
    /**
     * Types uploaded at most once a day, judged against their upload watermark.
     */
    private static final List<DataType> healthTypes = Collections.singletonList(DataType.SdkHealth);
    /**
     * Copy of the registry's data types taken at class load; config entries for types outside this
     * set are ignored.
     */
    private static final EnumSet<DataType> uploadTypes = EnumSet.copyOf(DataTypeRegistry.getDataTypes());
    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final int NONE = 0;
    // Padding added before and after each event when building the time ranges to upload
    static final long TRIP_PADDING_MILLIS = TimeUnit.SECONDS.toMillis(12);
    // Number of failed upload attempts in this job
    private int retryCount = NONE;
    private final GallevoSharedPreferences database;
    private final DataStore session;
    private String name;
    private SqsUploader uploader;
    private LogFileUploader retryUploader;
    private final DebugDataUploader cleaner;
    private Context context;

    public UploadJob(Context context) {
        this.context = context;
        database = GallevoSharedPreferences.getInstance(context);
        session = DataStore.getInstance();
        name = database.getDriverId();
        cleaner = new DebugDataUploader(this.context, session.getDebugDataStore());
        retryUploader = new LogFileUploader(this.context, name);
        uploader = SqsUploader.createInstance(this.context);
    }

    public GallevoWorker.WorkOutcome runJob(Job job) {
        DataStore store = session;
        // Trip analysis runs first and still runs when uploads are disabled in the manifest.
        TripAnalyzerTask task = new TripAnalyzerTask(context, store, job);
        task.run();

        if (ManifestMetadata.isUploadDisabled(context)) {
            return GallevoWorker.WorkOutcome.SUCCESS;
        }
        SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
        UploadSdkConfig config = sdkConfig.upload;
        LocationState state = LocationState.capture(context, config);
        // With no uploader, only logs and debug data are sent, and the cycle asks to be retried.
        if (uploader == null) {
            retryUploader.uploadLog(SdkHelpers.getLogConfig(sdkConfig), state, job);
            cleaner.upload(sdkConfig.upload, job);
            SdkLogger.debug("UploadJob", "runJob", "uploader is NULL. Cannot " +
                                    "continue uploader task.");
            return GallevoWorker.WorkOutcome.RETRY;
        }
        // Collision data goes first; any non-success outcome returns at once and skips the data,
        // log and debug uploads.
        GallevoWorker.WorkOutcome result = CollisionUploader.getOrCreateInstance().upload(context,
                                                                                           session,
                                                                                           job,
                                                                                           uploader);
        if(!result.isSuccess()) {
            return result;
        }

        try {
            SdkLogger.debug("UploadJob", "runJob", "uploaderTask running for: " + name);
            result = uploadPendingData(sdkConfig, state, job);
        } catch (InterruptedException e) {
            // Cancellation inside uploadPendingData arrives as InterruptedException and also skips
            // the log and debug uploads.
            return GallevoWorker.WorkOutcome.FAILURE;
        }

        // Log and debug-data uploads still run when the data upload returned RETRY, so one failing
        // type does not hold them back.
        GallevoWorker.WorkOutcome retryResult = retryUploader.uploadLog(SdkHelpers.getLogConfig(sdkConfig), state, job);
        cleaner.upload(sdkConfig.upload, job);

        if (job.isCancelled()) {
            return GallevoWorker.WorkOutcome.FAILURE;
        }

        // The final outcome combines the data upload result with the log upload result; the
        // debug-data upload's outcome is not part of it.
        return SdkHelpers.combineStatus(result, retryResult);
    }

    /**
     * This constructor takes the store and uploader directly instead of calling
     * DataStore.getInstance and SqsUploader.createInstance.
     */
    public UploadJob(Context context, String name, DataStore session, SqsUploader uploader) {
        this.context = context;
        this.name = name;
        this.session = session;
        this.uploader = uploader;
        cleaner = new DebugDataUploader(context, session.getDebugDataStore());
        database = GallevoSharedPreferences.getInstance(context);
        retryUploader = new LogFileUploader(context, name);
    }

    /**
     * Algorithm
     * for each data type:
     *      get last watermark for each data type (watermark = uploaded until timestamp)
     *      upload data
     *      update watermark for each data type (watermark = uploaded until timestamp)
     * save watermarks
     *
     * @throws InterruptedException if the job is cancelled
     */
    private GallevoWorker.WorkOutcome uploadPendingData(SdkConfig sdkConfig,
                                                         LocationState state,
                                                         Job job) throws InterruptedException {
        GallevoWorker.WorkOutcome result = GallevoWorker.WorkOutcome.SUCCESS;
        UploadSdkConfig uploadConfig = sdkConfig.upload;
        TripDataFetcher dataFetcher = new TripDataFetcher(session, sdkConfig);
        ClientSnapshot clientSnapshot = session.getClientSnapshot();
        // The byte counter is read before and after the cycle to log how much this cycle uploaded.
        Long before = uploader.getBytesUploaded();

        List<DataTypeUploadConfig> config = uploadConfig.enabledTypesUploadConfig;
        if (config != null && !config.isEmpty()) {
            for(DataTypeUploadConfig typeConfig : config) {
                if (job.isCancelled()) {
                    throw new InterruptedException();
                }

                if (uploadTypes.contains(typeConfig.dataType)) {
                    // ClientSnapshot is handled separately at the end, after the other types have
                    // advanced their watermarks.
                    if (typeConfig.dataType == null || typeConfig.dataType == DataType.ClientSnapshot) {
                        continue;
                    }

                    // A non-positive end time skips the type. Health types also wait a full day:
                    // if the watermark is 20 hours old, 20h is less than 24h, so the type is
                    // skipped.
                    long uploadTime = TripTimeResolver.resolveTripTime(typeConfig, state);
                    if (uploadTime <= 0 ||  (healthTypes.contains(typeConfig.dataType) &&
                            SdkClock.getCurrentTime() - clientSnapshot.getUploadWatermark(typeConfig.dataType) < ONE_DAY_MILLIS)) {
                        continue;
                    }

                    result = uploadType(typeConfig.dataType, dataFetcher, clientSnapshot, uploadTime, state, null, job, false);
                    if (result != GallevoWorker.WorkOutcome.SUCCESS) {
                        // The first non-success stops the remaining types, and watermarks already
                        // advanced for earlier types stay saved.
                        break;
                    }

                }
            }
        }

        if (result != GallevoWorker.WorkOutcome.SUCCESS) {
            return result;
        }

        EventDataUploadConfig eventConfig = uploadConfig.eventDataUploadConfig;
        if (eventConfig != null && eventConfig.eventDetectorIds != null && eventConfig.enabledUploadTypes != null && !eventConfig.enabledUploadTypes.isEmpty() && !eventConfig.eventDetectorIds.isEmpty()) {
            // The event pass starts from the oldest event watermark across the enabled types, so
            // no type misses a window; uploadType later trims each type back to its own watermark.
            // For example, watermarks 1000 and 5000 give minWatermark 1000. With no non-null types
            // the value stays Long.MAX_VALUE.
            long minWatermark = Long.MAX_VALUE;
            for (DataTypeUploadConfig typeConfig : eventConfig.enabledUploadTypes) {
                if (typeConfig.dataType == null) {
                    continue;
                }
                long dataTypeLastUploadTime = clientSnapshot.getEventDataUploadWatermark(typeConfig.dataType);
                if (minWatermark > dataTypeLastUploadTime) {
                    minWatermark = dataTypeLastUploadTime;
                }
            }

            // Events are collected up to the found trip's timestampEnd; when findTrip returns null
            // there are no candidates and nothing is uploaded.
            Trip trip = session.findTrip(minWatermark, SdkClock.getCurrentTime());
            List<TimeRange> uploadCandidates = trip == null ? new ArrayList<TimeRange>() : findPendingUploadData(session, trip.timestampEnd, eventConfig, minWatermark);
            if (!uploadCandidates.isEmpty()) {
                for(DataTypeUploadConfig typeConfig : eventConfig.enabledUploadTypes) {
                    // Unlike the per-type pass, event uploads need network connectivity and must
                    // pass isEventActive; a null onlyOnWifi or onlyWhenCharging flag counts as
                    // false.
                    if (typeConfig.dataType != null && state.networkConnected) {
                        boolean wifi = Boolean.TRUE.equals(typeConfig.onlyOnWifi);
                        boolean charging = Boolean.TRUE.equals(typeConfig.onlyWhenCharging);
                        if (!TripTimeResolver.isEventActive(wifi, charging, state)) {
                            continue;
                        }
                        // The event path fetches by the computed ranges, so the uploadTime
                        // argument plays no part there.
                        result = uploadType(typeConfig.dataType, dataFetcher, clientSnapshot, -1, state, uploadCandidates, job, true);
                        if (result != GallevoWorker.WorkOutcome.SUCCESS) {
                            break;
                        }
                    }
                }
            }
        }

        if (result != GallevoWorker.WorkOutcome.SUCCESS) {
            return result;
        }

        // Upload client snapshot with data type list
        clientSnapshot.timestamp = SdkClock.getCurrentTime();
        // Cancellation is checked once more before the snapshot is uploaded and saved.
        if (job.isCancelled()) {
            throw new InterruptedException();
        }

        boolean foundClientSnapshot = false;
        List<DataTypeUploadConfig> types = uploadConfig.enabledTypesUploadConfig;
        if (types != null) {
            for (DataTypeUploadConfig config1 : types) {
                if (config1.dataType == DataType.ClientSnapshot) {
                    foundClientSnapshot = true;
                    break;
                }
            }
        }

        // The snapshot is uploaded only when ClientSnapshot is among the enabled types, but it is
        // saved locally either way.
        if (foundClientSnapshot) {
            uploader.uploadDataPoints(Collections.singletonList((DataPoint) clientSnapshot), job);
        }

        // Save snapshot once all data has been successfully uploaded.
        session.save(clientSnapshot);
        session.setDirty(true);

        Long after = uploader.getBytesUploaded();
        SdkLogger.debug("UploadJob", "uploadData", "Uploaded bytes in this cycle: %d", after - before);
        return result;
    }

    /**
     * Builds the padded time ranges of the events from the configured detectors between
     * {@code startTime} and {@code endTime}, merging a range into the previous one when it
     * extends past its end.
     */
    private static List<TimeRange> findPendingUploadData(DataStore session, long endTime,
                                                         EventDataUploadConfig eventConfig, long startTime) {
        List<String> eventDetectorIds = eventConfig.eventDetectorIds;
        List<TimeRange> ranges = new ArrayList<>();
        DatastoreIterator<Event> events = new DatastoreIterator<>(session, Event.class, startTime, endTime, 2000);
        TimeRange current = null;
        while (events.hasNext()) {
            Event event = events.next();
            if (!eventDetectorIds.contains(event.eventDetectorId)) {
                continue;
            }
            // Each event is padded by 12 seconds on both sides. Example: events 100000–110000 and
            // 125000–130000 give 88000–122000 and 113000–142000. The second range starts before
            // 122000 and ends after it, so the two merge into 88000–142000.
            long rangeStart = event.timestamp - TRIP_PADDING_MILLIS;
            long rangeEnd = event.timestampEnd + TRIP_PADDING_MILLIS;
            if (current == null) {
                current = new TimeRange(rangeStart, rangeEnd);
            }
            long currentEnd = current.end;
            // A range that lies inside the current one matches neither test and adds nothing. For
            // the first event rangeEnd equals currentEnd, so it falls through both tests as well.
            if (rangeStart <= currentEnd && rangeEnd > currentEnd) {
                current = new TimeRange(current.start, rangeEnd);
                continue;
            }
            // A gap closes the current range and opens a new one.
            if (rangeStart > currentEnd) {
                ranges.add(current);
                current = new TimeRange(rangeStart, rangeEnd);
            }
        }
        // The last open range is added after the loop; with no matching events the list stays
        // empty.
        if (current != null) {
            ranges.add(current);
        }
        return ranges;
    }

    private GallevoWorker.WorkOutcome uploadType(DataType dataType, TripDataFetcher dataFetcher, ClientSnapshot clientSnapshot, long uploadTime, LocationState state, List<TimeRange> eventTimeRanges, Job job, boolean isEventUpload) {
        // retryCount is a field that is not reset per call, so failures in earlier types count
        // toward this type's limit of three.
        while (retryCount < 3) {
            if (job.isCancelled()) {
                // Cancellation returns RETRY here, and the caller then stops processing further
                // types.
                return GallevoWorker.WorkOutcome.RETRY;
            }
            List<? extends DataPoint> dataPoints;
            if (isEventUpload) {
                long lastUploadTime = clientSnapshot.getEventDataUploadWatermark(dataType);
                List<TimeRange> pendingEventTimeRanges = new ArrayList<>();

                // Find timeRanges with `end` time after lastUploadTime
                int startIndex = 0;
                // Skips ranges that end at or before this type's event watermark, and cuts the
                // first remaining range to start just after it. Example: watermark 100000 with
                // ranges 88000–122000 and 130000–150000 yields 100001–122000 and 130000–150000.
                while (startIndex < eventTimeRanges.size() && eventTimeRanges.get(startIndex).end <= lastUploadTime) {
                    ++startIndex;
                }

                // Add partial range where start time is before the lastUploadTime and end time after it
                if (startIndex < eventTimeRanges.size()) {
                    TimeRange timeRange = eventTimeRanges.get(startIndex);
                    long beginTimeStamp = Math.max(lastUploadTime + 1, timeRange.start);
                    pendingEventTimeRanges.add(new TimeRange(beginTimeStamp, timeRange.end));
                    startIndex = startIndex + 1;
                }

                // Add all remaining ranges assuming all of them start after lastUploadTime
                if (startIndex < eventTimeRanges.size()) {
                    pendingEventTimeRanges.addAll(eventTimeRanges.subList(startIndex, eventTimeRanges.size()));
                }

                dataPoints = dataFetcher.fetchDataForIntervals(dataType, pendingEventTimeRanges);
            } else {
                long lastUploadTime = clientSnapshot.getUploadWatermark(dataType);
                // The fetch starts one past the watermark so points already uploaded are not sent
                // again. The loop repeats with the advanced watermark.
                dataPoints = dataFetcher.fetchData(dataType, lastUploadTime + 1, uploadTime, 10000);
            }

            // An empty fetch is the normal exit and means the type is fully uploaded.
            if (dataPoints.isEmpty()) {
                break;
            }

            long begin = SdkClock.getCurrentTime();
            long fileSize = uploader.getBytesUploaded();
            long watermark = uploader.uploadDataPoints(dataPoints, job);
            long uploadDuration = SdkClock.getCurrentTime() - begin;
            // A non-positive watermark marks a failed batch. The loop fetches the same batch again
            // until the shared total of three failures is reached.
            if (watermark <= 0) {
                retryCount = retryCount + 1;
                sendNetworkEvent(false, uploadDuration, state, NONE);
                continue;
            }

            long bytes = uploader.getBytesUploaded() - fileSize;
            sendNetworkEvent(true, uploadDuration, state, bytes);
            SdkLogger.debug("UploadJob", "uploadDataAndSaveSnapshot", "Uploader Task: length="
                                    + (uploader.getBytesUploaded() - fileSize) + " dataType= upload");
            // For trip summaries, the delay between each trip's end and this upload is logged as
            // tripUploadLatency.
            if (dataType == DataType.TripSummary && !isEventUpload) {
                List<TripSummary> summaries = new ArrayList<>();
                for (DataPoint dp : dataPoints) {
                    summaries.add((TripSummary) dp);
                }
                TripEventLogger tripEventLogger = GallevoImpl.getCurrentInstance().getTripManager();
                for (TripSummary summary : summaries) {
                    tripEventLogger.logTripInternalData("tripUploadLatency", SdkClock.getCurrentTime() - summary.trip.timestampEnd);
                }
            }
            // Event uploads advance only the event watermark. Regular uploads record the last
            // fetched point's timestamp as the max saved timestamp, along with the returned
            // watermark.
            long dataTypeMaxSavedTimestamp = dataPoints.get(dataPoints.size() - 1).timestamp;
            if (isEventUpload) {
                clientSnapshot.setEventDataUploadWatermark(dataType, watermark);
            } else {
                clientSnapshot.setMaxSavedTimestamp(dataType, dataTypeMaxSavedTimestamp);
                clientSnapshot.setUploadWatermark(dataType, watermark);
            }

            clientSnapshot.timestamp = SdkClock.getCurrentTime();
            // Saving after every batch keeps the progress made so far if a later batch or type
            // fails.
            session.save(clientSnapshot);
            session.setDirty(true);
            SdkLogger.debug("UploadJob", "uploadDataAndSaveSnapshot", "Updated " +
                                    "watermark: " + watermark);
        }
        // Three failures end the call with RETRY; otherwise the loop exited on an empty fetch.
        if (retryCount >= 3) {
            return GallevoWorker.WorkOutcome.RETRY;
        }
        return GallevoWorker.WorkOutcome.SUCCESS;
    }

    private void sendNetworkEvent(boolean success, long time, LocationState state, long bytes) {
        LocalBroadcaster instance = LocalBroadcaster.getInstance(context);
        // Every batch attempt, successful or not, is broadcast with its duration, wifi state and
        // byte count (NONE, which is 0, on failure).
        FileEntry fileEntry = new FileEntry("upload", success, state.wifiConnected, bytes, time);
        Intent intent = new Intent();
        intent.setAction("network_event");
        intent.putExtra("network_event", fileEntry);
        instance.send(intent);
    }
}
