/*
 * The constants run from covering nothing of the frame to covering all of it.
 */
package com.jalvibex.library.views;

/** What of a frame must be masked: nothing, some rects, or the whole screen. */
public enum FrameRegionResult {
    None,
    Rects,
    WholeScreen
}
