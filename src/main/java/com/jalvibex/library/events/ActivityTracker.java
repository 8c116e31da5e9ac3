/*
 * Tracks activities through lifecycle callbacks. It keeps a start time per started instance, the
 * activity current after the latest start or resume, and the resumed one. Every method
 * synchronizes on the tracker, so callers on other threads see a consistent map. Activities are
 * held only weakly.
 */
package com.jalvibex.library.events;

import android.app.Activity;

import com.jalvibex.library.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The app's started activities, with the time each was started, and the resumed one. */
public class ActivityTracker extends ActivityEventListener {

    /**
     * Keyed by ObjectUtils.getInstanceKey in start order. An entry leaves on stop, so a restarted
     * activity goes to the end with a new time.
     */
    private final LinkedHashMap<String, Long> startTimes = new LinkedHashMap<>();
    private WeakReference<Activity> current = new WeakReference<>(null);
    private WeakReference<Activity> resumed = new WeakReference<>(null);

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startTimes.put(ObjectUtils.getInstanceKey(activity), System.currentTimeMillis());
        current = new WeakReference<>(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
        // A resumed activity also becomes current, so current follows whichever activity started
        // or resumed last.
        current = resumed;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        // Cleared only when the pausing activity is the one recorded, so a late pause of an older
        // activity doesn't drop a newer resumed one.
        if (resumed.get() == activity) {
            resumed = new WeakReference<>(null);
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        startTimes.remove(ObjectUtils.getInstanceKey(activity));
        // Uses the same identity check as pause. current is not rolled back to another started
        // activity, so it can be null while others are still started.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    /** The activity last started or resumed and not stopped since. */
    public synchronized Activity getCurrentActivity() {
        return current.get();
    }

    public synchronized Activity getResumedActivity() {
        return resumed.get();
    }

    /** Fills the list with each started activity's instance key and start time. */
    public synchronized void collectActivityEntries(ArrayList<Map.Entry<String, Long>> entries) {
        for (Map.Entry<String, Long> e : startTimes.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue()));
        }
    }
}
