/*
 * Masks when a masked view is unhidden and the last dialog closed less than 300 ms before the
 * frame.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** A frame taken within 300 ms of a dialog closing may still show the dialog's masked content. */
public class DialogStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        // Example: a close at 1000 and a frame at 1250 give 250, which masks; a frame at 1300
        // gives 300, which does not.
        return tracker.hasUnhiddenView()
                && timestamp - LibraryContext.getInstance().windowStateTracker.getCloseDialogTimestamp() < 300;
    }

    @Override
    public boolean reactsToActivityEvents() {
        return false;
    }
}
