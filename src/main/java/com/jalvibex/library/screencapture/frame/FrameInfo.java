/*
 * Holds the row and pixel strides of one image plane, apart from the pixels, so the layout can be
 * passed on without the buffer.
 */
package com.jalvibex.library.screencapture.frame;

import android.media.Image;

/** The layout of a frame's pixels in its buffer. */
public class FrameInfo {
    private final int rowStride;
    private final int pixelStride;

    public FrameInfo(int rowStride, int pixelStride) {
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    /**
     * Reads the strides from an android.media.Image plane, whose rows may be padded past width
     * times pixel stride.
     */
    public FrameInfo(Image.Plane plane) {
        this(plane.getRowStride(), plane.getPixelStride());
    }

    public int getRowStride() {
        return rowStride;
    }

    public int getPixelStride() {
        return pixelStride;
    }
}
