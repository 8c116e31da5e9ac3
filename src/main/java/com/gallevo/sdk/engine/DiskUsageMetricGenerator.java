/*
 * Reports the SDK's on-disk footprint as a storage-usage metric. toJson looks up the current
 * driver id and measures that driver's database file. It also measures the log directories for the
 * first five LogLevel2 values. It returns totalSizeBytes, dbSizeBytes and a logSizeBytes object
 * keyed by level name. The intent hooks do nothing and no permissions are required, so only
 * getState and toJson carry behavior.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.LogFileManager;
import com.gallevo.sdk.utilities.LogLevel2;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiskUsageMetricGenerator extends IntentHandler {

    private Context context;

    DiskUsageMetricGenerator(Context context) {
        this.context = context;
    }

    @Override
    List<String> getPermissions() {
        return Collections.emptyList();
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void start() {
    }

    @Override
    UsageKind getState() {
        return UsageKind.StorageUsage;
    }

    @Override
    JSONObject toJson() {
        GallevoSharedPreferences gallevoPrefs = GallevoSharedPreferences.getInstance(context);
        String driverId = gallevoPrefs.getDriverId();
        // DB size
        File dataStoreFile = DataStore.getDatabaseFile(context, driverId);
        long dbSizeBytes = 0L;
        try {
            // An IllegalArgumentException from SdkUtils.getFileSize counts as 0 bytes instead of
            // failing the metric.
            dbSizeBytes = SdkUtils.getFileSize(dataStoreFile);
        } catch (IllegalArgumentException e) {
            // do nothing
        }

        // Logs size.
        long totalLogSizeBytes = 0L;
        JSONObject logsSizeJson = new JSONObject();
        LogLevel2[] logLevels = LogLevel2.values();
        // Only the first five log levels are measured; this throws ArrayIndexOutOfBounds if
        // LogLevel2 ever has fewer than five values.
        for (int i = 0; i < 5; i++) {
            LogLevel2 logLevel = logLevels[i];
            File logDir = LogFileManager.getLogDir(context, driverId, logLevel);
            long logSizeBytes = 0L;
            try {
                logSizeBytes = SdkUtils.getFileSize(logDir);
            } catch (IllegalArgumentException e) {
                // do nothing
            }
            try {
                // If this put fails, the level is missing from logsSizeJson, but its bytes still
                // count in the total.
                logsSizeJson.put(logLevel.name(), logSizeBytes);
            } catch (JSONException e) {
                SdkLogger.debug("DiskUsageMetricGenerator", "finalizeMetric", "JsonException: " + e.getMessage(),
                        new Object[0]);
            }
            totalLogSizeBytes += logSizeBytes;
        }

        // Example: a 4096-byte database and logs of 100, 200, 0, 0 and 0 bytes give 4396.
        long totalSizeBytes = totalLogSizeBytes + dbSizeBytes;
        try {
            return new JSONObject()
                    .put("totalSizeBytes", totalSizeBytes)
                    .put("dbSizeBytes", dbSizeBytes)
                    .put("logSizeBytes", logsSizeJson);
        } catch (JSONException e) {
            SdkLogger.debug("DiskUsageMetricGenerator", "finalizeMetric",
                    "Error occurred while obtaining the size of the DB on Phone: %s",
                    new Object[]{e.getMessage()});
            // Callers receive null when the top-level object cannot be built.
            return null;
        }
    }
}
