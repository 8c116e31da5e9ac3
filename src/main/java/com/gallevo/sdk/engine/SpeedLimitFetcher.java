package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.data.SpeedLimitQueryPoint;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.utilities.HttpHelper;
import com.gallevo.sdk.utilities.HttpResult;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import kotlinx.coroutines.Job;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Asks the speed-limit service for the posted limits along a trip: one query point per pair of
 * speed-limit trail points. The raw response is what the trip processor reads back on replay.
 */
public class SpeedLimitFetcher {

  /** The response body, or null when there is nothing to ask, the job was cancelled or the call failed. */
  public byte[] getSpeedLimits(Context context, DataStore dataStore, long startTimestamp,
                               long endTimestamp, List<TripTrail> trailPoints, Job cancelJob) {
    List<SpeedLimitQueryPoint> queryPoints =
        SdkUtils.computeSpeedLimitQueryPoints(dataStore, startTimestamp, endTimestamp, trailPoints);
    if (queryPoints.isEmpty() || cancelJob.isCancelled()) {
      return null;
    }
    JSONArray payload = new JSONArray();
    try {
      for (SpeedLimitQueryPoint point : queryPoints) {
        payload.put(new JSONObject()
            .put("timestamp", point.timestamp)
            .put("latitude", point.latitude)
            .put("longitude", point.longitude)
            .put("speed", point.speed)
            .put("bearing", point.bearing));
      }
    } catch (JSONException e) {
      SdkLogger.debug("SpeedLimitFetcher", "getSpeedLimits", "JsonException: " + e.getMessage());
      return null;
    }
    GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
    HttpResult result = HttpHelper.postJsonArrayWithTimeout("speedLimits", context,
        "/sdk/v1/speed_limits", payload, preferences.getGallevoConfiguration().getSdkKey(), 30000);
    if (result.statusCode != 200) {
      SdkLogger.debug("SpeedLimitFetcher", "getSpeedLimits", "HTTP Response: " + result.statusCode);
      return null;
    }
    return result.body;
  }
}
