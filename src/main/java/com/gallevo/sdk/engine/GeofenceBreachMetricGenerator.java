/*
 * Counts geofence breach events in two ways: all breaches, and those reported without a location.
 * Both counts are saved as a small JSON file after every event. The constructor migrates a legacy
 * file and restores the counts, defaulting each missing key to zero. toJson returns the stored
 * contents and resets both counters and the file to zero, so successive calls report separate
 * intervals. start deletes the file.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceBreachMetricGenerator extends IntentHandler {
    public static final int DEFAULT_COUNT = 0;
    private int totalBreaches = DEFAULT_COUNT;
    private int breachesWithoutLocation = DEFAULT_COUNT;
    private Context context;

    private static final List<String> GEOFENCE_EVENTS =
            Collections.singletonList("geofence_breach_event");

    GeofenceBreachMetricGenerator(Context context) {
        this.context = context;
        SdkUtils.migrateLegacyFile(context, "gallevo_geofence_breach_metrics");
        JSONObject object = SdkUtils.readJsonFromSdkFile(context, "gallevo_geofence_breach_metrics");

        if (object != null) {
            // optInt falls back to DEFAULT_COUNT for a missing or non-integer value, so a partly
            // written file still loads.
            totalBreaches = object.optInt("totalGeofenceBreach", DEFAULT_COUNT);
            breachesWithoutLocation =
                    object.optInt("numGeofenceBreachWithNoLocation", DEFAULT_COUNT);
        }
    }

    private void save() {
        JSONObject oldObject = new JSONObject();
        try {
            oldObject.put("totalGeofenceBreach", totalBreaches);
            oldObject.put("numGeofenceBreachWithNoLocation", breachesWithoutLocation);
            // The whole file is rewritten each time from the in-memory counters, encoded as UTF-8.
            SdkUtils.writeSdkFile(
                    context,
                    "gallevo_geofence_breach_metrics",
                    oldObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            SdkLogger.debugWithThrowable(
                    "GeofenceBreachMetricGenerator",
                    "writeToFile",
                    e,
                    "Unable to add geofence breach metric fields to the JSON Object: %s",
                    e.getMessage());
        } catch (IOException e) {
            SdkLogger.debugWithThrowable(
                    "GeofenceBreachMetricGenerator",
                    "writeToFile",
                    e,
                    "Unable to write geofence breach metric to file: %s",
                    e.getMessage());
        }
    }

    @Override
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("geofence_breach_event".equals(intent.getAction())) {
            // A missing extra counts as a breach with a location, so only an explicit false
            // increments breachesWithoutLocation.
            boolean geofenceHasLocation = intent.getBooleanExtra("geofenceBreachWithLocation", true);
            ++totalBreaches;
            if (!geofenceHasLocation) {
                ++breachesWithoutLocation;
            }
            save();
        }
    }

    @Override
    JSONObject toJson() {
        // This is captured before the reset. If it is null the caller gets null, yet the counters
        // are still zeroed and saved.
        JSONObject object = SdkUtils.readJsonFromSdkFile(context, "gallevo_geofence_breach_metrics");
        totalBreaches = DEFAULT_COUNT;
        breachesWithoutLocation = DEFAULT_COUNT;
        save();
        return object;
    }

    @Override
    List<String> getPermissions() {
        return GEOFENCE_EVENTS;
    }

    @Override
    UsageKind getState() {
        return UsageKind.Geofence;
    }

    @Override
    void start() {
        File file = new File(SdkUtils.getSdkDirectory(context), "gallevo_geofence_breach_metrics");
        // Deleting leaves the in-memory counters unchanged, so the next event writes them back.
        if (!file.delete()) {
            SdkLogger.warn(
                    "GeofenceBreachMetricGenerator",
                    "deleteMetricFile",
                    "Unable to delete geofence breach metric file: %s",
                    file.getName());
        }
    }
}
