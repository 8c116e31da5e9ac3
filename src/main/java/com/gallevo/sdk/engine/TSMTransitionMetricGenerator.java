/*
 * Counts trip state machine transitions for each pair of destination and source states, and keeps
 * the counts in a JSON file in the SDK directory. The constructor loads the file into a two-level
 * map keyed first by destination state. Each matching intent bumps one counter and then rewrites
 * the whole file. toJson returns the file's contents and then starts over with an empty map, and
 * start deletes the file.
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

public class TSMTransitionMetricGenerator extends IntentHandler {

  /**
   * The only action handleIntent acts on; getPermissions returns this list.
   */
  private final static List<String> EVENT_NAMES =
      Collections.singletonList("trip_state_machine_transition_event");
  
  private Context context;

  /**
   * The outer key is the destination state and the inner key is the source state, so two
   * transitions from A to B are stored as {"B":{"A":{"count":2}}}.
   */
  private Map<String, Map<String, TSMTransitionMetrics>> metrics;

  public TSMTransitionMetricGenerator(Context context) {
    this.context = context;
    SdkUtils.migrateLegacyFile(context, "gallevo_TSMTransitionMetricFile");
    loadMetrics();
  }

  /**
   * Holds a single counter for one transition pair; its constructors are private to keep creation
   * inside this class.
   */
  private static class TSMTransitionMetrics {
    private int count = 0;

    private TSMTransitionMetrics() {}

    private TSMTransitionMetrics(JSONObject inputJson) {
      try {
        // A missing or non-integer count is logged and leaves count at 0.
        count = inputJson.getInt("count");
      } catch (JSONException e) {
        SdkLogger.debugDefault("Couldn\'t extract field from JSON object when creating metric: "
            + e.getMessage());
      }
    }

    static void increment(TSMTransitionMetrics metric) {
      metric.count++;
    }

    /**
     * Returns null when the put fails, and that null makes saveMetrics stop without writing.
     */
    static JSONObject toJson(TSMTransitionMetrics metric) {
      JSONObject json = new JSONObject();
      try {
        json.put("count", metric.count);
      } catch (JSONException e) {
        SdkLogger.debug("TSMTransitionMetricGenerator$TSMTransitionMetrics", "toJson",
            "Exception occurred when trying to convert gpsUsage metrics to JSON: " +
                e.getMessage());
        json = null;
      }

      return json;
    }
  }

  /**
   * If the file is missing, an empty file is written. If reading yields null, the map stays empty.
   * On a JSON error, destination states that were fully parsed before it are kept and the rest are
   * dropped.
   */
  private void loadMetrics() {
    metrics = new HashMap<>();
    File f = new File(SdkUtils.getSdkDirectory(context), "gallevo_TSMTransitionMetricFile");
    if (!f.exists()) {
      metrics = new HashMap<>();
      saveMetrics();
    } else {
      JSONObject json = SdkUtils.readJsonFromSdkFile(context,
          "gallevo_TSMTransitionMetricFile");
      if (null == json) {
        return;
      }
      try {
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
          String key = iter.next();
          HashMap<String, TSMTransitionMetrics> map = new HashMap<>();
          JSONObject fromStateJson = json.getJSONObject(key);
          Iterator<String> iterFrom = fromStateJson.keys();

          while (iterFrom.hasNext()) {
            String fromKey = iterFrom.next();
            map.put(fromKey, new TSMTransitionMetrics(fromStateJson.getJSONObject(fromKey)));
          }
          metrics.put(key, map);
        }
      } catch (JSONException e) {
        SdkLogger.debug("TSMTransitionMetricGenerator", "loadGeneratorFields",
            "Error occurred extracting gps usage metric field from JSON: " + e.getMessage());
      }
    }
  }

  /**
   * Rebuilds the whole nested JSON from the map and overwrites the file. Write failures are
   * logged, not thrown, so the in-memory counts can then differ from the file.
   */
  private void saveMetrics() {
    JSONObject json = new JSONObject();
    for (String toState : metrics.keySet()) {
      Map<String, TSMTransitionMetrics> fromMap = metrics.get(toState);
      JSONObject fromMapJson = new JSONObject();
      for (String fromState : fromMap.keySet()) {
        JSONObject metricJson = TSMTransitionMetrics.toJson(fromMap.get(fromState));
        // A null metric ends the save early, and the file keeps its previous contents.
        if (metricJson == null) {
          return;
        }
        try {
          fromMapJson.put(fromState, metricJson);
        } catch (JSONException e) {
          SdkLogger.debug("TSMTransitionMetricGenerator", "writeToFile",
              "Couldn't store metrics for: " + fromState + ": " + e.getMessage());
        }
      }
      try {
        json.put(toState, fromMapJson);
      } catch (JSONException e) {
        SdkLogger.debug("TSMTransitionMetricGenerator", "writeToFile",
            "Couldn't store metrics for: " + toState + ": " + e.getMessage());
      }
    }
    try {
      SdkUtils.writeSdkFile(context, "gallevo_TSMTransitionMetricFile",
          json.toString().getBytes());
    } catch (FileNotFoundException e) {
      SdkLogger.debug("TSMTransitionMetricGenerator", "writeToFile",
          "Error opening state change metric file: " + e.getMessage());
    } catch (IOException e) {
      SdkLogger.debug("TSMTransitionMetricGenerator", "writeToFile",
          "Unable to close state change metric output stream: " + e.getMessage());
    }
  }

  /**
   * Intents with any other action are ignored. Missing map levels are created with count 0 before
   * the increment, so the first transition from A to B stores 1.
   */
  @Override
  public void handleIntent(Intent intent) {
    if (intent.getAction().equals("trip_state_machine_transition_event")) {
      TripStateTransition transition = intent.getParcelableExtra(
          "trip_state_machine_transition_event");

      if (!metrics.containsKey(transition.getToState())) {
        HashMap<String, TSMTransitionMetrics> fromMap = new HashMap<>();
        fromMap.put(transition.getFromState(), new TSMTransitionMetrics());
        metrics.put(transition.getToState(), fromMap);
      } else {
        Map<String, TSMTransitionMetrics> fromMap = metrics.get(transition.getToState());
        if (!fromMap.containsKey(transition.getFromState())) {
          fromMap.put(transition.getFromState(), new TSMTransitionMetrics());
        }
      }

      TSMTransitionMetrics.increment(metrics
          .get(transition.getToState())
          .get(transition.getFromState()));

      // Saves after every transition, so each event costs a full rewrite of the file.
      saveMetrics();
    }
  }

  /**
   * Reads the file before clearing the map and writing it back empty, so each call returns the
   * counts gathered since the previous call and resets them.
   */
  @Override
  public JSONObject toJson() {
    JSONObject result = SdkUtils.readJsonFromSdkFile(context,
        "gallevo_TSMTransitionMetricFile");
    metrics = new HashMap<>();
    saveMetrics();
    return result;
  }

  @Override
  public List<String> getPermissions() {
    return EVENT_NAMES;
  }

  @Override
  public UsageKind getState() {
    return UsageKind.TripStateMachineTransition;
  }

  /**
   * Removes only the file; the in-memory map is untouched and is written back by the next
   * saveMetrics. delete also returns false when the file does not exist, and that case is logged
   * as a warning too.
   */
  @Override
  void start() {
    File f = new File(SdkUtils.getSdkDirectory(context), "gallevo_TSMTransitionMetricFile");
    boolean wasDeleted = f.delete();
    if (!wasDeleted) {
      SdkLogger.warn("TSMTransitionMetricGenerator", "deleteMetricFile",
          "Unable to delete file: " + f.getName());
    }
  }
}
