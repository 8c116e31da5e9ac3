/*
 * Pairs a FrameRegionResult with the scroll frames it applies to; both are set once at
 * construction.
 */
package com.jalvibex.library.views;

import java.util.List;

public class FrameSkipResult {
    public final FrameRegionResult mode;

    public final List<ScrollFrame> rects;

    public FrameSkipResult(FrameRegionResult mode, List<ScrollFrame> rects) {
        this.mode = mode;
        this.rects = rects;
    }
}
