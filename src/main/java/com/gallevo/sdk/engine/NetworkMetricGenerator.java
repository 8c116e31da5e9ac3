/*
 * Keeps running network statistics in a JSON tree saved to an SDK file, fed by network_event
 * intents whose FileEntry extra supplies the key and the numbers. Each event updates two branches,
 * the one named by the entry's path and a shared "total" branch. Inside each branch it updates a
 * source bucket chosen by isEncrypted and a combined bucket, each split by isCompressed into
 * success or failure plus a total. The in-memory metricsJson is written back after every event;
 * toJson returns the file's content and resets both copies to an empty object, and start deletes
 * the file.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Creates and dispatches a "NetworkMetrics" field which represents
 * metrics about the network conditions under which the Sdk is
 * operating.
 */
class NetworkMetricGenerator extends IntentHandler {

    private static final String TAG = "NetworkMetricGenerator";

    /**
     * The only action this generator asks the dispatcher to listen for.
     */
    private static final List<String> NETWORK_EVENT_TYPES = Collections.singletonList("network_event");

    /**
     * One leaf of counters, moved between JSON and fields for each update.
     */
    private static class NetworkMetrics {
        private static final String TAG = "NetworkMetricGenerator$NetworkMetrics";

        // number of times we've made calls using this option
        int numCalls;

        long averageLatency;

        // number of bytes transferred
        int numBytes;

        // all values start at zero
        NetworkMetrics() {
        }

        /**
         * Fields are read in order, so a missing or non-numeric key leaves that field and any
         * later ones at zero and only logs the error.
         */
        NetworkMetrics(final JSONObject json) {
            try {
                numCalls = json.getInt("numCalls");
                // Read with getLong, so a stored average above the int range is kept exactly.
                averageLatency = json.getLong("averageLatency");
                numBytes = json.getInt("numBytes");
            } catch (JSONException e) {
                SdkLogger.debugDefault("Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

        /**
         * Returns null when a put fails.
         */
        JSONObject toJson() {
            final JSONObject json = new JSONObject();
            try {
                json.put("numCalls", numCalls);
                json.put("averageLatency", averageLatency);
                json.put("numBytes", numBytes);
                return json;
            } catch (JSONException e) {
                SdkLogger.debug(TAG, "toJson",
                        "Error occurred when creating network metric JSON: "
                                + e.getMessage());
            }
            return null;
        }
    }

    private Context context;
    /**
     * In-memory copy of the file's tree that handleIntent and toJson mutate or replace before
     * rewriting the file.
     */
    private JSONObject metricsJson;

    NetworkMetricGenerator(final Context context) {
        this.context = context;
        // Migration runs before load so that load sees any moved file.
        SdkUtils.migrateLegacyFile(context, "gallevo_network_metric_file");
        load();
    }

    private void load() {
        final File metricFile = new File(SdkUtils.getSdkDirectory(context),
                "gallevo_network_metric_file");
        // A missing file is created holding an empty object, so later reads of it find valid JSON.
        if (!metricFile.exists()) {
            metricsJson = new JSONObject();
            writeToFile();
        } else {
            metricsJson = SdkUtils.readJsonFromSdkFile(context,
                    "gallevo_network_metric_file");
        }
    }

    private void writeToFile() {
        try {
            final String metricsJsonString = metricsJson.toString();
            SdkUtils.writeSdkFile(context, "gallevo_network_metric_file",
                    metricsJsonString.getBytes());
        } catch (FileNotFoundException e) {
            SdkLogger.debug(TAG, "writeToFile", "Error opening network metric file: " + e.getMessage());
        } catch (IOException e) {
            SdkLogger.debug(TAG, "writeToFile", "Unable to close network metric output stream: " + e.getMessage());
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        final String action = intent.getAction();
        // The dispatcher forwards every intent to every generator, so other actions are ignored
        // here.
        if (!action.equals("network_event")) {
            return;
        }

        final FileEntry fileEntry =
                (FileEntry) intent.getParcelableExtra("network_event");

        try {
            // Re-created when loading left it null, so the puts below have a target.
            if (metricsJson == null) {
                SdkLogger.debug(TAG, "processIntent", "Network metrics Json is " +
                        "NULL. Initializing.");
                metricsJson = new JSONObject();
            }

            final String API = fileEntry.getPath();

            // Branches are created the first time a path, or the aggregate, is seen.
            if (!metricsJson.has(API)) {
                metricsJson.put(API, new JSONObject());
            }

            if (!metricsJson.has("total")) {
                metricsJson.put("total", new JSONObject());
            }

            // The path branch is updated first and then the aggregate; a JSONException in either
            // skips writeToFile, so the file is rewritten only when both succeed.
            recordMetric(fileEntry, API);
            recordMetric(fileEntry, "total");
            writeToFile();
        } catch (JSONException e) {
            SdkLogger.debug(TAG, "processIntent", "Unable to update network metrics Json object: " + e.getMessage());
        }
    }

    /**
     * Returns what was last saved to the file rather than metricsJson, then empties both memory
     * and file so the next window starts from zero.
     */
    @Override
    public JSONObject toJson() {
        // get the object
        final JSONObject json = SdkUtils.readJsonFromSdkFile(context,
                "gallevo_network_metric_file");
        // reset the file
        metricsJson = new JSONObject();
        writeToFile();
        return json;
    }

    @Override
    public List<String> getPermissions() {
        return NETWORK_EVENT_TYPES;
    }

    @Override
    public UsageKind getState() {
        return UsageKind.NetworkUsage;
    }

    private void recordMetric(final FileEntry fe, final String API)
            throws JSONException {
        // Example: an encrypted, compressed entry updates wifi.success, wifi.total, total.success
        // and total.total under this branch.
        JSONObject metricForAPI = metricsJson.getJSONObject(API);

        if (!metricForAPI.has("wifi")) {
            metricForAPI.put("wifi", new JSONObject());
        }

        if (!metricForAPI.has("data")) {
            metricForAPI.put("data", new JSONObject());
        }

        if (!metricForAPI.has("total")) {
            metricForAPI.put("total", new JSONObject());
        }

        // are we recording wifi stuff or data stuff?
        JSONObject metricForSource =
                metricForAPI.getJSONObject("wifi");
        // Encrypted entries count under wifi, all others under data.
        if (!fe.isEncrypted()) {
            metricForSource = metricForAPI.getJSONObject("data");
        }

        initBuckets(metricForSource);

        // Compressed entries count as success, all others as failure.
        String key = fe.isCompressed() ? "success" : "failure";

        NetworkMetrics metric =
                new NetworkMetrics(metricForSource.getJSONObject(key));
        accumulate(fe, metric);
        metricForSource.put(key, metric.toJson());

        metric =
                new NetworkMetrics(metricForSource.getJSONObject("total"));
        accumulate(fe, metric);
        metricForSource.put("total", metric.toJson());

        // need to repeat above logic with TOTAL switched out for
        // metricForSource
        metricForSource = metricForAPI.getJSONObject("total");

        // The combined bucket gets the same two updates for every event, so its call and byte
        // counts equal wifi plus data.
        initBuckets(metricForSource);

        key = fe.isCompressed() ? "success" : "failure";

        metric = new NetworkMetrics(
                metricForSource.getJSONObject(key));
        accumulate(fe, metric);
        metricForSource.put(key, metric.toJson());

        metric =
                new NetworkMetrics(metricForSource.getJSONObject("total"));
        accumulate(fe, metric);
        metricForSource.put("total", metric.toJson());
    }

    /**
     * Adds zeroed success, failure and total leaves where missing, so the getJSONObject calls that
     * follow do not throw.
     */
    private void initBuckets(JSONObject metricForSource) throws JSONException {
        if (!metricForSource.has("success")) {
            JSONObject newNetworkMetricObj = new NetworkMetrics().toJson();
            metricForSource.put("success",
                    newNetworkMetricObj);
        }

        if (!metricForSource.has("failure")) {
            JSONObject newNetworkMetricObj = new NetworkMetrics().toJson();
            metricForSource.put("failure",
                    newNetworkMetricObj);
        }

        if (!metricForSource.has("total")) {
            JSONObject newNetworkMetricObj = new NetworkMetrics().toJson();
            metricForSource.put("total",
                    newNetworkMetricObj);
        }
    }

    private void accumulate(final FileEntry fileEntry,
                            NetworkMetrics origMetrics) {
        ++origMetrics.numCalls;
        // Running mean with integer division: from 2 calls averaging 100, a timestamp of 401 gives
        // 3 calls and (200 + 401) / 3 = 200, truncated.
        origMetrics.averageLatency = (origMetrics.averageLatency
                * (origMetrics.numCalls - 1)
                + fileEntry.getTimestamp()) / origMetrics.numCalls;
        // numBytes is an int, so sums past its range wrap.
        origMetrics.numBytes += fileEntry.getSize();
    }

    @Override
    void start() {
        final File metricFile = new File(SdkUtils.getSdkDirectory(context),
                "gallevo_network_metric_file");
        // delete also returns false when the file is absent, so a missing file logs a warning too;
        // metricsJson in memory is left as it was.
        if (!metricFile.delete()) {
            SdkLogger.warn(TAG, "deleteMetricFile",
                    "Unable to delete file: " + metricFile.getName());
        }
    }
}
