/*
 * Listens on the local broadcaster for every action its metric generators ask for, forwards each
 * received intent to all generators, and about once a day collects each generator's JSON into
 * debug items. The last collection time lives in GallevoSharedPreferences, with -1 meaning never
 * set; the constructor and each intent seed it with the current time. After stop, the receiver is
 * unregistered and any intents still delivered are ignored.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.gallevo.sdk.manager.TripEventLogger;
import com.gallevo.sdk.utilities.SdkClock;

/**
 * Handles the Intents related to SdkMetrics and houses
 * the Metric generator classes necessary to read and
 * update their respective pieces of the metric.
 */
public class MetricsDispatcher extends ScreenReceiver {
    private final Context context;
    /**
     * Built once by createGenerators; its order is the order in which generators are collected and
     * receive intents.
     */
    private List<IntentHandler> generators;
    private boolean enabled = true;
    private final GallevoSharedPreferences store;
    private final DataStore sdkContext;

    public MetricsDispatcher(Context context, DataStore sdkContext) {
        this.context = context;
        this.sdkContext = sdkContext;

        store = GallevoSharedPreferences.getInstance(context);
        final long lastSdkMetricTimestamp = store.getLastSdkMetricTimestamp();
        // Seeding here starts the first one-day window at construction.
        if (lastSdkMetricTimestamp == -1) {
            store.setLastSdkMetricTimestamp(SdkClock.getCurrentTime());
        }

        generators = createGenerators(context, sdkContext);
        final IntentFilter intentFilter = new IntentFilter();
        // The filter is the union of every generator's action list.
        for (IntentHandler generator : generators) {
            for (String s : generator.getPermissions()) {
                intentFilter.addAction(s);
            }
        }

        register(LocalBroadcaster.getInstance(context), intentFilter);
    }

    public void stop() {
        unregister(LocalBroadcaster.getInstance(context));
        enabled = false;
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        if (!enabled) {
            return;
        }

        final long now = SdkClock.getCurrentTime();
        long lastSdkMetricTimestamp = store.getLastSdkMetricTimestamp();
        if (lastSdkMetricTimestamp == -1) {
            store.setLastSdkMetricTimestamp(now);
            lastSdkMetricTimestamp = now;
        }

        // more than a day since the last metrics were collected
        if (now - lastSdkMetricTimestamp > 86400000L) {
            // Example: a last collection at 1,000 ms and now at 86,401,001 ms give a gap of
            // 86,400,001, just over the limit, so every generator is collected.
            for (IntentHandler gen : generators) {
                JSONObject j = gen.toJson();
                // A generator with nothing to report returns null and gets no item; each non-null
                // result becomes its own item spanning the last timestamp to now, tagged with the
                // generator's UsageKind value.
                if (j != null) {
                    final UsageKind metricType = gen.getState();
                    final JSONObject sdkMetricJson = TripEventLogger.buildBaseEvent(store,
                            lastSdkMetricTimestamp, now);
                    try {
                        sdkMetricJson.put("metricType", metricType.value);
                    } catch (JSONException e) {
                    }
                    sdkContext.getDebugDataStore().save(new DebugDataStore.DebugItem("SdkMetric", sdkMetricJson, j));
                }
            }
            // Updated once per window after the whole loop, even when no generator produced JSON.
            store.setLastSdkMetricTimestamp(now);
        }

        // Runs after any collection, so the current intent counts toward the new window; each
        // generator filters actions itself.
        for (IntentHandler generator : generators) {
            generator.handleIntent(intent);
        }
    }

    public static void stopGenerators(Context context) {
        // Builds a throwaway set with no DataStore and calls start on each; constructing
        // NetworkMetricGenerator still loads or creates its metric file before start deletes it.
        List<IntentHandler> generators = createGenerators(context, null /* sdkContext */);
        for (IntentHandler generator : generators) {
            generator.start();
        }
    }

    static List<IntentHandler> createGenerators(Context context, DataStore sdkContext) {
        List<IntentHandler> generators = new ArrayList<>();
        generators.add(new NetworkMetricGenerator(context));
        generators.add(new InDetectionStateMetricGenerator(context));
        generators.add(new PublicApiMetricGenerator(context));
        generators.add(new CpuMetricGenerator(context));
        generators.add(new ActivityUsageMetricGenerator(sdkContext));
        generators.add(new JobSchedulerMetricGenerator(context));
        generators.add(new TSMTransitionMetricGenerator(context));
        generators.add(new DriveResumesMetricGenerator(context));
        generators.add(new DiskUsageMetricGenerator(context));
        generators.add(new PlayApiSuspensionMetric(context));
        generators.add(new GpsUsageMetricGenerator(context));
        generators.add(new CollisionCallbackLatencyMetricGenerator(context));
        generators.add(new GeofenceBreachMetricGenerator(context));
        return generators;
    }
}
