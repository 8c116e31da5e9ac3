/*
 * Only the first frame of a new fragment is checked. It is masked when a masked view has been
 * active since the frame's time, so in that case every fragment opens on a masked frame.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** The frame that opens a fragment is masked while a masked view is shown, so no fragment starts with it unmasked. */
public class PrivacyStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        return newFragment && tracker.hasActiveStateSince(timestamp);
    }

    @Override
    public boolean reactsToActivityEvents() {
        return false;
    }
}
