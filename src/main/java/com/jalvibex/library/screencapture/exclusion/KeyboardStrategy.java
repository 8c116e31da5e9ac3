/*
 * Checks the video mode first: modes whose capture leaves the keyboard out never mask here,
 * whatever the focus.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** A capture that sees the soft keyboard masks the frame while a masked field has the focus (and the keyboard types into it). */
public class KeyboardStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        return LibraryContext.getInstance().getRecordingSettings().getVideoMode().capturesVideoWithKeyboard()
                && tracker.hasViewWithFocusState(true);
    }

    @Override
    public boolean reactsToActivityEvents() {
        return false;
    }
}
