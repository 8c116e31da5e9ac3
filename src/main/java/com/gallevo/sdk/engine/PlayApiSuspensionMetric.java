/*
 * Collects Play API client suspension events into a JSON file in the SDK directory and hands them
 * out as a metric. handleIntent appends one details object per matching broadcast, toJson returns
 * the stored content and resets the file, and start deletes the file. The constructor first
 * migrates any legacy copy of the file.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayApiSuspensionMetric extends IntentHandler {

  private final static List<String> SUSPENSION_ACTIONS =
      Collections.singletonList("playApiClientSuspensionEvent");

  private Context context;
  public static final int METRIC_VERSION = 0;
  PlayApiSuspensionMetric(Context context) {
    this.context = context;
    SdkUtils.migrateLegacyFile(context, "gallevo_play_api_client_suspended_metrics");
  }

  @Override
  void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    if (intent.getAction().equals("playApiClientSuspensionEvent")) {
      // Missing extras default to -1 for the cause and the timestamp; clientType may be null.
      final int cause = intent.getIntExtra("cause", -1);
      final long timestamp = intent.getLongExtra("suspensionTimestamp", -1);
      final String clientType = intent.getStringExtra("clientType");

      JSONObject metricsJson = SdkUtils.readJsonFromSdkFile(context,
          "gallevo_play_api_client_suspended_metrics");
      // A null read result starts a new metrics object.
      if (metricsJson == null) {
        metricsJson = new JSONObject();
      }
      final JSONObject jsonDetails = new JSONObject();
      try {
        jsonDetails.put("cause", cause);
        jsonDetails.put("suspensionTimestamp", timestamp);
        jsonDetails.put("clientType", clientType);
        // accumulate stores the first details object directly and turns "details" into an array
        // once a second one is added, so consumers may see either shape.
        metricsJson.accumulate("details", jsonDetails);
        SdkUtils.writeSdkFile(context, "gallevo_play_api_client_suspended_metrics",
            metricsJson.toString().getBytes());
      } catch (JSONException e) {
        SdkLogger.debug("PlayApiClientSuspendedMetricGenerator",
            "writeToFile", "Unable to add metric fields to the object: " + e.getMessage());
      } catch (IOException e) {
        SdkLogger.debug("PlayApiClientSuspendedMetricGenerator",
            "writeToFile", "Unable to write metric to file: " + e.getMessage());
      }
    }
  }

  // Returns the stored metrics and resets the file to empty details.
  @Override
  JSONObject toJson() {
    final JSONObject metricsJson = SdkUtils.readJsonFromSdkFile(context,
        "gallevo_play_api_client_suspended_metrics");
    // The reset file holds one empty details object, so the next event turns details into an array
    // of that empty object and the new event.
    JSONObject resetObject = new JSONObject();
    try {
      resetObject.accumulate("details", new JSONObject());
      SdkUtils.writeSdkFile(context, "gallevo_play_api_client_suspended_metrics",
          resetObject.toString().getBytes());
    } catch (JSONException | IOException ignore) {
    }
    // Returned even when the reset fails, because those errors are ignored; the same events can
    // then be reported again.
    return metricsJson;
  }

  @Override
  List<String> getPermissions() {
    return SUSPENSION_ACTIONS;
  }

  @Override
  UsageKind getState() {
    return UsageKind.PlayApiClient;
  }

  // Deletes the stored metric file.
  @Override
  void start() {
    final File metricFile = new File(SdkUtils.getSdkDirectory(context),
        "gallevo_play_api_client_suspended_metrics");
    // delete also returns false when the file does not exist, which logs the same warning.
    if (!metricFile.delete()) {
      SdkLogger.warn("PlayApiClientSuspendedMetricGenerator",
          "deleteMetricFile", "Unable to delete file: " + metricFile.getName());
    }
  }
}
