/*
 * Masks only in video mode V2, and then every frame while the activity tracker has no resumed
 * activity; an activity's resume ends it.
 */
package com.jalvibex.library.screencapture.exclusion;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.views.ViewMaskTracker;

/** A capture of the whole display shows other apps while none of this app's activities is resumed. */
public class ProjectionStrategy implements FrameStrategy {
    @Override
    public boolean shouldMask(ViewMaskTracker tracker, ActivityTracker activityTracker, boolean newFragment, boolean lastFrameRotated, long timestamp) {
        return LibraryContext.getInstance().getRecordingSettings().getVideoMode() == InternalVideoMode.V2
                && activityTracker.getResumedActivity() == null;
    }

    @Override
    public boolean reactsToActivityEvents() {
        return true;
    }
}
