/*
 * Each implementation decides whether a frame is masked, from the view tracker, the activity
 * tracker, and the frame's flags and timestamp.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** One reason to keep a whole frame out of the video (it is written as a blank, paused frame). */
public interface FrameStrategy {
    boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp);

    /** Whether an activity's resume or stop can end this reason. */
    boolean reactsToActivityEvents();
}
