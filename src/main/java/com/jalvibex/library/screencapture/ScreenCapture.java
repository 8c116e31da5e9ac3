/*
 * Captures the app screen through one of several capture engines chosen by video mode, masks
 * private regions, paces frames to the configured frame rate and encodes them into time-limited
 * video fragments whose metadata goes into the persistent video info. Every engine hands frames to
 * one FrameSink, which, under the shared recording lock, decides whether to roll over to a new
 * fragment, drop the frame, write a blank paused frame, hold the frame for the frame-rate limit,
 * or encode it. start() or handleActivityResult() must run before frames are accepted, since they
 * set the capturing flag, and stop() finalizes the encoder, resets fragment state and may take one
 * still frame instead. The inner FrameSkipper keeps the held frame and privacy-strategy state, and
 * writes that frame later from a delayed task on the background handler thread. The buffer of the
 * last encoded frame is kept so getLastFrame() can rebuild a cropped bitmap on demand.
 */
package com.jalvibex.library.screencapture;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.RecordingSettings;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecEncoder;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.storage.EventRecorder;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.resourcestore.ResourceStateStore;
import com.jalvibex.library.screencapture.frame.FrameBufferInfo;
import com.jalvibex.library.screencapture.frame.FrameInfo;
import com.jalvibex.library.screencapture.frame.FrameMeta;
import com.jalvibex.library.screencapture.exclusion.ActivityStrategy;
import com.jalvibex.library.screencapture.exclusion.DefaultStrategy;
import com.jalvibex.library.screencapture.exclusion.DialogStrategy;
import com.jalvibex.library.screencapture.exclusion.FocusStrategy;
import com.jalvibex.library.screencapture.exclusion.FrameStrategy;
import com.jalvibex.library.screencapture.exclusion.KeyboardStrategy;
import com.jalvibex.library.screencapture.exclusion.LifecycleStrategy;
import com.jalvibex.library.screencapture.exclusion.PrivacyStrategy;
import com.jalvibex.library.screencapture.exclusion.ProjectionStrategy;
import com.jalvibex.library.screencapture.exclusion.ScrollStrategy;
import com.jalvibex.library.screencapture.exclusion.WebViewStrategy;
import com.jalvibex.library.screencapture.service.MediaProjectionService;
import com.jalvibex.library.serverapi.data.VideoAttrs;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.FileUtils2;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.ScreenSize;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.views.FrameRegionResult;
import com.jalvibex.library.views.FrameSkipResult;
import com.jalvibex.library.views.ScrollFrame;
import com.jalvibex.library.views.ViewMaskTracker;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The class which is used to get screen shots, capture video,
 * prepare and serialize it.
 */
public class ScreenCapture {
    private static final String LOG_TAG = "i";

    /**
     * Receives an RGB_565 copy of a written frame, cropped by rotation; the bitmap is null when
     * the conversion fails.
     */
    public interface FrameCallback {
        void onFrameReady(Bitmap bitmap);
    }

    /**
     * Lazily created by getInstance(); construction starts a background thread and registers a
     * lifecycle strategy with the application.
     */
    private static ScreenCapture instance = null;

    private StateListener stateListener;
    private FrameCallback frameCallback;

    /**
     * paused is written under stateLock; capturing is set by the start paths and cleared by
     * stop(), and frames arriving while it is false are dropped by the sink.
     */
    private boolean paused, capturing;
    private final Handler backgroundHandler;
    private MediaCodecEncoder mediaEncoder;
    /**
     * Capacity of the first non-null frame buffer seen, passed to the encoder's prepare when the
     * first fragment starts; zero until a frame arrives.
     */
    private int frameBufferSize;
    private final ProjectionHelper projectionHelper;
    private final FragmentScheduler fragmentScheduler;
    /**
     * Scratch list reused by encodeChangedRegions and cleared on each call.
     */
    private final List<Rect> dirtyRects = new ArrayList<>();

    /**
     * Start time in ms of the open fragment; -1 means none is open, as tested by
     * isFragmentTimestampUnset, and stop() writes -1 back.
     */
    private volatile long fragmentTimestamp = -1;
    /**
     * Holds the current fragment's path only while the encoder is disabled; updateVideoInfoItem
     * falls back to it when the encoder has no path.
     */
    private volatile String currentVideoPath;
    private volatile PersistentCompositeVideoInfo videoInfo;
    /**
     * When true, the next removeStaleFragments deletes the session's stored fragments regardless
     * of the mode checks; setRemoveExistingFragments may consume it at once.
     */
    private volatile boolean removeExistingFragments;

    /**
     * Zero-filled frame used as the content of blank paused frames; allocated by allocateBuffer
     * and dropped by stop().
     */
    private ByteBuffer byteBuffer;
    /**
     * Direct native-order buffer and its int array staging area, holding merged mask rectangles
     * for VideoUtilities.maskRegions; both are grown by ensureBuffers.
     */
    private IntBuffer intBuffer;
    private int rectBuffer[];
    private final FrameSkipper frameSkipper = new FrameSkipper();

    /**
     * Strides of the latest frame from the sink; startFragment, writeFragment and
     * createBitmapFromBuffer read them.
     */
    private FrameInfo frameInfo;
    private ViewFrameCapture projectionEngine;
    /**
     * Created anew by each captureSingleFrame call to take one still frame.
     */
    private ViewFrameCapture probeEngine;
    private volatile TextureCapture openGlEngine;
    private volatile WindowFrameCapturer pixelCopyEngine;
    private volatile SurfaceCapture glEngine;
    /**
     * True when the lower-cased Build.MODEL is in PROBLEM_DEVICE_MODELS; on such devices the frame
     * that opens the first fragment is not encoded.
     */
    private final boolean problemDevice;
    /**
     * Wall time at which start() fell back to the fragment scheduler, 0 otherwise;
     * setRemoveExistingFragments deletes fragments written before it.
     */
    private volatile long restartTimestamp;

    /**
     * Cropped bitmap cached by getLastFrame while its size still matches; start() recycles it.
     */
    private Bitmap lastFrame;
    /**
     * Buffer and strides of the last real frame, guarded by frameLock; set to null after a blank
     * frame and on start().
     */
    private FrameBufferInfo lastFrameBufferInfo;
    private boolean projectionGranted;
    /**
     * Set only on a rotation change in this class; frames within 700 ms after it are written as
     * blank paused frames.
     */
    private long lastFrameTimestamp;
    /**
     * Rotation of the previous frame, -1 before the first, so the first frame never counts as a
     * rotation; stop() does not reset it.
     */
    private int lastRotation = -1;

    /**
     * Matched against the lower-cased Build.MODEL.
     */
    private static final ArrayList<String> PROBLEM_DEVICE_MODELS = new ArrayList<>(Arrays.asList("moto g play"));

    /**
     * One HandlerThread serves fragment rollovers, held-frame writes and strategy rechecks;
     * recordingLock comes from LibraryContext, so other library code shares it.
     */
    private ScreenCapture() {
        final HandlerThread t = new HandlerThread("background thread");
        t.start();

        backgroundHandler = new Handler(t.getLooper());
        fragmentScheduler = new FragmentScheduler(this);
        recordingLock = LibraryContext.getInstance().getCaptureLock();
        problemDevice = Build.MODEL == null ? false : PROBLEM_DEVICE_MODELS.contains(Build.MODEL.toLowerCase());
        projectionHelper = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? null : new ProjectionHelper(frameListener);
    }

    /**
     * Double-checked lazy creation guarded by the class monitor.
     */
    public static ScreenCapture getInstance() {
        if (instance == null) {
            synchronized (ScreenCapture.class) {
                if (instance == null) {
                    instance = new ScreenCapture();
                }
            }
        }

        return instance;
    }

    /**
     * Guards paused.
     */
    private final Object stateLock = new Object();
    /**
     * Guards lastFrameBufferInfo and the reads of its buffer in getLastFrame.
     */
    private final Object frameLock = new Object();

    /**
     * Rollover timer posted by startFragment 10% past the fragment limit, so a fragment is closed
     * even when no frames arrive to trigger the sink's own check. Each startFragment cancels and
     * reposts it, so it fires only after a quiet period; with a 10 s limit it fires 11000 ms after
     * the last fragment start.
     */
    final private Runnable startNewFragmentRunnable = new Runnable() {
        @Override
        public void run() {
            recordingLock.lock();
            try {
                // While a held frame is pending, writing it opens a fragment if needed, so the
                // rollover is left to that write; capturing is checked in case stop() already ran.
                if (frameSkipper.isSkipPending() || !capturing) {
                    return;
                }

                final long timestamp = System.currentTimeMillis();
                // Closes the previous item and may return a start time adjusted by the encoder.
                final long startTimestamp = startFragment(timestamp);
                // Disk level is checked here because startFragment runs regardless of it.
                if (LibraryContext.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Normal) {
                    // Re-encodes the frame still in the encoder's input buffer at the new start,
                    // in microseconds, so the new fragment opens with content.
                    mediaEncoder.encodeFrame(mediaEncoder.getInputBuffer(), startTimestamp * 1000);
                    Logger.debug(LOG_TAG, "mStartNewFragmentRunnable executed with timestamp: " + startTimestamp);
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(LOG_TAG, "mStartNewFragmentRunnable failed", e);
            } finally {
                recordingLock.unlock();
            }
        }
    };

    // Use recordingLock before call
    boolean isActive() {
        return capturing;
    }

    public ProjectionHelper getProjectionHelper() {
        return projectionHelper;
    }

    /**
     * Stores the flag; when start() recorded a restart time, the session's fragments up to one
     * millisecond before that time are deleted at once and both the flag and the time are cleared,
     * otherwise the flag waits for removeStaleFragments.
     */
    public void setRemoveExistingFragments(boolean removeExistingFragments) {
        this.removeExistingFragments = removeExistingFragments;
        if (this.removeExistingFragments && restartTimestamp != 0) {
            final FragmentStore db = LibraryContext.getInstance().getFragmentStore();
            Logger.debug(LOG_TAG, "Start to remove existing fragments in current generation " + db.getGeneration() + "; mTimestampOfPotentialAppRestart: " + restartTimestamp);
            db.removeFragments(LibraryContext.getInstance().getRecordingSettings().getSessionId(), restartTimestamp - 1, true);

            restartTimestamp = 0;
            this.removeExistingFragments = false;
        }
    }

    /** Writes now the frame that the frame-rate limit holds back, before the next frame is taken. */
    void flushPendingFrames() {
        // Takes recordingLock so the held frame is written like any other frame.
        recordingLock.lock();
        try {
            frameSkipper.flush();
        } finally {
            recordingLock.unlock();
        }
    }

    /**
     * False when no GL engine has been created.
     */
    public boolean isUnityEngineActive() {
        return glEngine == null ? false : glEngine.shouldCapture();
    }

    public void refreshDisplayInfo() {
        LibraryContext.getInstance().getDeviceInfoProvider().refresh();
    }

    /**
     * Refreshes device info on each call, then forwards the frame only when the Unity engine
     * exists and the buffer is non-null; frames before start() or after stop() are dropped.
     */
    public void onUnityFrame(ByteBuffer buffer, int width, int height, int stride, long timestamp) {
        LibraryContext.getInstance().getDeviceInfoProvider().refresh();
        if (glEngine != null && buffer != null) {
            glEngine.submitFrame(buffer, width, height, stride, timestamp);
        }
    }

    /**
     * A missing texture engine or texture id 0 means the frame is ignored.
     */
    public void onTextureFrame(long textureId, int width, int height, long timestamp, boolean force) {
        if (openGlEngine != null && textureId != 0) {
            openGlEngine.submitFrame(textureId, width, height, timestamp, force);
        }
    }

    /**
     * Single entry point for frames from all engines. Under recordingLock it rolls over fragments,
     * then takes one path: drop, blank paused frame, re-use of the encoder's last input, or masked
     * and rate-limited encoding.
     */
    private final FrameSink frameListener = new FrameSink() {
        @Override
        public void writeFrame(final ByteBuffer bmp, final FrameInfo frameInfo, final FrameMeta frameMeta, long timestamp, boolean force, int rotation, DisplayMetrics displayMetrics) throws IOException {
            final LibraryContext context = LibraryContext.getInstance();
            final RecordingSettings settings = context.getRecordingSettings();

            recordingLock.lock();

            try {
                if (!ScreenCapture.this.isActive()) {
                    // we recevied a frame after video capturing was finished.
                    return;
                }

                // Latched once; later buffers with a different capacity do not change it.
                if (frameBufferSize == 0 && bmp != null) {
                    frameBufferSize = bmp.capacity();
                }

                // Stored before startFragment, which reads the strides from this field.
                ScreenCapture.this.frameInfo = frameInfo;

                final boolean unset = isFragmentTimestampUnset();
                final boolean newFragment;
                // Example with a 10 s limit and a fragment started at 1000 ms: a frame at 10999
                // stays in it, and a frame at 11000 opens a new one.
                if (!unset && timestamp - fragmentTimestamp < settings.getMaxFragmentDuration() * 1000L) {
                    newFragment = false;
                } else {
                    newFragment = true;

                    // shoud start new fragment
                    timestamp = startFragment(timestamp);
                }

                // The fragment bookkeeping above runs even when nothing will be encoded, so the
                // video info still records fragment times.
                if (isEncoderDisabled() || frameMeta.diskMemoryLevel != DiskMemoryLevel.Normal) {
                    return;
                }

                // On listed devices, the frame that opened the first fragment is dropped.
                if (unset && problemDevice) {
                    return;
                }

                // This local shadows the field; hasRotationChanged updates the field itself.
                final int lastRotation = context.getDeviceInfoProvider().getRotation(context.getApplication());
                final boolean rotationChanged = hasRotationChanged(lastRotation);
                if (rotationChanged) {
                    // Makes recentFrame true for the next 700 ms.
                    lastFrameTimestamp = timestamp;
                }

                // Example: a rotation at 5000 ms; a frame at 5600 is recent and written blank, and
                // one at 5700 is not.
                boolean recentFrame = timestamp - lastFrameTimestamp < 700;

                // Placeholder frames and frames just after a rotation reset any skip state and
                // write the zeroed buffer; the fragment is marked paused only in the rotation
                // case.
                if (frameMeta.placeholder || recentFrame) {
                    frameSkipper.reset();

                    if (rotationChanged) {
                        lastFrameTimestamp = timestamp;
                    }

                    writeFragment(timestamp, recentFrame, unset, rotation);
                    return;
                }

                // force bypasses the strategies; handleFrame returns true when some strategy
                // masks, and it may also store the frame as the skipper's held frame.
                if (force || frameSkipper.handleFrame(frameInfo, bmp, rotationChanged, timestamp, rotation, unset, CaptureType.Video, displayMetrics)) {
                    // Within an open fragment nothing new is encoded while masked; at a rollover
                    // with earlier encoded frames, the encoder's current input is re-encoded at
                    // the new start so the new segment is not empty.
                    if (!unset && (!newFragment || (mediaEncoder.hasEncodedFrames()))) {
                        if (newFragment) {
                            mediaEncoder.encodeFrame(mediaEncoder.getInputBuffer(), timestamp * 1000);
                            sendBitmap(mediaEncoder.getInputBuffer(), rotation);
                        }
                        return;
                    }

                    // The first frame of a session, or a new fragment with nothing encoded yet,
                    // gets a blank paused frame.
                    writeFragment(timestamp, true, unset, rotation);
                    return;
                }

                // Applies mask rectangles to bmp; the third and fourth arguments are the row
                // stride and the pixel stride.
                FrameRegionResult result = encodeChangedRegions(bmp, frameInfo.getRowStride(), frameInfo.getPixelStride(), timestamp, rotation, CaptureType.Video, displayMetrics);

                // A frame that must be hidden entirely becomes a blank paused frame.
                if (result == FrameRegionResult.WholeScreen) {
                    frameSkipper.reset();
                    writeFragment(timestamp, true, unset, rotation);
                    return;
                }

                // Frames arriving faster than the frame rate are held by the skipper and written
                // later; the others are encoded now and become the last frame.
                if (!frameSkipper.shouldSkipFrame(timestamp, bmp, newFragment, rotation)) {
                    frameSkipper.reset();
                    writeFrameFragment(timestamp, bmp, frameInfo, rotation);
                }
            } finally {
                recordingLock.unlock();
            }
        }
    };

    /**
     * Rebuilds a bitmap from the stored frame buffer, cropping row-stride slack and device
     * padding, and caches it; returns null when no frame is stored or on any failure.
     */
    public Bitmap getLastFrame() {
        final LibraryContext context = LibraryContext.getInstance();
        // Screen size and padding depend on whether the stored frame came from a single-frame
        // capture.
        final CaptureType captureType = context.getResourceStateStore().isSingleFrame() ? CaptureType.SingleFrame : CaptureType.Video;
        final DeviceInfoProvider deviceInfoProvider = context.getDeviceInfoProvider();
        final ScreenSize screenSize = deviceInfoProvider.getScreenSize(context.getApplication(), captureType);

        try {
            int orientation = context.getResourceStateStore().getOrientation();
            int padding = deviceInfoProvider.getPadding(context.getApplication(), captureType);

            int width, height, byteWidth;

            synchronized (frameLock) {
                if (lastFrameBufferInfo == null) {
                    return null;
                }

                // byteWidth is the unused bytes at the end of each row, and width is the same
                // slack in pixels. Example: screen width 720, pixel stride 4 and row stride 2944
                // give 64 bytes, 16 pixels and a framebuffer 736 wide.
                byteWidth = lastFrameBufferInfo.rowStride - lastFrameBufferInfo.pixelStride * screenSize.getWidth();
                width = byteWidth / lastFrameBufferInfo.pixelStride;
                int framebufferWidth = screenSize.getWidth() + width;
                int framebufferHeight = screenSize.getHeight();

                // Computed the same way as the crop below, so the cache check compares matching
                // sizes.
                ScreenSize size = computeFrameSize(screenSize, framebufferWidth, framebufferHeight, padding, orientation, width, byteWidth);

                // Only the size is compared, so the cached bitmap is returned even when the stored
                // buffer has changed since.
                if (lastFrame != null && lastFrame.getWidth() == size.getWidth() && lastFrame.getHeight() == size.getHeight()) {
                    return lastFrame;
                }
            }

            final Bitmap framebuffer;

            synchronized (frameLock) {
                // copyPixelsFromBuffer reads from the buffer's current position, so the buffer is
                // rewound first.
                lastFrameBufferInfo.buffer.rewind();
                // Pixel stride 4 maps to ARGB_8888 and anything else to RGB_565; the bitmap
                // includes the row slack.
                framebuffer = Bitmap.createBitmap(width + screenSize.getWidth(), screenSize.getHeight(), lastFrameBufferInfo.pixelStride == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                framebuffer.copyPixelsFromBuffer(lastFrameBufferInfo.buffer);
            }

            if (padding > 0) {
                // Under 180-degree orientation the padding is trimmed from rows at top and bottom;
                // otherwise it is trimmed from columns.
                if (orientation == Surface.ROTATION_180) {
                    lastFrame = Bitmap.createBitmap(framebuffer, 0, padding, screenSize.getWidth(), framebuffer.getHeight() - padding * 2);
                } else {
                    // Trims padding from both sides plus the row slack on the right. Example: 736
                    // wide, padding 20 and slack 16 leave 680.
                    lastFrame = Bitmap.createBitmap(framebuffer, padding, 0, framebuffer.getWidth() - padding * 2 - width, framebuffer.getHeight());
                }

                framebuffer.recycle();
                return lastFrame;
            }

            // With no padding but some row slack, only the leftmost screen-width pixels are kept.
            if (byteWidth > 0) {
                // remove horizontal padding
                lastFrame = Bitmap.createBitmap(framebuffer, 0, 0, screenSize.getWidth(), screenSize.getHeight());
                framebuffer.recycle();
                return lastFrame;
            }

            lastFrame = framebuffer;
            return framebuffer;
        } catch (final Exception e) {
            int rowStride = (lastFrameBufferInfo == null) ? -1 : lastFrameBufferInfo.rowStride;
            Logger.error(LOG_TAG, StringUtils.formatWithDefaultLocale("getLastFrame() failed for frame side {0}; mLastFrameBufferInfo.RowStride {1}", screenSize.getWidth(), rowStride), e);
            return null;
        }
    }

    /**
     * Read under stateLock, paired with setPaused.
     */
    public boolean isPaused() {
        synchronized (stateLock) {
            return paused;
        }
    }

    /**
     * Must match the crop done in getLastFrame so the cached bitmap check compares like with
     * like.
     */
    private ScreenSize computeFrameSize(ScreenSize originalSize, int framebufferWidth, int framebufferHeight, int padding, int orientation, int width, int byteWidth) {
        // Mirrors the three crop cases of getLastFrame: padding, row slack only, or neither.
        // Example with padding 20 and no 180-degree rotation: framebuffer 736 with slack 16 gives
        // width 680.
        if (padding > 0) {
            if (orientation == Surface.ROTATION_180) {
                return new ScreenSize(originalSize.getWidth(), framebufferHeight - padding * 2);
            }

            return new ScreenSize(framebufferWidth - padding * 2 - width, framebufferHeight);
        }

        if (byteWidth > 0) {
            return new ScreenSize(originalSize.getWidth(), originalSize.getHeight());
        }

        return new ScreenSize(framebufferWidth, framebufferHeight);
    }

    /**
     * Also passes timestamp, which may be null, on to LibraryContext.
     */
    private void setPaused(boolean paused, Long timestamp) {
        synchronized (stateLock) {
            this.paused = paused;
        }

        LibraryContext.getInstance().setPausedTimestamp(timestamp);
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    long getFragmentTimestamp() {
        return fragmentTimestamp;
    }

    void setFragmentTimestamp(long fragmentTimestamp) {
        this.fragmentTimestamp = fragmentTimestamp;
    }

    PersistentCompositeVideoInfo getVideoInfo() {
        return videoInfo;
    }


    /**
     * Used to start video capturing.
     * on some platforms we need to ask permission before capturing video.
     * This method checks platform needs such actions and starts the request activity.
     */
    public void start(Activity activity, final PersistentCompositeVideoInfo videoInfo, InternalVideoMode videoMode) {
        // Starts a session for videoInfo. Mode V2 needs screen-projection consent, so it starts
        // the foreground service on Android Q and later when the permission is held, or the
        // permission activity otherwise, and capturing is switched on through
        // handleActivityResult. Other modes start their engine at once under recordingLock.
        Logger.info(LOG_TAG, "ScreenCapture.start() method called", true);
        restartTimestamp = 0;
        this.videoInfo = videoInfo;
        // Clears the stored frame so getLastFrame cannot return one from an earlier session.
        resetLastFrame();

        synchronized (frameLock) {
            if (lastFrame != null) {
                lastFrame.recycle();
                lastFrame = null;
            }
        }

        final boolean shouldPresentService = (videoMode == InternalVideoMode.V2);

        if (shouldPresentService) {
            if (canUseForegroundService()) {
                activity.startForegroundService(MediaProjectionService.getStartIntent(activity));
            } else {
                final Intent permissionIntent = RequestPermissionsActivity.getIntent(activity, true);
                activity.startActivity(permissionIntent);
                activity.overridePendingTransition(0, 0);
            }

            // If consent is already held, handleActivityResult runs now with a cancelled result
            // and no intent.
            if (projectionHelper != null && projectionHelper.hasProjectionGranted()) {
                handleActivityResult(Activity.RESULT_CANCELED, null, false);
            }
        } else {
            recordingLock.lock();
            try {
                // Deletes stored fragments whose video flag or orientation no longer match this
                // session.
                removeStaleFragments(videoMode.hasVideo());

                if (videoMode == InternalVideoMode.V1) {
                    startDefaultEngine();
                } else if (videoMode == InternalVideoMode.UnityOpenGl) {
                    startUnityEngine();
                } else if (videoMode == InternalVideoMode.V3) {
                    startPixelCopyEngine();
                } else if (videoMode == InternalVideoMode.V4) {
                    startFrameEngine();
                } else {
                    // Modes without an engine use the fragment scheduler; the start time is kept
                    // so setRemoveExistingFragments can delete older fragments.
                    restartTimestamp = System.currentTimeMillis();
                    fragmentScheduler.start();
                }
            } finally {
                recordingLock.unlock();
            }

            // Reports false because this path starts no projection.
            if (stateListener != null) {
                stateListener.onStateChanged(false);
            }
        }
    }

    /**
     * The foreground-service route needs Android Q or later and the FOREGROUND_SERVICE permission.
     */
    private boolean canUseForegroundService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && RequestPermissionsActivity.isPermissionGranted(Manifest.permission.FOREGROUND_SERVICE);
    }

    /**
     * Only creates the engine; frames reach it through onUnityFrame.
     */
    private void startUnityEngine() {
        if (glEngine == null) {
            glEngine = new SurfaceCapture(frameListener, backgroundHandler, this);
        }

        capturing = true;
    }

    private void startPixelCopyEngine() {
        // Below the minimum SDK the engine is not started and capturing stays as it was.
        if (Build.VERSION.SDK_INT >= LibraryContext.PIXEL_COPY_MIN_SDK) {
            if (pixelCopyEngine == null) {
                pixelCopyEngine = new WindowFrameCapturer(frameListener, backgroundHandler, this);
            }

            capturing = true;
            pixelCopyEngine.start();
        } else {
            Logger.warn(LOG_TAG, "startPixelCopyEngine() method called on the device with Android API " + Build.VERSION.SDK_INT);
        }

    }

    /**
     * Reuses the texture engine until stop() clears it, then asks it to process.
     */
    private void startFrameEngine() {
        if (openGlEngine == null) {
            openGlEngine = new TextureCapture(frameListener, backgroundHandler, this);
        }

        capturing = true;
        openGlEngine.scheduleProcessing();
    }

    private void startDefaultEngine() {
        if (projectionEngine == null) {
            projectionEngine = new ViewFrameCapture(frameListener, backgroundHandler, this);
        }

        capturing = true;
        projectionEngine.start();
    }

    // Use recordingLock before call
    private void captureSingleFrame() {
        // Takes one still frame for sessions without encoded video. The frame is kept as the last
        // frame only when no strategy masks it and it is not fully masked; handleFrame skips
        // ProjectionStrategy in this mode and returns before touching the held frame. The caller
        // must hold recordingLock.
        probeEngine = new ViewFrameCapture(frameListener, backgroundHandler, this);

        if (!probeEngine.captureSingleFrame()) {
            return;
        }

        // A low disk level drops the frame.
        if (probeEngine.getFrameMeta().diskMemoryLevel != DiskMemoryLevel.Normal) {
            return;
        }

        final long timestamp = System.currentTimeMillis();
        final LibraryContext context = LibraryContext.getInstance();
        final int rotation = context.getDeviceInfoProvider().getDisplayRotation(context.getApplication());
        final FrameInfo frameInfo = probeEngine.getFrameInfo();
        final ByteBuffer bmp = probeEngine.getFrameBuffer();

        final DisplayMetrics displayMetrics = context.getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getApplication());

        // In single-frame mode handleFrame only reports whether any strategy masks.
        if (frameSkipper.handleFrame(frameInfo, bmp, false, timestamp, rotation, false, CaptureType.SingleFrame, displayMetrics)) {
            return;
        }

        FrameRegionResult result = encodeChangedRegions(bmp, frameInfo.getRowStride(), frameInfo.getPixelStride(), timestamp, rotation, CaptureType.SingleFrame, displayMetrics);

        if (result == FrameRegionResult.WholeScreen) {
            return;
        }

        final int frameRotation = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayRotation(LibraryContext.getInstance().getApplication());
        // Stores the probe's buffer; getLastFrame crops it using the single-frame screen size.
        setLastFrameBuffer(new FrameBufferInfo(probeEngine.getFrameBuffer(), frameInfo.getRowStride(), frameInfo.getPixelStride()));

        final ResourceStateStore rs = LibraryContext.getInstance().getResourceStateStore();
        rs.setHasLastFrame(true);
        rs.setLastFrameRotation(frameRotation);
        rs.setSingleFrame(true);
    }

    /**
     * Used to stop video capturing.
     * <p>
     * The method finalizes current media file.
     */
    public void stop(boolean pause) {
        // Ends the session: for V2 it pauses or stops the projection, then it releases engines,
        // finalizes the encoder and records the last fragment's duration, may take a still frame,
        // and clears capture state so late frames are dropped.
        restartTimestamp = 0;
        Logger.info(LOG_TAG, "ScreenCapture.stop() method called", true);
        recordingLock.lock();

        try {
            if (capturing && LibraryContext.getInstance().getRecordingSettings().getVideoMode() == InternalVideoMode.V2) {
                if (canUseForegroundService()) {
                    final Application application = LibraryContext.getInstance().getApplication();
                    // With the foreground service, the pause and stop intents are chosen from
                    // pause and from whether a stop was requested.
                    if (!pause && !LibraryContext.getInstance().isStopRequested()) {
                        application.startForegroundService(MediaProjectionService.getPauseIntent(application));
                    } else {
                        application.stopService(MediaProjectionService.getStopIntent(application));
                    }
                } else {
                    // Without the service the helper is paused or stopped directly;
                    // projectionHelper exists only on Lollipop and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (pause) {
                            projectionHelper.pause();
                        } else {
                            projectionHelper.stopProjection();
                        }
                    }
                }
            }

            if (projectionEngine != null) {
                projectionEngine.release();
            }

            if (pixelCopyEngine != null) {
                pixelCopyEngine.stop();
            }

            if (mediaEncoder != null) {
                // Encoder times are microseconds since recording start; timestampMicro holds
                // currentTimeMillis. Example: start 10000 ms and now 25000 ms give
                // finish(15000000).
                final long recordingTimeInMs = LibraryContext.getInstance().getRecordingSettings().getStartTime(TimeUnit.MILLISECONDS);
                final long timestampMicro = System.currentTimeMillis();
                final long timeSinceStart = timestampMicro - recordingTimeInMs;
                // With the encoder disabled, the write position is wall time, so writePosInMs
                // equals the current time.
                final long writePos = isEncoderDisabled() ? timestampMicro * 1000 : mediaEncoder.finish(timeSinceStart * 1000);
                long writePosInMs = writePos / 1000;

                // The duration goes to the current fragment's info item.
                updateVideoInfoItem(writePosInMs - fragmentTimestamp); // set duration
                // A synthetic End event closes any open skip range before the recording-stopped
                // event.
                LibraryContext.getInstance().getEventRecorder().addSkipFrame(new SkipFrameEvent(timestampMicro, SkipFrameEvent.Type.End).withIsSynthetic(true));
                LibraryContext.getInstance().getEventRecorder().onRecordingStopped(timestampMicro);

                mediaEncoder = null;

                // A disabled encoder means no video, so a still frame is kept instead.
                if (isEncoderDisabled()) {
                    captureSingleFrame();
                }
            } else if (LibraryContext.getInstance().isSingleFrameCaptureEnabled() && LibraryContext.getInstance().getNoVideoReason() != NoVideoReason.LaunchedFromService) {
                captureSingleFrame();
            }

            currentVideoPath = null;
            byteBuffer = null;

            fragmentScheduler.stop();
            frameSkipper.reset();

            // Cancels the rollover so no fragment starts after stop.
            backgroundHandler.removeCallbacks(startNewFragmentRunnable);

            capturing = false;
            projectionGranted = false;

            synchronized (stateLock) {
                paused = false;
            }

            // -1 makes the next frame open a fresh first fragment.
            fragmentTimestamp = -1L;
            // The GL and texture engines are recreated by the next start; the view and pixel-copy
            // engines are kept.
            glEngine = null;
            openGlEngine = null;
        } finally {
            recordingLock.unlock();
        }
    }

    /**
     * Returned so the caller can register them; on activity resume or stop they post a strategy
     * recheck.
     */
    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return frameSkipper.activityCallbacks;
    }

    /**
     * Used to handle activity result of permission request.
     *
     * @param resultCode   - result code of permission request.
     * @param data         - data of activity result.
     * @param pauseStarted - true to skip starting the capture.
     */
    public void handleActivityResult(int resultCode, Intent data, boolean pauseStarted) {
        // Without videoInfo, start() has not run, so the result is ignored.
        if (videoInfo == null) {
            Logger.info(LOG_TAG, "handleActivityResult: (mVideoInfo == null)", true);
            return;
        }

        boolean projectionStarted = false;

        // pauseStarted skips the projection and the engines and only notifies the listener with
        // false.
        if (!pauseStarted) {
            projectionStarted = projectionHelper.startProjection(resultCode, data);

            // A refused projection is recorded as UserDisabled only when no other reason has been
            // set yet.
            if (!projectionStarted && LibraryContext.getInstance().getNoVideoReason().isInitial()) {
                LibraryContext.getInstance().setNoVideoReason(NoVideoReason.UserDisabled);
            }

            InternalVideoMode videoMode = LibraryContext.getInstance().getRecordingSettings().getVideoMode();
            // Runs before the lock is taken, unlike in start().
            removeStaleFragments(videoMode.hasVideo());

            recordingLock.lock();

            try {
                // With projection granted, isEncoderDisabled depends on the no-video reason's
                // recording type, and frames come from the virtual display on the background
                // handler.
                if (projectionStarted) {
                    capturing = true;
                    projectionGranted = true;

                    projectionHelper.resume();
                    projectionHelper.startVirtualDisplay(backgroundHandler);
                } else {
                    // A refused projection falls back to the engine for the configured mode,
                    // without setting restartTimestamp.
                    if (videoMode == InternalVideoMode.V1) {
                        startDefaultEngine();
                    } else if (videoMode == InternalVideoMode.UnityOpenGl) {
                        startUnityEngine();
                    } else if (videoMode == InternalVideoMode.V3) {
                        startPixelCopyEngine();
                    } else if (videoMode == InternalVideoMode.V4) {
                        startFrameEngine();
                    } else {
                        fragmentScheduler.start();
                    }
                }
            } finally {
                recordingLock.unlock();
            }
        }

        // True only when a projection was started.
        if (stateListener != null) {
            stateListener.onStateChanged(projectionStarted);
        }
    }

    /**
     * Compares the new session with the first stored fragment's info; a different video flag, a
     * different orientation (null and Mixed count as equal) or the removeExistingFragments flag
     * deletes every fragment of the session up to one millisecond ago. The flag is cleared in
     * every case, including an empty set.
     */
    private void removeStaleFragments(boolean hasVideo) {
        final ScreenOrientation orientation = LibraryContext.getInstance().getRecordingSettings().getOrientation();
        Set<Map.Entry<String, VideoInfoItem>> items = videoInfo.getEntries();

        if (items.size() > 0) {
            // The first entry follows the set's iteration order.
            Map.Entry<String, VideoInfoItem> first = items.toArray(new Map.Entry[items.size()])[0];

            if (first.getValue().HasVideo != hasVideo || !isSameVideoMode(first.getValue().Orientation, orientation) || removeExistingFragments) {
                final FragmentStore db = LibraryContext.getInstance().getFragmentStore();
                Logger.debug(LOG_TAG, "Start to remove existing fragments in current generation " + db.getGeneration() + "; mRemoveExistingFragments: " + removeExistingFragments + "; HasVideo differs: " + (first.getValue().HasVideo != hasVideo));
                db.removeFragments(LibraryContext.getInstance().getRecordingSettings().getSessionId(), System.currentTimeMillis() - 1, true);
            }
        }

        removeExistingFragments = false;
    }

    /**
     * null matches Mixed in either direction; any other pair must be equal.
     */
    private static boolean isSameVideoMode(ScreenOrientation previousOrientation, ScreenOrientation currentOrientation) {
        if ((previousOrientation == null && currentOrientation == ScreenOrientation.Mixed)
                || (previousOrientation == ScreenOrientation.Mixed && currentOrientation == null)) {
            return true;
        }

        return previousOrientation == currentOrientation;
    }

    /**
     * Sets the duration on the current fragment's info item and writes it back with put, so
     * videoInfo stores the change. The path comes from the encoder, or from currentVideoPath when
     * the encoder has none; returns null when there is no path or no item.
     */
    @SuppressWarnings("UnusedReturnValue")
    private VideoInfoItem updateVideoInfoItem(long durationMillis) {
        String videoPath = mediaEncoder == null ? null : mediaEncoder.getOutputPath();
        videoPath = (videoPath == null) ? currentVideoPath : videoPath;

        if (videoPath != null) {
            VideoInfoItem videoInfoItem = videoInfo.get(videoPath);

            if (videoInfoItem != null) {
                videoInfoItem.DurationMs = durationMillis;
                videoInfo.put(videoPath, videoInfoItem);
                return videoInfoItem;
            } else {
                Logger.warn(LOG_TAG, "Didn't find VideoInfoItem for path [" + videoPath + "] in updateVideoInfoItem() method. durationMs = " + durationMillis);
            }
        }

        return null;
    }

    // Use recordingLock before call
    private long startFragment(long timestamp) throws IOException {
        // Closes the current fragment by writing its duration, opens a new one and returns its
        // start time, which the encoder may adjust. The first call creates and prepares the
        // encoder from frameInfo and frameBufferSize, so frameInfo must be set before it. The
        // caller holds recordingLock.
        final RecordingSettings settings = LibraryContext.getInstance().getRecordingSettings();
        final EventRecorder eventRecorder = LibraryContext.getInstance().getEventRecorder();
        final boolean isFirstFragment = mediaEncoder == null;

        if (!isFirstFragment) {
            updateVideoInfoItem(timestamp - fragmentTimestamp);
            // Any call after the first marks the session as past its first fragment.
            LibraryContext.getInstance().setFirstFragment(false);
        }

        if (mediaEncoder == null) {
            mediaEncoder = new MediaCodecEncoder();

            if (!isEncoderDisabled()) {
                // A failed prepare records UnsupportedDevice, which disables the encoder while
                // projection is not granted.
                if (!mediaEncoder.prepare(settings, frameInfo.getRowStride(), frameBufferSize, frameInfo.getPixelStride())) {
                    LibraryContext.getInstance().setNoVideoReason(NoVideoReason.UnsupportedDevice);
                }
            }
        } else if (!isEncoderDisabled()) {
            // Segment times are microseconds since recording start, and the return value divided
            // by 1000 becomes the fragment start. Example: start 5000 and timestamp 15000 pass
            // 10000000.
            timestamp = mediaEncoder.startNewSegment((timestamp - settings.getStartTime(TimeUnit.MILLISECONDS)) * 1000) / 1000;
        }

        final FragmentStore fragmentStore = LibraryContext.getInstance().getFragmentStore();
        final String videoPath = fragmentStore.createFragmentPath(timestamp, settings.getSessionId(), true);
        // Each fragment gets an item flagged as having video, with the current orientation and
        // disk level; its duration is set when the next fragment or stop() closes it.
        final VideoInfoItem videoInfoItem = new VideoInfoItem(timestamp, true, settings.getOrientation(), LibraryContext.getInstance().getDiskMemoryLevel());

        videoInfo.put(videoPath, videoInfoItem);

        // The pixel stride is written only when it changed.
        if (videoInfo.getPixelStride() != frameInfo.getPixelStride()) {
            videoInfo.setPixelStride(frameInfo.getPixelStride());
        }

        updateOutputPath(videoPath);
        eventRecorder.onFragmentStarted(videoPath, timestamp, isFirstFragment);

        // Set after the item exists, so the sink's elapsed-time check measures from this start.
        fragmentTimestamp = timestamp;

        backgroundHandler.removeCallbacks(startNewFragmentRunnable);
        // 10% over the limit. Example: a 10 s limit gives round(11000.0) = 11000 ms.
        long timerPeriod = Math.round(settings.getMaxFragmentDuration() * 1000L * 1.1);
        backgroundHandler.postDelayed(startNewFragmentRunnable, timerPeriod);

        return timestamp;
    }

    /**
     * With the encoder disabled, the path is only remembered and its folders created, and a folder
     * failure is logged, not thrown. Otherwise the path goes to the encoder and currentVideoPath
     * is cleared, so updateVideoInfoItem uses the encoder's path.
     */
    private void updateOutputPath(String videoPath) throws IOException {
        if (isEncoderDisabled()) {
            currentVideoPath = videoPath;

            if (!FileUtils2.createFolders(new File(videoPath), true)) {
                Logger.error(LOG_TAG, "Failed to create folders for Media muxer: [" + videoPath + "]", null);
            }

            return;
        }

        currentVideoPath = null;
        mediaEncoder.setOutputPath(videoPath);
    }

    /**
     * With projection granted the encoder is off unless the no-video reason's recording type is
     * V2; without projection, only UnsupportedDevice turns it off.
     */
    private boolean isEncoderDisabled() {
        return projectionGranted
                ? LibraryContext.getInstance().getNoVideoReason().getVideoRecordingType() != InternalVideoMode.V2
                : LibraryContext.getInstance().getNoVideoReason() == NoVideoReason.UnsupportedDevice;
    }

    /**
     * Allocated once per session and cleared by stop(), sized as row stride times the recorded
     * screen height; for example 2944 by 1280 gives 3768320 bytes. Writing the zeroed array leaves
     * the position at the end, which is why writeFragment rewinds it before encoding.
     */
    private ByteBuffer allocateBuffer(int frameSize) {
        if (byteBuffer == null) {
            int len = frameSize * LibraryContext.getInstance().getRecordingSettings().getScreenSize().getHeight();
            byteBuffer = ByteBuffer.allocateDirect(len);
            byteBuffer.put(new byte[len]);
        }

        return byteBuffer;
    }

    /**
     * size is the count of ints needed, four per rectangle. Both buffers are sized at twice that
     * and reallocated only when the int capacity falls below size. Example: 3 rectangles give size
     * 12, a 96-byte buffer of 24 ints and a 24-entry array.
     */
    private void ensureBuffers(int size) {
        int requiredBytes = 32 * size / 8;

        if (intBuffer == null || intBuffer.capacity() < size) {
            intBuffer = ByteBuffer
                    .allocateDirect(requiredBytes * 2)
                    .order(ByteOrder.nativeOrder())
                    .asIntBuffer();

            // The array can be longer than the current rectangles need; entries past rectsCount
            // times four keep older values, and rectsCount is passed along with the buffer.
            rectBuffer = new int[size * 2];
        }
    }

    /**
     * Records rotation for the next call; a call while the stored value is -1 never reports a
     * change.
     */
    private boolean hasRotationChanged(int rotation) {
        boolean changed = (lastRotation != -1 && lastRotation != rotation);
        lastRotation = rotation;

        return changed;
    }

    /**
     * Asks the mask tracker for regions seen in the 150 ms up to timestamp, converts them to frame
     * pixel rectangles, merges them and masks them in buffer through VideoUtilities.maskRegions.
     * Returns the tracker's mode, or WholeScreen when masking returns null. Every caller passes
     * the row stride and pixel stride as the third and fourth arguments.
     */
    private FrameRegionResult encodeChangedRegions(ByteBuffer buffer, int frameWidth, int frameHeight, long timestamp, int rotation, CaptureType captureType, DisplayMetrics metrics) {
        FrameSkipResult skipFrameResult = LibraryContext.getInstance().getViewMaskTracker().computeMaskRegions(timestamp - 150, timestamp, rotation, !projectionGranted, metrics);

        // Whole-screen masks and empty region lists return without touching the buffer.
        if (skipFrameResult.mode == FrameRegionResult.WholeScreen || CollectionUtils.isEmpty(skipFrameResult.rects)) {
            return skipFrameResult.mode;
        }

        int rectsCount = 0;
        dirtyRects.clear();

        for (ScrollFrame frame : skipFrameResult.rects) {
            Rect rect = new Rect();
            // Frames outside the display come back empty and are skipped.
            computeRect(frame, rect, rotation, captureType, metrics);

            if (RectUtils.isEmpty(rect)) {
                continue;
            }

            dirtyRects.add(rect);
        }

        if (dirtyRects.size() > 0) {
            // The merged count sizes the buffers and is passed to the masking call.
            final List<Rect> mergedRects = RectUtils.merge(dirtyRects);
            rectsCount = mergedRects.size();
            ensureBuffers(rectsCount * 4);

            int i = 0;

            // Packed as left, right, top, bottom, which differs from Rect's own field order.
            for (Rect r : mergedRects) {
                rectBuffer[i++] = r.left;
                rectBuffer[i++] = r.right;
                rectBuffer[i++] = r.top;
                rectBuffer[i++] = r.bottom;
            }

            intBuffer.rewind();
            intBuffer.put(rectBuffer);

            ByteBuffer result = VideoUtilities.maskRegions(buffer, buffer.capacity(), intBuffer, rectsCount, frameWidth, frameHeight);

            // A null result is treated as WholeScreen, so the caller writes a blank frame.
            if (result == null) {
                return FrameRegionResult.WholeScreen;
            }
        }

        return skipFrameResult.mode;
    }

    /**
     * Maps a tracked view frame from display pixels to frame pixels. A frame starting right of or
     * below the display yields an empty rect. Bottom and right are clamped to the display and to
     * the optional edges; top is raised by topOffset but kept at or below pointY minus that
     * offset; left moves to pointX unless snapped. Values are divided by the capture scale and
     * rounded, then padding is added to y under 180-degree rotation, else to x. Example: scale
     * 1.5, left 300, right 900 and padding 20 give 220 and 620.
     */
    private void computeRect(ScrollFrame frame, Rect rect, int rotation, CaptureType captureType, DisplayMetrics metrics) {
        final LibraryContext context = LibraryContext.getInstance();
        final Application application = context.getApplication();
        final DeviceInfoProvider deviceInfoProvider = context.getDeviceInfoProvider();

        if (frame.value.left > metrics.widthPixels || frame.value.top > metrics.heightPixels) {
            rect.set(0, 0, 0, 0);
            return;
        }

        float scale = deviceInfoProvider.getScale(application, captureType);
        int bottom = Math.min(metrics.heightPixels, frame.value.bottom);

        if (frame.bottomEdge != null) {
            bottom = Math.min(bottom, frame.bottomEdge);
        }

        int right = Math.min(metrics.widthPixels, frame.value.right);

        if (frame.rightEdge != null) {
            right = Math.min(right, frame.rightEdge);
        }

        int heightOffset = frame.topOffset == null ? 0 : frame.topOffset;
        int top = frame.value.top - heightOffset;

        if (frame.pointY != null) {
            top = Math.max(frame.pointY - heightOffset, top);
        }

        int left = frame.value.left;

        if (frame.pointX != null && !frame.leftSnapped) {
            left = Math.max(frame.pointX, frame.value.left);
        }

        if (rotation == Surface.ROTATION_180) {
            final int padding = deviceInfoProvider.getPadding(application, captureType);
            rect.left = Math.round(left / scale);
            rect.right = Math.round(right / scale);

            rect.top = Math.round(top / scale) + padding;
            rect.bottom = Math.round(bottom / scale) + padding;
        } else {
            final int padding = deviceInfoProvider.getPadding(application, captureType);
            rect.left = Math.round(left / scale) + padding;
            rect.right = Math.round(right / scale) + padding;

            rect.top = Math.round(top / scale);
            rect.bottom = Math.round(bottom / scale);
        }
    }

    // use recordingLock before call
    private void saveFrame(final FrameInfo frameInfo, int rotation) {
        // Stores the encoder's input buffer with this frame's strides as the last frame and marks
        // the resource store as holding a video frame at this rotation.
        setLastFrameBuffer(new FrameBufferInfo(mediaEncoder.getInputBuffer(), frameInfo));

        final ResourceStateStore rs = LibraryContext.getInstance().getResourceStateStore();
        rs.setHasLastFrame(true);
        rs.setLastFrameRotation(rotation);
        rs.setSingleFrame(false);
    }

    /**
     * Clears the flag first, then the buffer, so getLastFrame returns null afterwards.
     */
    private void resetLastFrame() {
        LibraryContext.getInstance().getResourceStateStore().setHasLastFrame(false);
        setLastFrameBuffer((FrameBufferInfo) null);
    }

    /**
     * Written under frameLock, the same monitor getLastFrame reads under.
     */
    private void setLastFrameBuffer(final FrameBufferInfo frameBufferInfo) {
        synchronized (frameLock) {
            lastFrameBufferInfo = frameBufferInfo;
        }
    }

    // Use recordingLock before call
    private void writeFragment(long timestamp, boolean pause, boolean fragmentUnset, int rotation) {
        // Encodes the zeroed buffer at timestamp in microseconds, marks the recording paused when
        // pause is true and passes the pause time on only for the first frame of a session. The
        // last frame is cleared because the blank frame has nothing to show, and the callback gets
        // a blank bitmap. The caller holds recordingLock.
        setPaused(pause, fragmentUnset ? timestamp : null);

        // The row stride sizes the blank buffer, so frameInfo must already be set.
        final ByteBuffer bmp = allocateBuffer(frameInfo.getRowStride());
        bmp.rewind();

        // write frame from current buffer
        mediaEncoder.encodeFrame(bmp, timestamp * 1000);

        resetLastFrame();
        sendBitmap(bmp, rotation);
    }

    // Use recordingLock before call
    private void writeFrameFragment(long timestamp, ByteBuffer bmp, FrameInfo frameInfo, int rotation) {
        // Encodes a real frame, clears the paused state, keeps the frame for getLastFrame and
        // passes a bitmap to the callback; the caller holds recordingLock.
        setPaused(false, null);
        mediaEncoder.encodeFrame(bmp, timestamp * 1000);
        saveFrame(frameInfo, rotation);
        sendBitmap(bmp, rotation);
    }

    /**
     * No bitmap is built when no callback is set.
     */
    private void sendBitmap(final ByteBuffer buffer, int rotation) {
        if (frameCallback != null && buffer != null) {
            frameCallback.onFrameReady(createBitmapFromBuffer(buffer, rotation));
        }
    }

    /**
     * Builds a bitmap from a raw frame using the frameInfo strides and the recorded screen size,
     * crops it by rotation and returns an RGB_565 copy; any failure, out of memory included,
     * yields null. The intermediate bitmap is recycled in the finally block.
     */
    private Bitmap createBitmapFromBuffer(final ByteBuffer buffer, int rotation) {
        if (buffer == null) {
            return null;
        }

        Bitmap bitmap = null;

        try {
            final RecordingSettings settings = LibraryContext.getInstance().getRecordingSettings();
            ScreenSize screenSize = settings.getScreenSize();

            final int width = screenSize.getWidth();
            final int height = screenSize.getHeight();

            final int pixelSize = frameInfo.getPixelStride();
            // Holds the slack bytes per row, not the full stride. Example: width 720, pixel size 4
            // and stride 2944 give 64, so the bitmap is 736 wide.
            int rowStride = frameInfo.getRowStride() - width * pixelSize;

            final VideoAttrs videoAttrs = settings.getVideoAttrs();
            final int horizontalPadding = videoAttrs.hpadding;
            final int verticalPadding = videoAttrs.vpadding;

            Bitmap.Config config = pixelSize == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

            buffer.rewind();
            bitmap = Bitmap.createBitmap(rowStride / pixelSize + width, height, config);
            bitmap.copyPixelsFromBuffer(buffer);
            Bitmap croppedBitmap;

            // Rotation 1 trims horizontal padding from x and vertical padding from y, and rotation
            // 2 swaps them; other values keep the top-left width by height, dropping only the row
            // slack.
            if (rotation == 1) {
                croppedBitmap = Bitmap.createBitmap(bitmap, horizontalPadding, verticalPadding, width - horizontalPadding * 2, height - verticalPadding * 2);
            } else if (rotation == 2) {
                croppedBitmap = Bitmap.createBitmap(bitmap, verticalPadding, horizontalPadding, width - verticalPadding * 2, height - horizontalPadding * 2);
            } else {
                croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            }

            // The converted copy replaces the cropped bitmap, which is recycled.
            if (croppedBitmap.getConfig() != Bitmap.Config.RGB_565) {
                Bitmap result = croppedBitmap.copy(Bitmap.Config.RGB_565, false);
                croppedBitmap.recycle();
                return result;
            } else {
                return croppedBitmap;
            }
        } catch (Exception | OutOfMemoryError e) {
            return null;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * -1 is the field's initial value and the one stop() writes.
     */
    boolean isFragmentTimestampUnset() {
        return fragmentTimestamp == -1;
    }

    /**
     * Holds back frames for two reasons: the frame-rate limit and privacy strategies. A held frame
     * is kept as a copy in placeholderBuffer or as a flag to write it blank, together with its
     * timestamp and rotation, and encoderSkipRunnable later writes it. While strategies mask,
     * checkRunnable rechecks them every 100 ms and, once none is active, schedules that write 100
     * ms later.
     */
    private class FrameSkipper {
        /**
         * This lastFrameTimestamp shadows the outer field and marks the last frame let through by
         * the rate limit; skipStartTimestamp is the held frame's time; nextCheckTime is the latest
         * scheduled write time.
         */
        private long lastFrameTimestamp, skipStartTimestamp, nextCheckTime;
        private int skippedRotation = 0;
        private ByteBuffer placeholderBuffer;
        /**
         * When true, the held frame is written blank instead of from placeholderBuffer.
         */
        private boolean isPlaceholder;
        /**
         * Why a frame is held, or null when none is.
         */
        private SkipMode skipMode;
        /**
         * checkPending is true while encoderSkipRunnable is posted; lastSkipped is the previous
         * mask result, so Start and End events are emitted only on changes.
         */
        private volatile boolean checkPending, lastSkipped;

        /**
         * Kept in a field so handleFrame can tell when it is among the active strategies.
         */
        private final FrameStrategy defaultStrategy = new DefaultStrategy();
        private final List<FrameStrategy> strategies = new ArrayList<>();
        /**
         * Strategies that masked on their last evaluation; rechecks remove them as they clear.
         */
        private final HashSet<FrameStrategy> activeStrategies = new HashSet<>();

        /**
         * Posts the recheck instead of running it, so it runs on the background handler thread.
         */
        private final ActivityEventListener activityCallbacks = new ActivityEventListener() {
            @Override
            public void onActivityResumed(Activity activity) {
                backgroundHandler.post(activityRunnable);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                backgroundHandler.post(activityRunnable);
            }
        };

        /**
         * Periodic recheck of the active strategies.
         */
        private final Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    checkStrategies(false);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(LOG_TAG, "Failed to check strategies.", e);
                }
            }
        };

        /**
         * Recheck limited to strategies that react to activity events.
         */
        private final Runnable activityRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    checkStrategies(true);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(LOG_TAG, "Failed to handle activity lifecycle event.", e);
                }
            }
        };

        /**
         * Writes the held frame. It runs from the handler, or directly from flush and handleFrame;
         * the lock is reentrant, so direct calls made under recordingLock work. A held frame past
         * the fragment limit first opens a new fragment at its own time.
         */
        private final Runnable encoderSkipRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    recordingLock.lock();
                    try {
                        // Nothing is written once stop() has run.
                        if (!ScreenCapture.this.isActive()) {
                            return;
                        }

                        final RecordingSettings settings = LibraryContext.getInstance().getRecordingSettings();

                        if (isFragmentTimestampUnset() || skipStartTimestamp - fragmentTimestamp >= settings.getMaxFragmentDuration() * 1000L) {
                            // should start new fragment
                            skipStartTimestamp = startFragment(skipStartTimestamp);
                        }

                        if (LibraryContext.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Normal) {
                            // Blank held frames are written paused; real ones are encoded and
                            // advance the rate-limit clock.
                            if (isPlaceholder) {
                                writeFragment(skipStartTimestamp, true, isFragmentTimestampUnset(), skippedRotation);
                            } else {
                                writeFrameFragment(skipStartTimestamp, placeholderBuffer, frameInfo, skippedRotation);
                                lastFrameTimestamp = skipStartTimestamp;
                            }

                            Logger.debug(LOG_TAG, "mEncoderSkippedFrameRunnable executed with timestamp: " + skipStartTimestamp + "; isPlaceholder: " + isPlaceholder);
                        }
                    } finally {
                        recordingLock.unlock();
                    }

                    // Cleared even when the disk level blocked the write, so the held frame is
                    // then dropped.
                    checkPending = false;

                    // Ending a privacy hold emits the End event and stops the rechecks.
                    if (skipMode == SkipMode.Privacy) {
                        LibraryContext.getInstance().getEventRecorder().addSkipFrame(new SkipFrameEvent(skipStartTimestamp, SkipFrameEvent.Type.End));
                        backgroundHandler.removeCallbacks(checkRunnable);
                    }

                    skipMode = null;
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(LOG_TAG, "mEncoderSkippedFrameRunnable failed", e);
                }
            }
        };

        /**
         * evaluateStrategies checks them in this order, every one on each call. LifecycleStrategy
         * is also registered as activity lifecycle callbacks, which needs the LibraryContext
         * application at construction.
         */
        FrameSkipper() {
            strategies.add(new ActivityStrategy());
            strategies.add(new ProjectionStrategy());
            strategies.add(new KeyboardStrategy());
            strategies.add(new FocusStrategy());
            strategies.add(new WebViewStrategy());
            strategies.add(defaultStrategy);
            strategies.add(new ScrollStrategy());
            strategies.add(new DialogStrategy());
            strategies.add(new PrivacyStrategy());

            final LifecycleStrategy ls = new LifecycleStrategy();

            LibraryContext.getInstance().getApplication().registerActivityLifecycleCallbacks(ls);
            strategies.add(ls);
        }

        // use recordingLock before call
        boolean shouldSkipFrame(long timestamp, ByteBuffer buffer, boolean newFragment, int rotation) {
            // Holds frames that arrive sooner than the frame duration after the last frame let
            // through, unless a new fragment starts. Only the first frame of a hold is copied and
            // timed; later ones in the same hold are dropped, and the copy is written after
            // minInterval. Example with 100 ms and the last frame at 1000: a frame at 1050 is
            // held, one at 1080 is dropped, and one at 1100 passes, after which the sink's reset()
            // cancels the held write.
            long minInterval = FrameRate.getFrameDurationMs(LibraryContext.getInstance().getRecordingSettings().getFrameRate(), 100);

            // check if we have to skip new frame because time interval since last added frame is too small
            if (!newFragment && timestamp - lastFrameTimestamp < minInterval) {
                if (skipMode != SkipMode.FramesFrequency) {
                    skipStartTimestamp = timestamp;
                    copyToPlaceholder(buffer, rotation);
                    scheduleSkipCheck(minInterval);
                    skipMode = SkipMode.FramesFrequency;
                }

                return true;
            }

            lastFrameTimestamp = timestamp;
            return false;
        }

        // use recordingLock before call
        boolean handleFrame(FrameInfo frameInfo, ByteBuffer bmp, boolean lastFrameRotated, long timestamp, int rotation, boolean newFragment, CaptureType captureType, DisplayMetrics dm) {
            // Evaluates all strategies and returns true when any masks. Single-frame mode returns
            // here without touching hold state. For video, a pending rate-limit hold is written
            // first so it is not replaced, the mode becomes Privacy and the masked frame becomes
            // the held frame unless the default strategy is active; an unmasked frame also becomes
            // the held frame. Start and End events mark changes, and while masked a recheck is
            // posted 100 ms out.
            boolean mask = evaluateStrategies(LibraryContext.getInstance().getViewMaskTracker(), lastFrameRotated, newFragment, captureType, timestamp);

            if (captureType == CaptureType.SingleFrame) {
                return mask;
            }

            if (mask) {
                if (skipMode == SkipMode.FramesFrequency && checkPending) {
                    backgroundHandler.removeCallbacks(encoderSkipRunnable);
                    encoderSkipRunnable.run();
                }

                skipMode = SkipMode.Privacy;

                // While the default strategy is active, the held frame stays as it was.
                if (!activeStrategies.contains(defaultStrategy)) {
                    recordFrame(frameInfo, bmp, timestamp, rotation, dm);
                }
            } else {
                recordFrame(frameInfo, bmp, timestamp, rotation, dm);
            }

            if (lastSkipped != mask) {
                SkipFrameEvent.Type eventType = mask ? SkipFrameEvent.Type.Start : SkipFrameEvent.Type.End;
                LibraryContext.getInstance().getEventRecorder().addSkipFrame(new SkipFrameEvent(timestamp, eventType));
            }

            if (mask) {
                backgroundHandler.removeCallbacks(checkRunnable);
                backgroundHandler.postDelayed(checkRunnable, 100);
            }

            lastSkipped = mask;
            return mask;
        }

        /**
         * Cancels any pending write and recheck, forgets the active strategies and closes an open
         * skip range with an End event at the current time. nextCheckTime is kept, so a later
         * scheduleSkipCheck posts only when its deadline is later.
         */
        public void reset() {
            if (checkPending) {
                backgroundHandler.removeCallbacks(encoderSkipRunnable);
                backgroundHandler.removeCallbacks(checkRunnable);
                checkPending = false;
            }

            activeStrategies.clear();

            if (lastSkipped) {
                lastSkipped = false;
                LibraryContext.getInstance().getEventRecorder().addSkipFrame(new SkipFrameEvent(System.currentTimeMillis(), SkipFrameEvent.Type.End));
            }

            skipMode = null;
        }

        /**
         * Writes a pending hold now, on the caller's thread, instead of after its delay.
         */
        void flush() {
            if (checkPending) {
                backgroundHandler.removeCallbacks(encoderSkipRunnable);
                encoderSkipRunnable.run();
            }
        }

        public boolean isSkipPending() {
            return checkPending;
        }

        /**
         * Every strategy is asked, with no early exit, so activeStrategies lists all that mask;
         * ProjectionStrategy is skipped for single frames.
         */
        private boolean evaluateStrategies(ViewMaskTracker surface, boolean lastFrameRotated, boolean newFragment, CaptureType type, long timestamp) {
            boolean mask = false;

            for (FrameStrategy strategy : strategies) {
                if (type == CaptureType.SingleFrame && strategy instanceof ProjectionStrategy) {
                    continue;
                }

                if (strategy.shouldMask(surface, LibraryContext.getInstance().getActivityTracker(), newFragment, lastFrameRotated, timestamp)) {
                    activeStrategies.add(strategy);
                    mask = true;
                    continue;
                }

                activeStrategies.remove(strategy);
            }

            return mask;
        }

        // use recordingLock before call
        private void recordFrame(FrameInfo frameInfo, ByteBuffer bmp, long timestamp, int rotation, DisplayMetrics dm) {
            // Makes this frame the held one: masks its regions, then keeps a copy, or marks it for
            // a blank write when the whole screen must be hidden.
            skipStartTimestamp = timestamp;

            FrameRegionResult result = encodeChangedRegions(bmp, frameInfo.getRowStride(), frameInfo.getPixelStride(), timestamp, rotation, CaptureType.Video, dm);

            if (result == FrameRegionResult.WholeScreen) {
                isPlaceholder = true;
                skippedRotation = rotation;
            } else {
                copyToPlaceholder(bmp, rotation);
            }
        }

        /**
         * Allocated on first use at the first buffer's capacity; put reads bmp up to its limit,
         * leaving bmp's position at the end.
         */
        private void copyToPlaceholder(ByteBuffer bmp, int rotation) {
            isPlaceholder = false;
            skippedRotation = rotation;

            if (placeholderBuffer == null) {
                placeholderBuffer = ByteBuffer.allocateDirect(bmp.capacity());
            }

            bmp.rewind();
            placeholderBuffer.rewind();
            placeholderBuffer.put(bmp);
        }

        /**
         * Posts the held write after timeout unless one is already due at the same time or later.
         * Example: a write due at 5100 is kept when a call at 5000 asks for 100 ms.
         */
        private void scheduleSkipCheck(long timeout) {
            long nextTime = System.currentTimeMillis() + timeout;

            if (nextTime <= nextCheckTime) {
                return;
            }

            nextCheckTime = nextTime;
            backgroundHandler.removeCallbacks(encoderSkipRunnable);
            backgroundHandler.postDelayed(encoderSkipRunnable, timeout);
            checkPending = true;
        }

        /**
         * Rechecks the active strategies at the current time and drops those that no longer mask;
         * on activity events, strategies that do not react to them are kept as they are. When none
         * remain, the held frame is scheduled 100 ms out; an empty set on entry schedules nothing.
         */
        private void checkStrategies(boolean activityEvent) {
            if (activeStrategies.isEmpty()) {
                return;
            }

            final LibraryContext context = LibraryContext.getInstance();
            Iterator<FrameStrategy> it = activeStrategies.iterator();

            while (it.hasNext()) {
                FrameStrategy strategy = it.next();

                if (activityEvent && !strategy.reactsToActivityEvents()) {
                    continue;
                }

                if (strategy.shouldMask(context.getViewMaskTracker(), context.getActivityTracker(), false, false, System.currentTimeMillis())) {
                    continue;
                }

                it.remove();
            }

            if (activeStrategies.isEmpty()) {
                scheduleSkipCheck(100);
            }
        }
    }

    /**
     * Why the skipper holds a frame: FramesFrequency for the rate limit, Privacy for masking
     * strategies.
     */
    private enum SkipMode {
        FramesFrequency,
        Privacy
    }

    /**
     * Capture lock shared through LibraryContext and taken by the sink, the delayed writes and the
     * session methods; it is reentrant, so held-frame writes can run inside it.
     */
    private final ReentrantLock recordingLock;

    /**
     * Called after start() with false, and after handleActivityResult with true only when a
     * projection started.
     */
    public interface StateListener {
        void onStateChanged(boolean isCapturing);
    }
}
