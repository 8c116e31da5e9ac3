/*
 * Builds a daily usage metric for recognized activities, split by whether each record fell inside
 * a trip. Only toJson does any work. It counts all activities stored in the past day. For each
 * trip in that day, it counts the activities between the trip's start and end timestamps and adds
 * them up. The remainder of the daily count is reported as out of trip. start and handleIntent are
 * empty, so the class keeps no state beyond the store.
 */
package com.gallevo.sdk.engine;

import android.content.Intent;

import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUsageMetricGenerator extends IntentHandler {
  private DataStore store;

  public ActivityUsageMetricGenerator(DataStore store) {
    this.store = store;
  }

  private static final List<String> usageKeys =
      Collections.singletonList("recognized_activity_usage");

  @Override
  public void start() {
    // Nothing to do on start
  }

  @Override
  public void handleIntent(Intent intent) {
    // Nothing to do for intents
  }

  @Override
  public UsageKind getState() {
    return UsageKind.RecognizedActivityUsage;
  }

  @Override
  public JSONObject toJson() {
    long currentTime = SdkClock.getCurrentTime();
    // Looks back over the last 24 hours
    int totalActivityEventsInMetricInterval = store.query(
        RecognizedActivity.class,
        currentTime - 86400000L,
        currentTime,
        -1).size();
    // The per-trip loop below adds to this. For example, 10 activities in the window and two trips
    // holding 3 and 1 give InTripNumPoints 4 and OutOfTripNumPoints 6.
    int recognizedActivityUsageInDrive = 0;

    List<Trip> trips = store.query(
        Trip.class,
        currentTime - 86400000L,
        currentTime,
        -1);

    for (Trip trip: trips) {
      List<RecognizedActivity> activitiesForTrip = store.query(
          RecognizedActivity.class,
          trip.timestamp,
          trip.timestampEnd,
          -1);
      recognizedActivityUsageInDrive += activitiesForTrip.size();
    }

    try {
      JSONObject recognizedActivityUsageJson = new JSONObject();
      recognizedActivityUsageJson.put("InTripNumPoints", recognizedActivityUsageInDrive);
      recognizedActivityUsageJson.put(
          "OutOfTripNumPoints", totalActivityEventsInMetricInterval - recognizedActivityUsageInDrive);
      return recognizedActivityUsageJson;
    } catch (JSONException e) {
      SdkLogger.debug(
          "ActivityUsageMetricGenerator",
          "finalizeMetric",
          "Error creating Recognized Activity Usage Metric in finalize: %s",
          e.getMessage());
      // Callers get null instead of a JSON object when building it fails.
      return null;
    }
  }

  @Override
  public List<String> getPermissions() {
    return usageKeys;
  }
}
