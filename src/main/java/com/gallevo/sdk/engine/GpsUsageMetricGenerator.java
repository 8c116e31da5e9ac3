/*
 * Keeps running GPS usage statistics per detection state and per source, updates them from intents
 * that carry an Analytics extra, and mirrors them after each update to a JSON file in the SDK
 * directory. The in-memory map and the file share one layout: each state name maps to per-source
 * objects plus a "total" object, next to a "totalDuration" number. The constructor migrates the
 * legacy file and then loads it, handleIntent adds samples and rewrites the file, and toJson hands
 * back the file's contents and then resets both memory and file. The nested metrics class keeps
 * integer running means.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects and records metrics on gpsUsage statistics in memory and persists to disk
 */
public class GpsUsageMetricGenerator extends IntentHandler {
    /**
     * The one intent action this handler processes, also returned by getPermissions.
     */
    private static final List<String> SUPPORTED_EVENTS = Collections.singletonList(
            "gps_usage_event");

    /**
     * Sum of the getTimestamp values of every handled sample since the last reset; it is written
     * under its own key.
     */
    private long                                        totalDuration = 0;
    // state name -> source -> metrics
    private Map<String, Map<String, GpsUsageMetrics>>   metricsByKey;
    private Context context;

    /**
     * Migration runs before loadFromFile, which reads the same file name.
     */
    public GpsUsageMetricGenerator(Context context) {
        this.context = context;

        SdkUtils.migrateLegacyFile(context, "gallevo_gpsUsageMetricFile");

        loadFromFile();
    }

    @Override
    public UsageKind getState() {
        return UsageKind.GpsUsage;
    }

    /**
     * Constructs the metric object in memory from the existing file on disk
     */
    private void loadFromFile() {
        // Starts from an empty map, so a missing or unreadable file leaves no stale entries.
        metricsByKey = new HashMap<>();
        File metricsFile = new File(SdkUtils.getSdkDirectory(context), "gallevo_gpsUsageMetricFile");
        if (!metricsFile.exists()) {
            metricsByKey = new HashMap<>();
            totalDuration = 0;
            // A missing file is replaced at once by one holding only totalDuration 0.
            writeToFile();
        } else {
            JSONObject jsonObject = SdkUtils.readJsonFromSdkFile(context,
                                                                "gallevo_gpsUsageMetricFile");
            if (jsonObject == null) {
                // An unreadable file leaves the map empty and totalDuration as it was, and the
                // file is not rewritten.
                return;
            }
            try {
                Iterator<String> i = jsonObject.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    if (key.equals("totalDuration")) {
                        totalDuration = jsonObject.getLong("totalDuration");
                    } else {
                        HashMap<String, GpsUsageMetrics> metricsBySource = new HashMap<>();
                        JSONObject stateObj = jsonObject.getJSONObject(key);
                        Iterator<String> j = stateObj.keys();
                        while (j.hasNext()) {
                            String sourceKey = j.next();
                            GpsUsageMetrics metrics = new GpsUsageMetrics(stateObj.getJSONObject(sourceKey));
                            metricsBySource.put(sourceKey, metrics);
                        }
                        metricsByKey.put(key, metricsBySource);
                    }
                }
            } catch (JSONException e) {
                // A parse error partway through stops the scan and keeps whatever states were
                // loaded before it.
                SdkLogger.debug("GpsUsageMetricGenerator", "loadGeneratorFields",
                        "Error occurred extracting gps usage metric field from JSON: " + e.getMessage(), new Object[0]);
            }
        }
    }

    /**
     * Takes the in-memory metric objects and writes them to disk.
     */
    private void writeToFile() {
        JSONObject json = new JSONObject();
        for (String key: metricsByKey.keySet()) {
            Map<String, GpsUsageMetrics> stateMetrics = metricsByKey.get(key);

            JSONObject stateObj = new JSONObject();
            for (String field : stateMetrics.keySet()) {
                GpsUsageMetrics metrics = stateMetrics.get(field);
                JSONObject gpsMetricJson = metrics.toJson();
                // A null from any metrics object ends the method without writing, leaving the
                // previous file on disk unchanged.
                if (gpsMetricJson == null)
                    return;
                try {
                    stateObj.put(field, gpsMetricJson);
                } catch (JSONException e) {
                    SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
                            "Couldn't store metrics for: " + field + ": " + e.getMessage(), new Object[0]);
                }
            }
            try {
                json.put(key, stateObj);
            } catch (JSONException e) {
                SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
                        "Couldn't store metrics for: " + key + ": " + e.getMessage(), new Object[0]);
            }
        }
        try {
            // Added after all states, so the file holds this key even when the map is empty, and
            // loadFromFile reads it back.
            json.put("totalDuration", totalDuration);
            SdkUtils.writeSdkFile(context, "gallevo_gpsUsageMetricFile", json.toString().getBytes());
        } catch (FileNotFoundException e) {
            SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
                    "Error opening gps usage metric file: " + e.getMessage(), new Object[0]);
        } catch (IOException e) {
            SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
                    "Unable to close gps usage metric output stream: " + e.getMessage(), new Object[0]);
        } catch (JSONException e) {
            SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
                    "Couldn't store metrics for: totalDuration: " + e.getMessage(), new Object[0]);

        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent.getAction().equals("gps_usage_event")) {
            Analytics analytics = intent.getParcelableExtra("gps_usage_event");
            String detectionState = analytics.getStateName();

            // A new state gets its source entry and a "total" entry together, while an existing
            // state only gains a missing source, so every state created here has "total". Example:
            // the first sample for state S from source gps creates S → {gps, total}, and both
            // entries then record it.
            if (!metricsByKey.containsKey(detectionState)) {
                metricsByKey.put(detectionState, new HashMap<String, GpsUsageMetrics>());
                metricsByKey.get(detectionState).put(analytics.getSource(), new GpsUsageMetrics());
                metricsByKey.get(detectionState).put("total", new GpsUsageMetrics());
            } else if (!metricsByKey.get(detectionState).containsKey(analytics.getSource())) {
                metricsByKey.get(detectionState).put(analytics.getSource(), new GpsUsageMetrics());
            }
            metricsByKey.get(detectionState).get(analytics.getSource()).addSample(analytics);
            metricsByKey.get(detectionState).get("total").addSample(analytics);
            // Accumulates the sample's getTimestamp value, the same value that addSample averages
            // as duration.
            totalDuration += analytics.getTimestamp();

            // write metrics to disk on every update
            writeToFile();

        }
    }

    /**
     * Returns the metrics stored on disk and resets the stored metrics
     * @return metric data on GpsUsage metrics
     */
    @Override
    public JSONObject toJson() {
        // Reads the file, not memory; since every update rewrites the file, the two normally
        // match. Memory and file are then reset, so each call returns only the samples since the
        // previous call, or null if the file can't be read.
        JSONObject json = SdkUtils.readJsonFromSdkFile(context, "gallevo_gpsUsageMetricFile");
        metricsByKey = new HashMap<>();
        totalDuration = 0;
        writeToFile();
        return json;
    }

    @Override
    public List<String> getPermissions() {
        return SUPPORTED_EVENTS;
    }

    /**
     * Deletes the file but leaves the in-memory metrics alone, so the next write recreates the
     * file from memory; a failed delete, as for a missing file, is only logged.
     */
    @Override
    void start() {
        File metricsFile = new File(SdkUtils.getSdkDirectory(context),"gallevo_gpsUsageMetricFile");
        if (!metricsFile.delete())
            SdkLogger.warn("GpsUsageMetricGenerator", "deleteMetricFile", "Unable to delete file: " + metricsFile.getName());
    }

    /**
     * Contains a metric object containing fields with metric data concerning gpsUsage statistics
     */
    private static class GpsUsageMetrics {
        int count = 0;
        long averageDuration = 0;
        int averageNumPoints = 0;

        public GpsUsageMetrics() {
        }

        /**
         * Construct the object from JSON taken from persisted information on disk
         * @param json persisted metric data
         */
        public GpsUsageMetrics(JSONObject json) {
            // Fields are read in order, so a missing key leaves that field and every later one at
            // zero.
            try {
                this.count = json.getInt("count");
                this.averageDuration = json.getLong("averageDuration");
                this.averageNumPoints = json.getInt("averageNumPoints");
            } catch (JSONException e) {
                SdkLogger.debugDefault("Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

        /**
         * Incrementally update fields with provided gps usage sample
         * @param analytics new gps usage sample
         */
        public void addSample(Analytics analytics) {
            // Keeps integer running means: new mean = (old mean × (count − 1) + sample) / count,
            // truncated. Example: count 2 with averageDuration 10 and a sample of 13 gives count 3
            // and (20 + 13) / 3 = 11; a further sample of 12 gives 45 / 4 = 11.
            count += 1;
            averageDuration = (averageDuration * (count - 1) + analytics.getTimestamp()) / count;
            averageNumPoints = (averageNumPoints * (count - 1) + analytics.getCount()) / count;
        }

        /**
         * Return metric data from the object via JSON
         * @return JSON object containing metric data
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("count", count);
                json.put("averageDuration", averageDuration);
                json.put("averageNumPoints", averageNumPoints);
            } catch (JSONException e) {
                SdkLogger.debug("GpsUsageMetricGenerator$GpsUsageMetrics", "toJson",
                        "Exception occurred when trying to convert gpsUsage metrics to JSON: " + e.getMessage(),
                        new Object[0]);
                // Returning null here makes writeToFile abandon the whole write.
                return null;
            }
            return json;
        }
    }
}
