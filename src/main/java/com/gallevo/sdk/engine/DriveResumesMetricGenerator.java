/*
 * Keeps a count and a running average of drive-resume events for each label, persisted as a JSON
 * file in the SDK directory. The constructor migrates a legacy copy of the file and loads it into
 * the in-memory map. Each matching intent updates one label's entry and rewrites the whole file.
 * toJson returns the file's contents and clears both the map and the file, so each report covers
 * only events since the previous call. start deletes the file without touching the map.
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

public class DriveResumesMetricGenerator extends IntentHandler {

    /**
     * Keyed by the LabeledTimestamp label, with one DriveResumesMetrics entry per distinct label.
     */
    private Map<String, DriveResumesMetrics> resumeMetrics;
    private Context context;

    private static final List<String> EVENT_NAMES =
            Collections.singletonList("drive_resumes_event");

    public DriveResumesMetricGenerator(Context context) {
        this.context = context;
        SdkUtils.migrateLegacyFile(context, "gallevo_DriveResumesMetricFile");
        load();
    }

    private void load() {
        resumeMetrics = new HashMap<String, DriveResumesMetrics>();
        // With no file yet, save writes an empty JSON object so later reads find valid JSON.
        if (!new File(SdkUtils.getSdkDirectory(context), "gallevo_DriveResumesMetricFile").exists()) {
            resumeMetrics = new HashMap<String, DriveResumesMetrics>();
            save();
            return;
        }

        JSONObject jsonObject = SdkUtils.readJsonFromSdkFile(context, "gallevo_DriveResumesMetricFile");
        // A null result leaves the map empty and the file as it is.
        if (jsonObject == null) {
            return;
        }
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject metrics = jsonObject.getJSONObject(key);
                resumeMetrics.put(key, new DriveResumesMetrics(metrics));
            }
        } catch (JSONException e) {
            SdkLogger.debug("DriveResumeMetricGenerator", "loadGeneratorFields",
                          "Error occurred extracting driver resumes metric field from JSON: "
                          + e.getMessage());
        }
    }

    private void save() {
        JSONObject wrapperObject = new JSONObject();
        for (String key : resumeMetrics.keySet()) {
            JSONObject resumesMetric = resumeMetrics.get(key).toJson();
            // If any entry's toJson yields null, save returns without writing, and the file keeps
            // its previous contents.
            if (resumesMetric == null) {
                return;
            }
            try {
                wrapperObject.put(key, resumesMetric);
            } catch (JSONException e) {
                SdkLogger.debug("DriveResumeMetricGenerator", "writeToFile",
                                "Couldn't store metrics for: " + key + ": " + e.getMessage());
            }
        }

        try {
            // getBytes with no argument encodes with the platform default charset.
            SdkUtils.writeSdkFile(context,
                    "gallevo_DriveResumesMetricFile",
                    wrapperObject.toString().getBytes());
        } catch (FileNotFoundException e) {
            SdkLogger.debug("DriveResumeMetricGenerator", "writeToFile",
                          "Error opening driver resumes metric file: " + e.getMessage());
        } catch (IOException e) {
            SdkLogger.debug("DriveResumeMetricGenerator", "writeToFile",
                          "Unable to close driver resumes metric output stream: " + e.getMessage());
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent.getAction().equals("drive_resumes_event")) {
            LabeledTimestamp timestamp = intent.getParcelableExtra("drive_resumes_event");
            // The first event for a label creates a zeroed entry before accumulating into it.
            if (!resumeMetrics.containsKey(timestamp.getLabel())) {
                resumeMetrics.put(timestamp.getLabel(), new DriveResumesMetrics());
            }
            DriveResumesMetrics.accumulate(resumeMetrics.get(timestamp.getLabel()), timestamp);
            // Saving after every event keeps the file current, at the cost of rewriting the whole
            // file each time.
            save();
        }
    }

    @Override
    public JSONObject toJson() {
        // The file is read before the reset, so the returned object holds everything accumulated
        // so far. The save below then overwrites the file with an empty object.
        JSONObject jsonObject = SdkUtils.readJsonFromSdkFile(context, "gallevo_DriveResumesMetricFile");
        resumeMetrics = new HashMap<String, DriveResumesMetrics>();
        save();
        return jsonObject;
    }

    @Override
    public List<String> getPermissions() {
        return EVENT_NAMES;
    }

    @Override
    public UsageKind getState() {
        return UsageKind.DriveResume;
    }

    @Override
    void start() {
        File file = new File(SdkUtils.getSdkDirectory(context), "gallevo_DriveResumesMetricFile");
        // A failed delete is only logged. Because the map is not cleared here, the next save
        // writes its entries back.
        if (!file.delete()) {
            SdkLogger.warn("DriveResumeMetricGenerator",
                    "deleteMetricFile",
                    "Unable to delete file: " + file.getName());
        }
    }

    private static class DriveResumesMetrics {
        private int numResumes = 0;
        long averageMissedDuration = 0;

        /**
         * Incremental mean: the old average times the previous count, plus the new value, divided
         * by the new count. For example, an average of 100 over 1 resume plus a new value of 200
         * gives (100*1+200)/2 = 150. Long division truncates each step. The entry passed in must
         * be non-null.
         */
        static void accumulate(DriveResumesMetrics resumesMetrics, LabeledTimestamp timestamp) {
            resumesMetrics.numResumes++;
            resumesMetrics.averageMissedDuration =
                    (resumesMetrics.averageMissedDuration * (resumesMetrics.numResumes - 1) +
                    timestamp.getTimestamp()) / resumesMetrics.numResumes;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("numResumes", numResumes);
                obj.put("averageMissedDuration", averageMissedDuration);
                return obj;
            } catch (JSONException e) {
                SdkLogger.debug("DriveResumeMetricGenerator$DriveResumesMetrics",
                              "toJson",
                              "Exception occurred when trying to convert DriveResumes metrics to JSON: "
                              + e.getMessage());
            }
            return null;
        }

        private DriveResumesMetrics() {

        }

        /**
         * A missing or mistyped field is logged, and any field not read keeps 0, so a partly bad
         * object yields partial values.
         */
        public DriveResumesMetrics(JSONObject obj) {
            try {
                numResumes = obj.getInt("numResumes");
                averageMissedDuration = obj.getLong("averageMissedDuration");
            } catch (JSONException e) {
                SdkLogger.debugDefault(
                        "Couldn\'t extract field from JSON object when creating metric: " +
                        e.getMessage());
            }
        }

    }
}
