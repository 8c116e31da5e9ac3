/*
 * Masks while the tracker reports a masked view still pending as of the frame's timestamp; no
 * activity event can end this.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** A masked view whose state is still pending (its place not yet measured) masks the whole frame. */
public class DefaultStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        return tracker.hasPendingStateSince(timestamp);
    }

    @Override
    public boolean reactsToActivityEvents() {
        return false;
    }
}
