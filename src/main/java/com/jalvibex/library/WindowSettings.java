/*
 * Tracks the last resumed activity through a lifecycle callback, and asks that activity whether it
 * is in multi-window mode.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.events.ActivityEventListener;

import java.lang.ref.WeakReference;

/** Whether the app now shows in a split-screen window, as its resumed activity tells. */
public class WindowSettings extends ActivityEventListener {

    /**
     * Weak so that a finished activity can still be collected, and volatile so that a read from
     * another thread sees the latest reference.
     */
    private volatile WeakReference<Activity> resumed = new WeakReference<>(null);

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    /** The app shows in a split-screen window now. */
    public boolean isMultiWindowEnabled() {
        Activity activity = resumed.get();
        return activity != null && activity.isInMultiWindowMode();
    }
}
