/*
 * Stores an activity-recognition snapshot as a JSON array string of type/confidence pairs,
 * together with the time it was recorded and the time the recognizer produced it.
 * fromActivityRecognitionResult serializes a Google Play services result into that string. The
 * readers parse the string again on each call, treat it as HMS-sourced when the first element has
 * a "source" key, and map either code set onto ActivityConfidence.ActivityType.
 * getRequiredActivityConfidence, getMostProbableActivity and isFromHMS turn JSON errors into
 * sentinel values, while getDetectedActivities lets JSONException propagate.
 */
package com.gallevo.sdk.data;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.engine.ActivityConfidence;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizedActivity extends DataPoint {
  public String activity;

  public long generatedAtTimestamp;

  public static RecognizedActivity fromActivityRecognitionResult(
      ActivityRecognitionResult activityRecognitionResult) {
    RecognizedActivity recognizedActivity = new RecognizedActivity();
    // timestamp is when this object is created; generatedAtTimestamp reflects when the recognizer
    // produced the result.
    recognizedActivity.timestamp = SdkClock.getCurrentTime();
    // convert the elapsed-realtime of the result to wall clock time
    recognizedActivity.generatedAtTimestamp = SdkClock.toWallClock(
        activityRecognitionResult.getElapsedRealtimeMillis());
    recognizedActivity.activity = activityListToJson(activityRecognitionResult.getProbableActivities());
    return recognizedActivity;
  }

  @Override
  public int uploadSizeBytes() {
    return 128;
  }

  /**
   * Writes entries in list order, each as {"type":T,"confidence":C} followed by a comma, then
   * overwrites the last comma with ']'. One activity of type 0 at confidence 90 gives
   * [{"type":0,"confidence":90}]. No "source" key is written, so isFromHMS returns false for
   * records built here.
   */
  private static String activityListToJson(List<DetectedActivity> activities) {
    // The early return is needed: with no entries, the closing setCharAt would overwrite the
    // opening '[' and yield "]".
    if (activities.isEmpty()) return "[]";

    // 27 characters per entry plus two brackets is only a presizing hint; the builder grows if
    // entries are longer.
    StringBuilder sb = new StringBuilder(activities.size() * 27 + 2);
    sb.append('[');

    for (DetectedActivity activity : activities) {
      sb.append("{\"type\":");
      sb.append(activity.getType());
      sb.append(",\"confidence\":");
      sb.append(activity.getConfidence());
      sb.append("},");
    }
    sb.setCharAt(sb.length() - 1, ']');

    return sb.toString();
  }

  /**
   * Scans the mapped activities in order and returns the first matching confidence. A result of 0
   * means the type is absent and -1 means the JSON could not be parsed, so callers can tell the
   * two apart.
   */
  private int getRequiredActivityConfidence(ActivityConfidence.ActivityType requiredType) {
    try {
      for (ActivityConfidence actConf : this.getDetectedActivities()) {
        if (actConf.getType() == requiredType) return actConf.getConfidence();
      }
    } catch (JSONException e) {
      SdkLogger.debug("RecognizedActivity", "getRequiredActivityConfidence",
          "unable to extract activity recognition result: " + e.getMessage());
      return -1;
    }
    return 0;
  }

  public int getInVehicleConfidence() {
    return getRequiredActivityConfidence(ActivityConfidence.ActivityType.VEHICLE);
  }

  public List<ActivityConfidence> getDetectedActivities() throws JSONException {
    // isFromHMS parses the string separately; for a string that is not a JSON array it returns
    // false, and the parse on the next line then throws.
    boolean fromHMS = isFromHMS();
    JSONArray activityArray = new JSONArray(activity);
    List<ActivityConfidence> detectedActivities = new ArrayList<>(activityArray.length());
    // the first entry of an HMS result only carries the source
    for (int j = fromHMS ? 1 : 0; j < activityArray.length(); ++j) {
      JSONObject activity = activityArray.getJSONObject(j);
      // A missing or non-integer confidence or type key throws JSONException out of this method.
      int confidence = activity.getInt("confidence");
      int type = activity.getInt("type");
      ActivityConfidence.ActivityType activityType;
      if (fromHMS) {
        // Each mapped HMS code is the matching non-HMS code plus 100. Codes missing from the
        // table, such as 106, map to null and are skipped below.
        switch (type) {
          case 100:
            activityType = ActivityConfidence.ActivityType.VEHICLE;
            break;
          case 101:
            activityType = ActivityConfidence.ActivityType.BICYCLE;
            break;
          case 102:
            activityType = ActivityConfidence.ActivityType.FOOT;
            break;
          case 103:
            activityType = ActivityConfidence.ActivityType.STILL;
            break;
          case 104:
            activityType = ActivityConfidence.ActivityType.UNKNOWN;
            break;
          case 105:
            activityType = ActivityConfidence.ActivityType.TILTING;
            break;
          case 107:
            activityType = ActivityConfidence.ActivityType.WALKING;
            break;
          case 108:
            activityType = ActivityConfidence.ActivityType.RUNNING;
            break;
          default:
            activityType = null;
        }
      } else {
        // Codes missing from this table, such as 6, map to null and are skipped below.
        switch (type) {
          case 0:
            activityType = ActivityConfidence.ActivityType.VEHICLE;
            break;
          case 1:
            activityType = ActivityConfidence.ActivityType.BICYCLE;
            break;
          case 2:
            activityType = ActivityConfidence.ActivityType.FOOT;
            break;
          case 3:
            activityType = ActivityConfidence.ActivityType.STILL;
            break;
          case 4:
            activityType = ActivityConfidence.ActivityType.UNKNOWN;
            break;
          case 5:
            activityType = ActivityConfidence.ActivityType.TILTING;
            break;
          case 7:
            activityType = ActivityConfidence.ActivityType.WALKING;
            break;
          case 8:
            activityType = ActivityConfidence.ActivityType.RUNNING;
            break;
          default:
            activityType = null;
        }
      }
      // Dropping unmapped entries means the list can be shorter than the array, or empty. Index 0
      // is then the first mapped entry, not necessarily the first in the JSON.
      if (activityType == null) continue;
      detectedActivities.add(new ActivityConfidence(activityType, confidence));
    }
    return detectedActivities;
  }

  public int getTiltingConfidence() {
    return getRequiredActivityConfidence(ActivityConfidence.ActivityType.TILTING);
  }

  /**
   * Assumes the first mapped entry is the most probable. Returns null on a JSON error or when
   * no entry is mapped.
   */
  public ActivityConfidence getMostProbableActivity() {
    try {
      List<ActivityConfidence> detectedActivities = this.getDetectedActivities();
      return detectedActivities.isEmpty() ? null : detectedActivities.get(0);
    } catch (JSONException e) {
      SdkLogger.debug("RecognizedActivity", "getMostProbableActivity",
          "unable to extract activity recognition result: " + e.getMessage());
      return null;
    }
  }

  /**
   * Only the first element is checked for a "source" key. An empty array or a malformed string
   * makes getJSONObject or the parse throw; the error is logged and reported as false.
   */
  public boolean isFromHMS() {
    try {
      JSONObject detectedActivity = (new JSONArray(activity)).getJSONObject(0);
      return detectedActivity.has("source");
    } catch (JSONException e) {
      SdkLogger.debugWithThrowable("RecognizedActivity", "isFromHMS", e,
          "Exception when checking source of RecognizedActivity");
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    RecognizedActivity that = (RecognizedActivity) o;

    // Equality needs matching base fields, the same generation time and the same JSON text, so the
    // same activities serialized differently compare unequal.
    if (generatedAtTimestamp != that.generatedAtTimestamp) return false;
    return activity.equals(that.activity);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + activity.hashCode();
    // Folds the 64-bit time into 32 bits by XOR-ing its high and low halves, as Long.hashCode
    // does.
    result = 31 * result + (int) (generatedAtTimestamp ^ (generatedAtTimestamp >>> 32));
    return result;
  }
}
