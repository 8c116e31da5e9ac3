/*
 * Records the disk level and whether any activity is resumed at the time a frame is taken, and
 * from these decides whether the frame's pixels are copied.
 */
package com.jalvibex.library.screencapture.frame;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.DiskMemoryLevel;

/**
 * The state a frame is taken in: the disk's room, and whether the frame is only a placeholder
 * (no activity of the app is resumed, so there is nothing of the app to show).
 */
public class FrameMeta {
    /**
     * Volatile because one thread writes these fields in update and another may read them in
     * requiresPixelCopy.
     */
    public volatile DiskMemoryLevel diskMemoryLevel = DiskMemoryLevel.Normal;
    public volatile boolean placeholder;

    /**
     * Until the first update, the defaults (Normal, not a placeholder) make requiresPixelCopy
     * return true.
     */
    public void update(LibraryContext context) {
        diskMemoryLevel = context.getDiskMemoryLevel();
        placeholder = context.getActivityTracker().getResumedActivity() == null;
    }

    /** The frame's content is taken only when it is kept and shows the app. */
    public boolean requiresPixelCopy() {
        // Example: a level other than Normal, or no resumed activity, gives false.
        return diskMemoryLevel == DiskMemoryLevel.Normal && !placeholder;
    }
}
