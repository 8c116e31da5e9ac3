/*
 * Turns pixel buffers handed in by a caller into scaled frames for the sink. submitFrame stores
 * the buffer, its size and pixel width in volatile fields, sets the earliest next capture time and
 * posts a processing pass to the handler. shouldCapture lets callers skip frames while a pass runs
 * or the delay has not passed. Each pass runs under the shared capture lock and only while the
 * controller is active. It refreshes frame metadata and, on rotation change, screen size, frame
 * layout and vertical view offset. It scales into a reused direct buffer when a pixel copy is
 * needed and writes the result to the sink.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.screencapture.frame.FrameInfo;
import com.jalvibex.library.screencapture.frame.FrameMeta;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ScreenSize;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

class SurfaceCapture extends BaseCapture{
    private static final String    logTag = "g";

    private final  Runnable        processFrameRunnable;
    private final FrameMeta        frameMeta        = new FrameMeta();
    private final int[]            locationOnScreen = new int[2];

    private final Handler handler;
    private final ScreenCapture captureController;
    /**
     * Written by submitFrame on the caller's thread and read by the pass on the handler thread,
     * hence volatile; the buffer is held by reference, not copied.
     */
    private volatile ByteBuffer inputBuffer;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile int bytesPerPixel;
    private volatile long nextFrameTimeMs;
    /**
     * True from the start of a pass until scaling ends, so shouldCapture refuses new frames
     * meanwhile.
     */
    private volatile boolean processing;

    private FrameInfo frameInfo;
    private volatile ByteBuffer outputBuffer;
    /**
     * Caches the SurfaceView found on the last rotation change without keeping it alive; once it
     * is collected the tree is searched again.
     */
    private WeakReference<View> targetView;
    /**
     * Starts at -1 so the first frame always takes the rotation branch and fills screen size,
     * frameInfo and view offset.
     */
    private int lastDisplayRotation          = -1;
    private int screenWidth;
    private int screenHeight;
    /**
     * Top edge on screen of the SurfaceView, or of the decor view when none is found, passed to
     * the scaler.
     */
    private int viewOffsetY;

    protected SurfaceCapture(final FrameSink sink, final Handler handler, final ScreenCapture captureController) {
        super(sink);
        this.handler = handler;
        this.captureController = captureController;

        this.processFrameRunnable = new Runnable() {

            @Override
            public void run() {
                // The lock from LibraryContext is held for the whole pass and released in finally;
                // TextureCapture's pass takes it through the same getter.
                LibraryContext.getInstance().getCaptureLock().lock();
                try {
                    // When the controller is inactive the pass ends with nothing sent to the sink.
                    if (captureController.isActive()) {
                        processing = true;
                        // This time, taken before scaling, is what the sink receives as the
                        // frame's start time.
                        long scaleStartTimeMs = System.currentTimeMillis();

                        ScreenSize scaledSize = LibraryContext.getInstance().getDeviceInfoProvider().getScaledScreenSize(LibraryContext.getInstance().getContext());
                        // frameMeta is updated before deciding whether content is scaled; when
                        // shouldCaptureContent is false the previous outputBuffer contents are
                        // sent again.
                        frameMeta.update(LibraryContext.getInstance());

                        updateScreenInfo(scaledSize);

                        if (frameMeta.requiresPixelCopy()) {
                            VideoUtilities.scaleFrame(
                                    frameWidth,
                                    frameHeight,
                                    inputBuffer,
                                    screenWidth,
                                    screenHeight,
                                    viewOffsetY,
                                    outputBuffer,
                                    scaledSize.getWidth(),
                                    scaledSize.getHeight(),
                                    true,
                                    bytesPerPixel);
                        }
                        // Cleared before the sink write, so shouldCapture can accept the next
                        // frame while the sink is still working.
                        processing = false;
                        LibraryContext frameContext = LibraryContext.getInstance();
                        int rotation = frameContext.getDeviceInfoProvider().getDisplayRotation(frameContext.getContext());
                        DisplayMetrics currentMetrics = frameContext.getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getContext());
                        sink.writeFrame(
                                outputBuffer,
                                frameInfo,
                                frameMeta,
                                scaleStartTimeMs,
                                false,
                                rotation,
                                currentMetrics);
                    }
                } catch (Exception error) {
                    Logger.error(logTag, "mProcessFrameRunnable failed", error);
                    // Reset on failure too, otherwise shouldCapture would return false from then
                    // on.
                    processing = false;
                } finally {
                    LibraryContext.getInstance().getCaptureLock().unlock();
                }
            }
        };
    }

    /**
     * With nextFrameTimeMs 1060, a call at 1050 is refused and one at 1061 accepted, provided no
     * pass is running.
     */
    boolean shouldCapture() {
        return !processing && System.currentTimeMillis() > nextFrameTimeMs;
    }

    void submitFrame(ByteBuffer data, int width, int height, int bytesPerPixel, long startTimeMs) {
        inputBuffer = data;
        frameWidth = width;
        frameHeight = height;
        this.bytesPerPixel = bytesPerPixel;
        // With start 1000, a 33 ms frame and the call at 1020, the delay is max(33, 60) = 60, so
        // captures resume after 1060.
        nextFrameTimeMs = startTimeMs + getFrameDelayMs(startTimeMs);
        handler.post(processFrameRunnable);

    }

    private void updateScreenInfo(ScreenSize scaledSize) {

        DeviceInfoProvider deviceInfoProvider = LibraryContext.getInstance().getDeviceInfoProvider();
        // Allocated once from the first scaled size, e.g. 720×1280×4 = 3,686,400 bytes; later
        // passes keep it.
        if (outputBuffer == null) {
            outputBuffer = ByteBuffer.allocateDirect(scaledSize.getWidth() * scaledSize.getHeight() * bytesPerPixel);
        }
        int rotation = deviceInfoProvider.getDisplayRotation(LibraryContext.getInstance().getContext());
        // Only a rotation change recomputes screen size, frame info and offset; otherwise the
        // previous values are reused.
        if (rotation != lastDisplayRotation) {
            DisplayMetrics currentMetrics = deviceInfoProvider.getScreenMetrics(LibraryContext.getInstance().getContext());
            screenWidth = currentMetrics.widthPixels;
            screenHeight = currentMetrics.heightPixels;
            lastDisplayRotation = rotation;
            // Built from the scaled width times bytes per pixel, e.g. 720 × 4 = 2880, and the
            // bytes per pixel.
            frameInfo = new FrameInfo(scaledSize.getWidth() * bytesPerPixel, bytesPerPixel);
            Activity currentActivity = LibraryContext.getInstance().getActivityTracker().getCurrentActivity();
            if (currentActivity != null && currentActivity.getWindow() != null) {
                View mainView = currentActivity.getWindow().getDecorView();
                // Reuses the cached SurfaceView while still alive, otherwise searches the current
                // activity's decor view tree.
                View surfaceView = getTargetView();
                if (surfaceView == null) {
                    surfaceView = findSurfaceView(mainView);
                }
                if (surfaceView == null) {
                    mainView.getLocationOnScreen(locationOnScreen);
                } else {
                    surfaceView.getLocationOnScreen(locationOnScreen);
                    targetView = new WeakReference<>(surfaceView);
                }
                // Only the vertical position is kept; the horizontal one is ignored.
                viewOffsetY = locationOnScreen[1];
            } else {
                viewOffsetY = 0;
            }
        }
    }

    private View getTargetView() {
        return targetView == null ? null : targetView.get();
    }

    /**
     * Depth-first search returning the first SurfaceView in child order, or null if there is none.
     */
    private static View findSurfaceView(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof SurfaceView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSurfaceView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
