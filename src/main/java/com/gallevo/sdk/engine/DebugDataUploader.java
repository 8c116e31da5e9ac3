/*
 * Uploads stored debug items to the backend as a JSON array and clears the store after a
 * successful post. upload first collects the debug data types enabled by the remote config, then
 * loads all stored items and the saved SDK key. It serializes only items of enabled types and
 * posts them. On HTTP 200 it asks the store to delete entries older than the newest timestamp
 * sent. It stops early without a request when there is nothing to send, no saved configuration
 * exists, or the flush job has been cancelled.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.utilities.HttpHelper;
import com.gallevo.sdk.utilities.SdkLogger;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlinx.coroutines.Job;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugDataUploader {

    private final Context context;
    private final DebugDataStore debugStore;

    DebugDataUploader(Context context, DebugDataStore debugStore) {
        this.context = context;
        this.debugStore = debugStore;
    }

    void upload(UploadSdkConfig remoteConfig, Job flushTask) {
        // A null list, or entries with a null type, enable nothing. With no enabled types every
        // item is filtered out and no request is made.
        Set<String> enabledDebugDataTypes = new HashSet<>();
        if (remoteConfig.enabledDebugDataTypesUploadConfig != null) {
            for (DebugDataTypeUploadConfig dataTypeConfig : remoteConfig.enabledDebugDataTypesUploadConfig) {
                if (dataTypeConfig.debugDataType != null) {
                    enabledDebugDataTypes.add(dataTypeConfig.debugDataType);
                }
            }
        }

        List<DebugDataStore.DebugItem> items = this.debugStore.getAllItems();
        if (items.isEmpty()) {
            return;
        }

        GallevoConfiguration gallevoConfig = GallevoSharedPreferences.getInstance(this.context)
                .getGallevoConfiguration();
        if (gallevoConfig == null) {
            return;
        }
        String sdkKey = gallevoConfig.getSdkKey();

        long maxTimestamp = 0;
        JSONArray orientationDataArray = new JSONArray();
        for (DebugDataStore.DebugItem debugItem : items) {
            // Items of disabled types are neither sent nor counted toward maxTimestamp.
            if (!enabledDebugDataTypes.contains(debugItem.getType())) {
                continue;
            }
            try {
                JSONObject debugItemJson = new JSONObject();
                debugItemJson.put("type", debugItem.getType());
                debugItemJson.put("key", debugItem.getKeyJson());
                debugItemJson.put("value", debugItem.getValueJson());

                // This is reached only after all three puts succeed. An item that fails JSON
                // conversion is logged and left out of both the payload and the timestamp.
                maxTimestamp = Math.max(maxTimestamp, debugItem.getTimestamp());
                orientationDataArray.put(debugItemJson);

                // Cancellation is checked after each serialized item and abandons the whole batch
                // without posting.
                if (flushTask.isCancelled()) {
                    return;
                }

            } catch (JSONException e) {
                SdkLogger.debug(
                        "DebugDataUploader",
                        "upload",
                        "UploadDebugData error:" + e.getMessage(),
                        new Object[0]);
            }
        }

        if (orientationDataArray.length() == 0) {
            return;
        }

        if (flushTask.isCancelled()) {
            return;
        }

        int responseCode = HttpHelper.postJsonArray(
                "debugData",
                this.context,
                "/v1/debug_data?encoding_format=json",
                orientationDataArray, sdkKey).statusCode;
        // Any status other than 200 leaves the store untouched.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Example: items sent with timestamps 100, 250 and 180 give 250 as the cutoff.
            this.debugStore.deleteOlderThan(maxTimestamp);
            SdkLogger.debug(
                    "DebugDataUploader",
                    "upload",
                    "Uploaded debug data: %d points",
                    new Object[]{orientationDataArray.length()});
        } else {
            SdkLogger.debug(
                    "DebugDataUploader",
                    "upload",
                    "Debug data upload failed with status: %d",
                    new Object[]{responseCode});
        }
    }
}
