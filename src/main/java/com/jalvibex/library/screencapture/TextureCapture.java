/*
 * Converts frames referenced by a native pointer into 4-byte-per-pixel frames for the sink.
 * submitFrame stores pointer, size and timestamp under this object's monitor. It then either runs
 * the processing pass at once on the calling thread or posts it to the handler, and
 * scheduleProcessing posts a pass over whatever was last stored. Each pass copies those fields
 * under the same monitor and then holds the shared capture lock, working only while the controller
 * is active. It sizes a square direct output buffer, rotates and widens the pixels into it when a
 * pixel copy is needed, and writes it to the sink.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.screencapture.frame.FrameInfo;
import com.jalvibex.library.screencapture.frame.FrameMeta;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;

import java.nio.ByteBuffer;

public class TextureCapture extends BaseCapture {

    private static final String    logTag          = "l";

    private final Handler          handler;

    private final ScreenCapture    captureController;
    private final Runnable         processFrameRunnable;
    private final FrameMeta        frameMeta        = new FrameMeta();
    private final int[]            locationOnScreen = new int[2];

    private volatile ByteBuffer    outputBuffer;

    /**
     * Native frame address handed to VideoUtilities.rotateFrame3To4BytesPixel; guarded, with the
     * size and timestamp fields, by this object's monitor.
     */
    private long                   framePointer;
    private long                   frameTimestampMs;
    private int                    frameWidth;
    private int                    frameHeight;
    private FrameInfo              frameInfo;
    private int lastDisplayRotation          = -1;
    private int viewOffsetY;

    protected TextureCapture(final FrameSink sink, final Handler handler, final ScreenCapture captureController) {
        super(sink);
        this.handler = handler;
        this.captureController = captureController;
        this.processFrameRunnable = new Runnable() {
            @Override
            public void run() {

                final long textureFramePointer;
                final int textureFrameWidth;
                final int textureFrameHeight;
                final long textureFrameTimestampMs;
                // Copying all four under the monitor keeps a concurrent submitFrame from mixing
                // fields of two frames.
                synchronized (TextureCapture.this) {
                    textureFrameWidth = frameWidth;
                    textureFrameHeight = frameHeight;
                    textureFrameTimestampMs = frameTimestampMs;
                    textureFramePointer = framePointer;
                }

                LibraryContext.getInstance().getCaptureLock().lock();
                try {
                    if (captureController.isActive()) {
                        frameMeta.update(LibraryContext.getInstance());
                        // Both sides take the longer edge, giving a square buffer: 1280×720
                        // becomes 1280×1280.
                        int outputWidth = Math.max(textureFrameWidth, textureFrameHeight);
                        int outputHeight = Math.max(textureFrameWidth, textureFrameHeight);
                        long startAtMillis = textureFrameTimestampMs;
                        // Zero means no size was submitted yet, e.g. scheduleProcessing before any
                        // submitFrame; the adapter's frame size and the current time are used
                        // instead.
                        if (outputWidth == 0) {
                            outputWidth = outputHeight = Math.max(JalvibexUnityAdapter.getFrameWidth(), JalvibexUnityAdapter.getFrameHeight());
                            startAtMillis = System.currentTimeMillis();
                        }
                        updateBuffers(outputWidth, outputHeight);
                        if (frameMeta.requiresPixelCopy()) {
                            VideoUtilities.rotateFrame3To4BytesPixel(
                                    textureFramePointer,
                                    textureFrameWidth,
                                    textureFrameHeight,
                                    outputBuffer
                            );
                        }
                        // The rotation and metrics sent with the frame are read again here,
                        // separately from the rotation used for buffer setup.
                        LibraryContext frameContext = LibraryContext.getInstance();
                        int rotation = frameContext.getDeviceInfoProvider().getDisplayRotation(frameContext.getContext());
                        final DisplayMetrics currentMetrics = frameContext.getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getContext());
                        sink.writeFrame(
                                outputBuffer,
                                frameInfo,
                                frameMeta,
                                startAtMillis,
                                false,
                                rotation,
                                currentMetrics);
                    }
                } catch (Exception error) {
                    Logger.error(logTag, "mProcessFrameRunnable failed", error);
                } finally {
                    LibraryContext.getInstance().getCaptureLock().unlock();
                }
            }
        };
    }

    /**
     * Posts a pass without new data, so the last submitted frame, or the fallback size when none
     * exists, is processed again.
     */
    void scheduleProcessing() {
        handler.post(processFrameRunnable);
    }

    void submitFrame(long framePointer, int width, int height, long timestamp, boolean fromUnity) {
        synchronized (this) {
            this.framePointer = framePointer;
            frameWidth = width;
            frameHeight = height;
            frameTimestampMs = timestamp;
        }
        if (fromUnity) {
            // Runs synchronously on the caller's thread, blocking it on the capture lock and for
            // the whole conversion.
            processFrameRunnable.run();
        } else {
            handler.post(processFrameRunnable);
        }
    }

    private void updateBuffers(int outputWidth, int outputHeight) {

        DeviceInfoProvider deviceInfoProvider = LibraryContext.getInstance().getDeviceInfoProvider();
        // Always 4 bytes per pixel: 1280×1280 needs 6,553,600 bytes.
        int desiredSize = outputWidth * outputHeight * 4;
        // Reallocated whenever the required size changes, and the rotation is reset so frame info
        // matches the new width.
        if (outputBuffer == null || desiredSize != outputBuffer.capacity()) {
            outputBuffer = ByteBuffer.allocateDirect(desiredSize);
            lastDisplayRotation = -1;
        }
        int rotation = deviceInfoProvider.getDisplayRotation(LibraryContext.getInstance().getContext());
        // Frame info and view offset are recomputed on rotation change or buffer reallocation; -1
        // forces the pass.
        if (rotation != lastDisplayRotation) {
            lastDisplayRotation = rotation;
            // Built from the output width times 4, e.g. 1280 × 4 = 5120, and 4 bytes per pixel.
            frameInfo = new FrameInfo(outputWidth * 4, 4);
            Activity currentActivity = LibraryContext.getInstance().getActivityTracker().getCurrentActivity();
            if (currentActivity != null && currentActivity.getWindow() != null) {
                View mainView = currentActivity.getWindow().getDecorView();
                // Uses the decor view's position; unlike SurfaceCapture no SurfaceView is searched
                // for.
                mainView.getLocationOnScreen(locationOnScreen);
                viewOffsetY = locationOnScreen[1];
            } else {
                viewOffsetY = 0;
            }
        }
    }
}
