/*
 * Pairs a frame's pixel buffer with its row and pixel strides, so code reading the pixels knows
 * where each row and each pixel starts.
 */
package com.jalvibex.library.screencapture.frame;

import java.nio.ByteBuffer;

/** A frame's pixels with their layout. */
public class FrameBufferInfo {
    public final ByteBuffer buffer;
    public final int rowStride;
    public final int pixelStride;

    public FrameBufferInfo(ByteBuffer buffer, int rowStride, int pixelStride) {
        this.buffer = buffer;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    /**
     * Takes both strides from the FrameInfo, so the buffer is read with the layout described
     * there.
     */
    public FrameBufferInfo(ByteBuffer buffer, FrameInfo info) {
        this(buffer, info.getRowStride(), info.getPixelStride());
    }
}
