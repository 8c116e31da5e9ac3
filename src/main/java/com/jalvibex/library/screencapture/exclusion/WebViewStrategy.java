/*
 * Masks a frame while the tracker reports an active web view that has not stayed visible since the
 * frame's timestamp; activity events play no part in the decision.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** A tracked web view whose hidden elements are not yet known is masked whole. */
public class WebViewStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        // Only the timestamp is used, so a new fragment, a rotated last frame or the activity
        // state never changes the answer.
        return tracker.hasWebViewActive(timestamp) && !tracker.hasWebViewVisibleSince(timestamp);
    }

    @Override
    public boolean reactsToActivityEvents() {
        return false;
    }
}
