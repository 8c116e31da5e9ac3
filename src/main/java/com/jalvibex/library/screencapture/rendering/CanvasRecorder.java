package com.jalvibex.library.screencapture.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Records drawing commands on a Canvas and turns them into a Bitmap of the given size.
 */
abstract class CanvasRecorder {

    /**
     * Width, in pixels
     */
    protected int width;
    /**
     * Height, in pixels
     */
    protected int height;

    /**
     * Create CanvasRecorder
     * @param width Width of content drawn on the canvas in px
     * @param height Height of content drawn on the canvas in px
     */
    protected CanvasRecorder(int width, int height) {
        // Fixed at construction, so a recorder is only valid for content of this size.
        this.width = width;
        this.height = height;
    }

    /**
     Begins recording canvas content
     @return {@link Canvas} instance for applying operations */
    protected abstract Canvas beginRecording();

    /**
     * Finishes recording canvas content
     * @return {@link Bitmap} of recorded content
     */
    protected abstract Bitmap endRecording();

    /**
     * Release recorded data
     */
    protected abstract void release();

}
