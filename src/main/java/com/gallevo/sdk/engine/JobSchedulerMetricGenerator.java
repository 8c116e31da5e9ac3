/*
 * Collects per-job statistics from job_event intents into one JSON object and rewrites the whole
 * object to an SDK file after each event, so counts survive a restart. Each job entry is keyed by
 * the lower-cased tag with its gallevo_ prefix removed. It holds a count and a running average
 * latency for each priority (Required, Preferred, Immediate), plus a summed execution time. toJson
 * turns that sum into an average over all counted events and returns the accumulated object. It
 * then starts a fresh empty object on disk, so each call reports only what arrived since the
 * previous one.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JobSchedulerMetricGenerator extends IntentHandler {
  public static final int TYPE_ID = 0;
  private static final List<String> supportedActions =
          Collections.singletonList("job_event");

  private final Context context;
  private JSONObject metrics;

  JobSchedulerMetricGenerator(Context context) {
    this.context = context;
    SdkUtils.migrateLegacyFile(context, "gallevo_job_scheduler_metric_file");

    metrics = SdkUtils.readJsonFromSdkFile(context, "gallevo_job_scheduler_metric_file");
    // When the read gives null, counting starts from an empty object.
    if (metrics == null) {
      metrics = new JSONObject();
    }
  }

  @Override
  void handleIntent(Intent intent) {
    if (!"job_event".equals(intent.getAction())) {
      return;
    }

    // The tag extra is required, because getStringExtra yields null when it is absent and the
    // prefix checks below dereference it.
    String apiName = intent.getStringExtra("tag");
    String priority = "Required";
    // Tags with the gallevo_required_ prefix count as Required and other gallevo_ tags as
    // Preferred; untagged names keep Required.
    if (apiName.startsWith("gallevo_required_")) {
      apiName = apiName.substring("gallevo_required_".length());
    } else if (apiName.startsWith("gallevo_")) {
      apiName = apiName.substring("gallevo_".length());
      priority = "Preferred";
    }
    apiName = apiName.toLowerCase(Locale.US);
    // Immediate overrides the prefix priority for upload jobs only, e.g. tag gallevo_Upload with
    // isImmediate true gives key upload and priority Immediate.
    if ("upload".equals(apiName) && intent.getBooleanExtra("isImmediate", false)) {
      priority = "Immediate";
    }

    long latencyMs = intent.getLongExtra("latency", 0);
    long executionTime = intent.getLongExtra("executionDuration", 0);
    try {
      // This refers to the same object as metrics, so the updates below change the in-memory state
      // directly.
      JSONObject metricsCopy = metrics;

      JSONObject jobMetrics = metricsCopy.optJSONObject(apiName);
      if (jobMetrics == null) {
        jobMetrics = new JSONObject();
        metricsCopy.put(apiName, jobMetrics);
      }

      String countKey = "num" + priority;
      int priorCount = jobMetrics.optInt(countKey);
      int newCount = priorCount + 1;
      jobMetrics.put(countKey, newCount);

      String latencyKey = "averageLatency" + priority;
      long oldLatency = jobMetrics.optLong(latencyKey);
      // Running mean kept in integer milliseconds, e.g. an old average of 100 over 3 events plus a
      // new latency of 200 gives (300 + 200) / 4 = 125, and division truncates.
      long newLatency = (oldLatency * priorCount + latencyMs) / newCount;
      jobMetrics.put(latencyKey, newLatency);

      // This stores a sum across all priorities rather than an average, and toJson divides it by
      // the total event count.
      jobMetrics.put("averageExecutionTime",
              executionTime + jobMetrics.optLong("averageExecutionTime"));

      // The whole object is rewritten after every event, and a write failure is only logged, so
      // memory can run ahead of the file.
      flushMetrics(context, metricsCopy);
    } catch (JSONException e) {
      SdkLogger.debug("JobSchedulerMetricGenerator", "recordJobComplete",
              "Unable to process metrics for job scheduler: " +
                      e.getMessage());
    }
  }

  @Override
  JSONObject toJson() {
    JSONObject copy = metrics;

    Iterator<String> apiNames = copy.keys();
    while (apiNames.hasNext()) {
      String apiName = apiNames.next();
      try {
        JSONObject jobMetrics = copy.getJSONObject(apiName);
        // The divisor is the total across the three priority counts, e.g. numRequired 2 and
        // numImmediate 1 with a summed time of 600 give an average of 200.
        int numOfEvents = jobMetrics.optInt("numRequired", 0);
        numOfEvents += jobMetrics.optInt("numPreferred", 0);
        numOfEvents += jobMetrics.optInt("numImmediate", 0);

        // Entries with no counted events keep their raw sum, which avoids dividing by zero.
        if (numOfEvents > 0) {
          if (jobMetrics.has("averageExecutionTime")) {
            long averageTime = jobMetrics.getLong("averageExecutionTime");
            averageTime /= numOfEvents;
            jobMetrics.put("averageExecutionTime", averageTime);
          }
        }
      } catch (JSONException e) {
        SdkLogger.debug("JobSchedulerMetricGenerator", "calculateAverageExecutionTimeCounts",
                "unable to extract json object for job type: " + e.getMessage());
      }
    }

    // The returned object now holds averages and is no longer updated, because new events go into
    // the fresh object that replaces the file contents.
    metrics = new JSONObject();
    flushMetrics(context, metrics);

    return copy;
  }

  @Override
  List<String> getPermissions() {
    // The action list this handler accepts is only job_event.
    return supportedActions;
  }

  @Override
  UsageKind getState() {
    return UsageKind.JobScheduler;
  }

  @Override
  void start() {
    File file = new File(SdkUtils.getSdkDirectory(context), "gallevo_job_scheduler_metric_file");
    // delete also returns false when the file does not exist, so the warning is logged in that
    // case too.
    if (!file.delete()) {
      SdkLogger.warn("JobSchedulerMetricGenerator", "deleteMetricFile",
              "Unable to delete file: " + file.getName());
    }
  }

  /**
   * Flushes metrics to the metric file.
   *
   * @param metrics Metrics to write to disk.
   */
  private static void flushMetrics(Context context, JSONObject metrics) {
    try {
      SdkUtils.writeSdkFile(context, "gallevo_job_scheduler_metric_file", metrics.toString().getBytes());
    } catch (IOException e) {
      SdkLogger.debug("JobSchedulerMetricGenerator", "flushMetricsToFile",
              "Failed to write job scheduler metrics");
    }
  }
}
