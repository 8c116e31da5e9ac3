/*
 * Masks a frame when the previous frame was rotated and a masked view is visible. Both inputs come
 * from the caller, and this check does not react to activity events.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** The first frame after a rotation, when masked views have not been laid out again. */
public class ScrollStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        return lastFrameRotated && tracker.hasVisibleView();
    }

    @Override
    public boolean reactsToActivityEvents() {
        return false;
    }
}
