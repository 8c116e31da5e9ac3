/*
 * Collects statistics on detection events delivered as "in_detection_event" intents and keeps them
 * in a JSON file in the SDK directory. A map keyed by trip-start reason name holds running
 * aggregates, plus a "total" aggregate and a "details" list with one entry per event. handleIntent
 * updates the map and rewrites the whole file on every event. toJson returns the file contents and
 * then resets both map and file, so each call reports only what arrived since the last one. start
 * deletes the file but leaves the in-memory map as it is.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.SdkUtils;
import com.gallevo.sdk.utilities.SdkLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InDetectionStateMetricGenerator extends IntentHandler {
	/**
	 * The one action accepted by handleIntent and reported by getPermissions.
	 */
	private static final List<String> eventActions = Collections.singletonList("in_detection_event");

	private Context context;

	/**
	 * Values are AggregateMetrics for every key except "details", which holds an ArrayList of
	 * DetailMetrics; saveMetrics and loadMetrics cast on that rule.
	 */
	private Map<String, Object> metrics;

	/**
	 * Counts and integer running means for events, split into IN_DRIVE events, all other
	 * non-TEARDOWN events, and both together.
	 */
	private static class AggregateMetrics {
		int tripStartCount;
		long tripStartAverageDuration;
		int tripStartAverageNumGPSPoints;

		int falseInDetectionCount;
		long falseInDetectionAverageDuration;
		int falseInDetectionAverageNumGPSPoints;

		int totalCount;
		long totalAverageDuration;
		int totalAverageNumGPSPoints;

		public AggregateMetrics() {
			tripStartCount = 0;
			tripStartAverageDuration = 0;
            tripStartAverageNumGPSPoints = 0;

			falseInDetectionCount = 0;
			falseInDetectionAverageDuration = 0;
			falseInDetectionAverageNumGPSPoints = 0;

			totalCount = 0;
			totalAverageDuration = 0;
			totalAverageNumGPSPoints = 0;
		}

        /**
         * Instantiate an {@code AggregateMetrics} object from a JSON object
         * @param jsonObject A {@code JSONObject} that will be used to construct this object
         */
        public AggregateMetrics(JSONObject jsonObject) {
            // On a missing or mistyped key, the fields read so far keep their values and the rest
            // stay at Java's default 0.
            try {
                tripStartCount = jsonObject.getInt("tripStartCount");
                tripStartAverageDuration = jsonObject.getLong("tripStartAverageDuration");
                tripStartAverageNumGPSPoints = jsonObject.getInt("tripStartAverageNumGPSPoints");

                falseInDetectionCount = jsonObject.getInt("falseInDetectionCount");
                falseInDetectionAverageDuration = jsonObject.getLong("falseInDetectionAverageDuration");
                falseInDetectionAverageNumGPSPoints = jsonObject.getInt("falseInDetectionAverageNumGPSPoints");

                totalCount = jsonObject.getInt("totalCount");
                totalAverageDuration = jsonObject.getLong("totalAverageDuration");
                totalAverageNumGPSPoints = jsonObject.getInt("totalAverageNumGPSPoints");
            } catch (JSONException e) {
                SdkLogger.debugDefault("Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

		/**
		 * Updates the aggregate metrics data based on information in a {@code DrivingEvent}
         *
		 * @param event The event to use to update the metrics
		 */
		public void update(DrivingEvent event) {
			// TEARDOWN events change no count or mean.
			if (event.getDetectionState() == DetectionState.TEARDOWN) {
				return;
			}

			if (event.getDetectionState() == DetectionState.IN_DRIVE) {
			    tripStartCount++;
			    // Running mean with truncating division: with count becoming 2, a mean of 1000 and
			    // a new timestamp of 2001, (1000*1+2001)/2 gives 1500. The duration means average
			    // getTimestamp values and the GPS means average getIndex values.
			    tripStartAverageDuration = (tripStartAverageDuration * (tripStartCount - 1) + event.getTimestamp()) / tripStartCount;
			    tripStartAverageNumGPSPoints = (tripStartAverageNumGPSPoints * (tripStartCount - 1) + event.getIndex()) / tripStartCount;
            } else {
			    falseInDetectionCount++;
                falseInDetectionAverageDuration = (falseInDetectionAverageDuration * (falseInDetectionCount - 1) + event.getTimestamp()) / falseInDetectionCount;
                falseInDetectionAverageNumGPSPoints = (falseInDetectionAverageNumGPSPoints * (falseInDetectionCount - 1) + event.getIndex()) / falseInDetectionCount;
            }

            // Total counts every non-TEARDOWN event, so totalCount equals tripStartCount plus
            // falseInDetectionCount.
            totalCount++;
            totalAverageDuration = (totalAverageDuration * (totalCount - 1) + event.getTimestamp()) / totalCount;
            totalAverageNumGPSPoints = (totalAverageNumGPSPoints * (totalCount - 1) + event.getIndex()) / totalCount;
        }

        /**
         * Converts the metrics into a JSON object
         * @return A {@code JSONObject} which represents this aggregate metrics object
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("tripStartCount", tripStartCount);
                jsonObject.put("tripStartAverageDuration", tripStartAverageDuration);
                jsonObject.put("tripStartAverageNumGPSPoints", tripStartAverageNumGPSPoints);
                jsonObject.put("falseInDetectionCount", falseInDetectionCount);
                jsonObject.put("falseInDetectionAverageDuration", falseInDetectionAverageDuration);
                jsonObject.put("falseInDetectionAverageNumGPSPoints", falseInDetectionAverageNumGPSPoints);
                jsonObject.put("totalCount", totalCount);
                jsonObject.put("totalAverageDuration", totalAverageDuration);
                jsonObject.put("totalAverageNumGPSPoints", totalAverageNumGPSPoints);

                // Always written as 0; no field backs it and the JSON constructor ignores it.
                jsonObject.put("terminatedCount", 0);
            } catch (JSONException e) {
                SdkLogger.debug("InDetectionStateMetricGenerator$InDetectionStateMetrics",
                        "toJson", "Exception occurred when trying to convert inDetectionState metrics to JSON: " + e.getMessage());

                // A null here makes saveMetrics stop without writing the file.
                return null;
            }

            return jsonObject;
        }
    }

    /**
     * One record per handled event, stored in the "details" list.
     */
    private static class DetailMetrics {
		private long duration;
		private String nextState;
		private String nextStateReason;
		private int previousActivityInDriveConfidence;
        private int currentActivityInDriveConfidence;
        private long startTimestamp;
        private String tripStartDetectorId;

		public DetailMetrics(long duration, String nextState, String nextStateReason,
                int previousActivityInDriveConfidence, int currentActivityInDriveConfidence,
                long startTimestamp, String tripStartDetectorId) {
			this.duration = duration;
			this.nextState = nextState;
			this.nextStateReason = nextStateReason;
			this.previousActivityInDriveConfidence = previousActivityInDriveConfidence;
            this.currentActivityInDriveConfidence = currentActivityInDriveConfidence;
            this.startTimestamp = startTimestamp;
            this.tripStartDetectorId = tripStartDetectorId;
		}

        public DetailMetrics(JSONObject jsonObject) {
            try {
                duration = jsonObject.getLong("duration");
                nextState = jsonObject.getString("nextState");
                nextStateReason = jsonObject.getString("nextStateReason");
                previousActivityInDriveConfidence = jsonObject.getInt("previousActivityInDriveConfidence");
                currentActivityInDriveConfidence = jsonObject.getInt("currentActivityInDriveConfidence");
                // Records lacking startTimestamp load as -1.
                startTimestamp = jsonObject.optLong("startTimestamp", -1);

                // tripStartDetectorId may be absent
                if (jsonObject.has("tripStartDetectorId")) {
                    tripStartDetectorId = jsonObject.getString("tripStartDetectorId");
                }
            } catch (JSONException e) {
                SdkLogger.debugDefault("Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("duration", duration);
                jsonObject.put("nextState", nextState);
                jsonObject.put("nextStateReason", nextStateReason);
                jsonObject.put("previousActivityInDriveConfidence", previousActivityInDriveConfidence);
                jsonObject.put("currentActivityInDriveConfidence", currentActivityInDriveConfidence);
                jsonObject.put("startTimestamp", startTimestamp);
                // org.json removes the key when the value is null, so a record without a detector
                // id round-trips without that key.
                jsonObject.put("tripStartDetectorId", tripStartDetectorId);
            } catch (JSONException e) {
                SdkLogger.debug("InDetectionStateMetricGenerator$DetailMetrics",
                        "toJson", "Exception occurred when trying to convert inDetectionState metrics to JSON: " + e.getMessage());

                return null;
            }

            return jsonObject;
        }
    }


	/**
	 * Constructor for {@code InDetectionStateMetricGenerator} objects.
     *
	 * @param context The {@link Context} used for accessing the metric file
	 */
	public InDetectionStateMetricGenerator(final Context context) {
		this.context = context;

		// Runs before loadMetrics so the legacy file, if any, is migrated before it is read.
		SdkUtils.migrateLegacyFile(context, "gallevo_inDetectionStateMetricFile");

        loadMetrics();
    }

    /**
     * Rebuilds the map from the file. A missing file is created holding an empty object. An
     * unreadable file leaves the map empty. A JSON error partway keeps the entries parsed before
     * it.
     */
    private void loadMetrics() {
        metrics = new HashMap<>();

        File diskFile = new File(SdkUtils.getSdkDirectory(this.context), "gallevo_inDetectionStateMetricFile");
        if (!diskFile.exists()) {

            metrics = new HashMap<>();
            saveMetrics();

            return;
        }

        JSONObject in = SdkUtils.readJsonFromSdkFile(this.context, "gallevo_inDetectionStateMetricFile");
        if (in == null) {
            return;
        }

        try {
            Iterator<String> iterator = in.keys();
            boolean detailsFieldExists = false;

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!key.equals("details")) {
                    // Every key but "details" must hold an aggregate object; a non-object value
                    // throws and stops loading further keys.
                    metrics.put(key, new AggregateMetrics(in.getJSONObject(key)));
                } else {
                    detailsFieldExists = true;
                }
            }

            if (detailsFieldExists) {
                // it is absolutely OK if the details field does not exists
                // short circuit if it does not.
                JSONArray details = in.getJSONArray("details");
                ArrayList<DetailMetrics> detailsList = new ArrayList<>();
                for (int i = 0; i < details.length(); i++) {
                    JSONObject obj = details.getJSONObject(i);
                    detailsList.add(new DetailMetrics(obj));
                }

                metrics.put("details", detailsList);
            }
        } catch (JSONException e) {
            SdkLogger.debug("InDetectionStateMetricGenerator",
                    "loadGeneratorFields", "Error occurred extracting inDetectionState metric field from JSON: " + e.getMessage());
        }
    }

    /**
     * Serializes the whole map and overwrites the file. HashMap order decides key order in the
     * output. If any aggregate fails to convert, nothing is written.
     */
    private void saveMetrics() {
        JSONObject metricsObject = new JSONObject();

        for (String key : metrics.keySet()) {
            if (!key.equals("details")) {
                AggregateMetrics metric = (AggregateMetrics) metrics.get(key);
                JSONObject aggMetricObj = metric.toJson();
                if (aggMetricObj == null) {
                    return;
                }

                try {
                    metricsObject.put(key, aggMetricObj);
                } catch (JSONException e) {
                    SdkLogger.debug("InDetectionStateMetricGenerator",
                            "writeToFile", "Couldn't store metrics for: " + key + ": " + e.getMessage());
                }
            } else {
                // Detail records that fail to convert are dropped one by one instead of aborting
                // the save.
                ArrayList<DetailMetrics> metric = (ArrayList<DetailMetrics>) metrics.get("details");

                JSONArray jsonList = new JSONArray();
                for (DetailMetrics d : metric) {
                    JSONObject jsonObject = d.toJson();
                    if (jsonObject != null) {
                        jsonList.put(jsonObject);
                    }
                }

                try {
                    metricsObject.put("details", jsonList);
                } catch (JSONException e) {
                    SdkLogger.debug("InDetectionStateMetricGenerator",
                            "writeToFile", "Couldn't store metrics for: " + "details" + ": " + e.getMessage());
                }
            }
        }

        try {
            // Write failures are only logged; the in-memory map stays updated, so the next save
            // can retry.
            SdkUtils.writeSdkFile(this.context, "gallevo_inDetectionStateMetricFile", metricsObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            SdkLogger.debug("InDetectionStateMetricGenerator",
                    "writeToFile", "Error opening inDetectionState metric file: " + e.getMessage());
        } catch (IOException e) {
            SdkLogger.debug("InDetectionStateMetricGenerator",
                    "writeToFile", "Unable to close inDetectionState metric output stream: " + e.getMessage());
        }
    }

	@Override
	public void handleIntent(Intent intent) {
	    // Other actions are ignored before the extra is read.
	    if (!intent.getAction().equals("in_detection_event")) {
	        return;
	    }

        DrivingEvent event = intent.getParcelableExtra("in_detection_event");

        // Aggregates are created lazily per reason name, then the same event also updates "total".
        if (!metrics.containsKey(event.getTripStartReasonName())) {
            metrics.put(event.getTripStartReasonName(), new AggregateMetrics());
        }

        AggregateMetrics metric = (AggregateMetrics) metrics.get(event.getTripStartReasonName());
        metric.update(event);

        if (!metrics.containsKey("total")) {
            metrics.put("total", new AggregateMetrics());
        }

        AggregateMetrics totalMetric = (AggregateMetrics) metrics.get("total");
        totalMetric.update(event);

        if (!metrics.containsKey("details")) {
            metrics.put("details", new ArrayList<DetailMetrics>());
        }

        ArrayList<DetailMetrics> detailsList = (ArrayList<DetailMetrics>) metrics.get("details");
        // Field mapping as the constructor order sets it: duration from getTimestamp, nextState
        // from the detection state name, nextStateReason from getTripId, the two confidences from
        // getFlags and getScore, startTimestamp from getDurationMillis, detector id from
        // getSource. TEARDOWN events are recorded here even though update skips them.
        DetailMetrics detail = new DetailMetrics(event.getTimestamp(), event.getDetectionState().name(),
                event.getTripId(), event.getFlags(), event.getScore(),
                event.getDurationMillis(), event.getSource());
        detailsList.add(detail);

        // Persists after each event, so the file always reflects every handled event so far.
        saveMetrics();
    }

	@Override
	public JSONObject toJson() {
	    // Reads the file before clearing it; this may be null when the read fails, and the reset
	    // still happens.
	    JSONObject metricsObject = SdkUtils.readJsonFromSdkFile(this.context, "gallevo_inDetectionStateMetricFile");

        // Clearing the map and saving writes an empty object, so the next call reports only newer
        // events.
        this.metrics = new HashMap<String, Object>();
        saveMetrics();

        return metricsObject;
	}

	/**
	 * Gets the intent actions handled by this generator
	 * @return A list of intent actions
	 */
	@Override
	public List<String> getPermissions() {
		// Immutable single-element list; callers cannot add to it.
		return eventActions;
	}

	@Override
	public UsageKind getState() {
		return UsageKind.InDetectionState;
	}

	@Override
	void start() {
        // Only the file is removed; metrics already in memory are written back on the next
        // saveMetrics.
        File diskFile = new File(SdkUtils.getSdkDirectory(this.context), "gallevo_inDetectionStateMetricFile");
        // File.delete also returns false when the file does not exist, so the warning also appears
        // when there is nothing to delete.
        if (!diskFile.delete()) {
            SdkLogger.warn("InDetectionStateMetricGenerator",
                    "deleteMetricFile", "Unable to delete file: " + diskFile.getName());
        }
	}
}
