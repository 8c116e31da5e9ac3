/*
 * Keeps a running count, total and average of wake-lock durations reported through intents, saving
 * them as JSON in an SDK file after each event. toJson returns the file's last saved contents and
 * then zeroes and re-saves the counters, so each report covers only events since the previous one.
 * start deletes the file.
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

public class CpuMetricGenerator extends IntentHandler {
  private static final String LOG_TAG = "CPUMetricGenerator";

  private static final List<String> PERMISSIONS = Collections.singletonList("wake_lock_event");

  private Context context;
  private int acquisitionCount;
  private long totalDuration;
  private long averageDuration;

  CpuMetricGenerator(Context context) {
    this.context = context;
    SdkUtils.migrateLegacyFile(context, "gallevo_cpu_metrics");
    // Counters start from whatever the file last held, or stay zero when it is absent.
    loadFields();
  }

  private void loadFields() {
    JSONObject json = SdkUtils.readJsonFromSdkFile(context, "gallevo_cpu_metrics");
    if (json == null) {
      return;
    }

    try {
      // A missing key throws here, so fields read before it keep their file values and later ones
      // stay as they were.
      acquisitionCount = json.getInt("numAcquisitions");
      averageDuration = json.getLong("averageDuration");
      totalDuration = json.getLong("totalDuration");
    } catch (JSONException e) {
      SdkLogger.debug(LOG_TAG, "loadGeneratorFields",
          "Couldn't retrieve CPU metrics from file " + e.getMessage());
    }
  }

  private void saveFields() {
    JSONObject json = new JSONObject();
    try {
      json.put("numAcquisitions", acquisitionCount);
      json.put("averageDuration", averageDuration);
      json.put("totalDuration", totalDuration);
    } catch (JSONException e) {
      SdkLogger.debug(LOG_TAG, "writeToFile",
          "Unable to add CPU metric fields to file: " + e.getMessage());
      return;
    }

    try {
      SdkUtils.writeSdkFile(context, "gallevo_cpu_metrics", json.toString().getBytes());
    } catch (IOException e) {
      SdkLogger.debug(LOG_TAG, "writeToFile",
          "Unable to write cpu metric to file: " + e.getMessage());
    }
  }

  @Override
  void handleIntent(Intent intent) {
    if (intent.getAction().equals("wake_lock_event")) {
      // A missing duration extra counts as an acquisition of zero length.
      long duration = intent.getLongExtra("wake_lock_duration", 0);
      acquisitionCount++;
      totalDuration += duration;
      // Integer division: after durations 100 and 51, total is 151, count 2 and average 75.
      averageDuration = totalDuration / acquisitionCount;
      saveFields();
    }
  }

  @Override
  JSONObject toJson() {
    // The file is read before the reset, so the returned JSON holds the counts from before the
    // reset.
    JSONObject json = SdkUtils.readJsonFromSdkFile(context, "gallevo_cpu_metrics");
    acquisitionCount = 0;
    averageDuration = 0;
    totalDuration = 0;
    saveFields();
    return json;
  }

  @Override
  List<String> getPermissions() {
    return PERMISSIONS;
  }

  @Override
  UsageKind getState() {
    return UsageKind.CPU;
  }

  @Override
  void start() {
    // Only the file is deleted; the in-memory counters keep their values and are written again on
    // the next event.
    File file = new File(SdkUtils.getSdkDirectory(context), "gallevo_cpu_metrics");
    boolean success = file.delete();
    if (!success) {
      SdkLogger.warn(LOG_TAG, "deleteMetricFile", "Unable to delete file: " + file.getName());
    }
  }
}
