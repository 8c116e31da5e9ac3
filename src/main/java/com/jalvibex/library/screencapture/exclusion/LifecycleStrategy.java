/*
 * Listens to activity callbacks and masks from a pause until the next resume. The flag starts
 * false, so frames before any pause are not masked.
 */
package com.jalvibex.library.screencapture.exclusion;

import android.app.Activity;

import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** Masks the frames between an activity's pause and the next resume (a screen change). */
public class LifecycleStrategy extends ActivityEventListener implements FrameStrategy {

    /**
     * Volatile so that a change made in a lifecycle callback is seen by the thread calling
     * shouldMask, without locking.
     */
    private volatile boolean changing;

    @Override
    public void onActivityPaused(Activity activity) {
        changing = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        changing = false;
    }

    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        return changing;
    }

    @Override
    public boolean reactsToActivityEvents() {
        return true;
    }
}
