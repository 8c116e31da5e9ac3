/*
 * Masks every frame while the current activity is one of the library's excluded classes or its
 * window has FLAG_SECURE set; with no current activity nothing is masked.
 */
package com.jalvibex.library.screencapture.exclusion;

import android.app.Activity;
import android.view.WindowManager;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** Masks the library's own screens and the activities whose window is secure. */
public class ActivityStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        Activity activity = activityTracker.getCurrentActivity();
        // contains matches the exact runtime class, so a subclass of an excluded activity is not
        // excluded unless it is listed too.
        return activity != null && (LibraryContext.excludedActivityClasses.contains(activity.getClass())
                || (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Override
    public boolean reactsToActivityEvents() {
        return true;
    }
}
