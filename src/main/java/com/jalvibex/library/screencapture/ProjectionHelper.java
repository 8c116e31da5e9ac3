/*
 * Captures the screen through MediaProjection. startProjection turns the result of the user's
 * capture permission into a projection, and startVirtualDisplay then mirrors the screen into an
 * ImageReader whose listener runs on the given handler. For each image the listener first waits,
 * up to a configured time, for a background task that flushes the capture's pending frames. It
 * then passes the newest image's first plane to the sink, or only metadata when the recording type
 * is not V2. pause and resume toggle a flag checked for each image, and stopProjection releases
 * the display, projection and reader and resets the flags so that both start steps can run again.
 */
package com.jalvibex.library.screencapture;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.screencapture.frame.FrameInfo;
import com.jalvibex.library.screencapture.frame.FrameMeta;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ScreenSize;
import com.jalvibex.library.util.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ProjectionHelper extends BaseCapture {
    private static final String TAG = "f";

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;

    private volatile boolean hasProjection;

    private VirtualDisplay virtualDisplay;
    private volatile boolean readerCreated;

    public boolean hasProjectionGranted() {
        return hasProjection;
    }

    public boolean startProjection(int resultCode, Intent data) {
        // Repeated calls keep the existing projection and report success.
        if (hasProjection) {
            return true;
        }

        if (projectionManager == null) {
            Application application = LibraryContext.getInstance().getApplication();
            projectionManager = (MediaProjectionManager) application.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        // A null data intent gives no projection, so hasProjection becomes false and the caller
        // learns the grant cannot be used.
        mediaProjection = data != null ? projectionManager.getMediaProjection(
                resultCode,
                data) : null;

        hasProjection = mediaProjection != null;
        return hasProjection;
    }

    public void startVirtualDisplay(Handler handler) {

        // Guarded so that a second call while the reader exists creates no second reader or
        // display; startProjection must have succeeded first, since mediaProjection is used here
        // without a check.
        if (readerCreated) {
            return;
        }

        final int densePixels =
                LibraryContext.getInstance().getApplication().getResources().getDisplayMetrics().densityDpi;
        final ScreenSize screenSize =
                LibraryContext.getInstance().getDeviceInfoProvider().getScreenSizeForRecording(LibraryContext.getInstance().getApplication());

        // The reader matches the recording size in RGBA_8888 and holds at most three images at
        // once, so each acquired image must be closed for new frames to arrive.
        imageReader = ImageReader.newInstance(
                screenSize.getWidth(),
                screenSize.getHeight(),
                PixelFormat.RGBA_8888, 3);

        virtualDisplay = mediaProjection.createVirtualDisplay(
                "screencap",
                screenSize.getWidth(),
                screenSize.getHeight(),
                densePixels,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(),
                null,
                handler);

        imageReader.setOnImageAvailableListener(imageListener, handler);
        this.readerCreated = true;
    }

    ProjectionHelper(FrameSink sink) {
        super(sink);
    }


    /**
     * paused starts false, so a helper that was never paused reports active even before any
     * projection exists.
     */
    public boolean isActive() {
        return !paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void stopProjection() {
        pause();

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        // Clearing both flags lets startProjection and startVirtualDisplay run in full again.
        readerCreated = false;
        hasProjection = false;
    }

    private final FrameMeta frameMeta = new FrameMeta();

    private volatile boolean paused;

    private final ImageReader.OnImageAvailableListener imageListener =
            new ImageReader.OnImageAvailableListener() {

                // Starts with no permits, so each wait blocks until releaseRunnable releases one
                // or until frameWaitMs passes.
                private final Semaphore frameSemaphore = new Semaphore(0);

                @Override
                public void onImageAvailable(ImageReader reader) {
                    waitForFrame();
                    processImage(reader);
                }

                private void waitForFrame() {
                    final int frameWaitMs = LibraryContext.getInstance().getOptions().getFrameWaitMs();
                    // wait for the release runnable, but no longer than the timeout
                    ThreadUtils.runOnBackground(releaseRunnable);
                    try {
                        // The result is ignored, so a timeout or an interrupt still lets the image
                        // be processed.
                        frameSemaphore.tryAcquire(frameWaitMs, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ex) {
                    }
                }

                private void processImage(ImageReader reader) {
                    long timestamp = System.currentTimeMillis();
                    LibraryContext liteProvider = LibraryContext.getInstance();

                    // Images that arrive while paused, stopped or without a projection are still
                    // taken and closed, so the reader's slots do not fill up.
                    if (paused || !readerCreated || !hasProjection) {
                        closeLatestImage(reader);
                        return;
                    }

                    Image image = null;
                    try {

                        DeviceInfoProvider deviceInfoProvider = liteProvider.getDeviceInfoProvider();
                        DisplayMetrics metrics = deviceInfoProvider.getCurrentDisplayMetrics(LibraryContext.getInstance().getApplication());
                        FrameMetrics frameMetrics = new FrameMetrics(metrics);

                        int rotation = deviceInfoProvider.getDisplayRotation(liteProvider.getApplication());
                        // For other recording types no pixels are needed: the image is dropped,
                        // and the sink gets a null buffer and FrameInfo along with frameMeta as
                        // last updated, the rotation and the metrics.
                        if (LibraryContext.getInstance().getNoVideoReason().getVideoRecordingType() != InternalVideoMode.V2) {
                            // when this config is active, we don't need an image at all
                            closeLatestImage(reader);
                            sink.writeFrame(null, null, frameMeta, System.currentTimeMillis(), false, rotation, frameMetrics);
                            return;
                        }

                        image = reader.acquireLatestImage();
                        if (image == null) {
                            return;
                        }

                        Image.Plane[] planes = image.getPlanes();

                        // frameMeta is refreshed just before each write.
                        frameMeta.update(LibraryContext.getInstance());

                        ByteBuffer buff = planes[0].getBuffer();

                        sink.writeFrame(buff, new FrameInfo(planes[0]), frameMeta, timestamp, false, rotation, frameMetrics);


                    } catch (Exception | NoSuchMethodError | OutOfMemoryError e) {
                        Logger.error(TAG, "onImageAvailable() failed", e);

                        // Other errors just skip this image; a buffer-format mismatch or a missing
                        // method marks media projection as unsupported and processes the reader
                        // again under that reason.
                        if (!isUnsupportedFormat(e)) {
                            return;
                        }
                        LibraryContext.getInstance().setNoVideoReason(NoVideoReason.MediaProjectionUnsupported);
                        processImage(reader); // process image once again
                    } finally {
                        // Closing in finally frees the reader slot whichever path was taken after
                        // acquiring.
                        if (image != null) {
                            try {
                                image.close();
                            } catch (Exception closeEx) {
                                Logger.error(TAG, "Failed to close image", closeEx);
                            }
                        }
                    }
                }

                private final Runnable releaseRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Flushing before releasing means the waiting image is processed only
                        // after flushPendingFrames has returned, unless the wait timed out.
                        LibraryContext.getInstance().getScreenCapture().flushPendingFrames();
                        frameSemaphore.release();
                    }
                };
            };


    private static boolean isUnsupportedFormat(Throwable t) {
        // Matches the ImageReader's error text for a format that differs from the configured one,
        // or any NoSuchMethodError.
        return (t.getMessage() != null && t.getMessage().contains("doesn't match the ImageReader's configured buffer format")) || t instanceof NoSuchMethodError;
    }


    private static void closeLatestImage(ImageReader reader) {
        Image img = null;
        try {
            // acquireLatestImage also discards older queued images, so one call empties the queue;
            // any failure is swallowed, and whatever was acquired is closed.
            img = reader.acquireLatestImage();
        } catch (Exception | NoSuchMethodError | OutOfMemoryError e) {
        } finally {
            IoUtils.closeSilently(img);
        }
    }
}
