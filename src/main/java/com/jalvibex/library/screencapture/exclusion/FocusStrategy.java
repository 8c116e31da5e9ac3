/*
 * Masks while the tracker says the keyboard has been hidden since the frame's time and a masked
 * view is visible; both must hold, so with no visible masked view there is no mask.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** While the keyboard was hidden only since this frame's time, a masked field may still show what was typed. */
public class FocusStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        return tracker.isKeyboardHiddenSince(timestamp) && tracker.hasVisibleView();
    }

    @Override
    public boolean reactsToActivityEvents() {
        return false;
    }
}
