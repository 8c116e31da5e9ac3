package com.jalvibex.library.screencapture;

import android.util.DisplayMetrics;

import com.jalvibex.library.CaptureException;
import com.jalvibex.library.screencapture.frame.FrameInfo;
import com.jalvibex.library.screencapture.frame.FrameMeta;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Receives captured frame data.
 */
interface FrameSink {
    /**
     * buf and frameInfo may be null. ProjectionHelper passes null for both when the recording type
     * is not V2.
     */
    void writeFrame(ByteBuffer buf,
               FrameInfo frameInfo,
               FrameMeta frameMeta,
               long timestampMs,
               boolean isScreenshot,
               int rotation,
               DisplayMetrics metrics) throws IOException, CaptureException;
}
