/*
 * Keeps the frame sink for capture subclasses and computes the wait before the next capture.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.FrameRate;

abstract class BaseCapture {

    final protected FrameSink sink;

    protected BaseCapture(FrameSink sink) {
        this.sink = sink;
    }

    /**
     * A null start returns the frame duration; otherwise triple the elapsed time wins if larger,
     * so 20 ms elapsed with a 33 ms frame gives 60.
     */
    protected static long getFrameDelayMs(Long startTimeMs) {
        long maxFrameDelay = FrameRate.getFrameDurationMs(LibraryContext.getInstance().getRecordingSettings().getFrameRate(), 100L);
        if (startTimeMs == null)
            return maxFrameDelay;
        long scaleDuration = System.currentTimeMillis() - startTimeMs;
        return Math.max(maxFrameDelay, Math.round(scaleDuration * 3.0));
    }

}
