/*
 * Copies the metrics once with setTo, so later changes to the source don't alter it.
 */
package com.jalvibex.library.screencapture;

import android.util.DisplayMetrics;

/** The display metrics a frame was taken with, kept apart from the live ones. */
class FrameMetrics extends DisplayMetrics {
    FrameMetrics(DisplayMetrics metrics) {
        setTo(metrics);
    }
}
