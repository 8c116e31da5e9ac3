/*
 * Stand-in (capture part): the library's native pixel helpers (a JNI library that is not part of
 * this project). Masking and scaling are done here in plain Java on the same buffers; a frame
 * held at a native pointer (the game engine's texture) cannot be read on this JVM.
 */
package com.jalvibex.library.encode.mediacodec;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class VideoUtilities {

    /**
     * Blanks the rects (left, right, top, bottom in pixels, four ints each) in a frame of rows of
     * rowStride bytes and pixelStride bytes a pixel. Null when a rect lies outside the frame.
     */
    public static ByteBuffer maskRegions(ByteBuffer frame, int length, IntBuffer rects, int count, int rowStride, int pixelStride) {
        int rows = length / rowStride;
        int width = rowStride / pixelStride;
        rects.rewind();
        for (int i = 0; i < count; i++) {
            int left = Math.max(0, rects.get()), right = Math.min(width, rects.get());
            int top = Math.max(0, rects.get()), bottom = Math.min(rows, rects.get());
            if (left > width || top > rows) {
                return null;
            }
            byte[] blank = new byte[Math.max(0, right - left) * pixelStride];
            for (int y = top; y < bottom; y++) {
                frame.position(y * rowStride + left * pixelStride);
                frame.put(blank);
            }
        }
        frame.rewind();
        return frame;
    }

    /**
     * Scales the part of the source frame below offsetY that the screen shows onto the
     * destination (nearest pixel); flipY reads the source's rows bottom up, as GL hands them.
     */
    public static void scaleFrame(int srcWidth, int srcHeight, ByteBuffer src, int screenWidth, int screenHeight, int offsetY,
                                  ByteBuffer dst, int dstWidth, int dstHeight, boolean flipY, int bytesPerPixel) {
        int visibleHeight = Math.min(srcHeight - offsetY, screenHeight);
        for (int y = 0; y < dstHeight; y++) {
            int sy = offsetY + (int) ((long) y * visibleHeight / dstHeight);
            if (flipY) {
                sy = srcHeight - 1 - sy;
            }
            for (int x = 0; x < dstWidth; x++) {
                int sx = (int) ((long) x * Math.min(srcWidth, screenWidth) / dstWidth);
                for (int b = 0; b < bytesPerPixel; b++) {
                    dst.put((y * dstWidth + x) * bytesPerPixel + b, src.get((sy * srcWidth + sx) * bytesPerPixel + b));
                }
            }
        }
    }

    /** A frame at a native pointer: not readable here. */
    public static void rotateFrame3To4BytesPixel(long framePointer, int width, int height, ByteBuffer output) {
        throw new UnsupportedOperationException("native frame memory is not readable on this JVM");
    }
}
