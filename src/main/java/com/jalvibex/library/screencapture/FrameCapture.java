/*
 * Base for the screen-capture strategies that draw app windows into a reusable bitmap and hand the
 * pixels, a FrameInfo and FrameMeta to a FrameSink. updateBitmap keeps one ARGB bitmap, its
 * canvas, the landscape and portrait content rects and a direct pixel buffer in step with the
 * screen size for the capture mode, rebuilding them only when that size changes. updateScreenSize
 * derives the scale between the real display and that size. Theme details and on-screen view
 * bounds are cached, the bounds cleared again by a layout listener. The remaining fields hold
 * per-frame state for subclasses, such as the last orientation, window hash and view count.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.WindowManager;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.screencapture.frame.FrameInfo;
import com.jalvibex.library.screencapture.frame.FrameMeta;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.ScreenSize;
import com.jalvibex.library.util.gui.ThemeInfoReader;
import com.jalvibex.library.views.Gate;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings({"SynchronizeOnNonFinalField", "WeakerAccess"})
abstract class FrameCapture extends BaseCapture {

    protected final Paint paint = new Paint();

    protected volatile Bitmap frameBitmap;
    protected ByteBuffer pixelBuffer;

    protected FrameInfo frameInfo;

    protected final Rect portraitRect = new Rect();
    protected final Rect landscapeRect = new Rect();
    protected final Rect frameRect = new Rect();

    protected final ScreenCapture captureController;

    protected volatile float frameScale;
    protected volatile ScreenSize frameSize;

    protected final Gate orientationGate = new Gate(500L, Gate.Mode.Both);
    protected final Gate scrollGate = new Gate(100L, Gate.Mode.Both);
    protected final Gate windowChangeGate = new Gate(250L, Gate.Mode.Both);

    // Keeps at most ten theme readings, keyed by the theme's instance key, so repeated frames with
    // the same themes skip ThemeInfoReader.
    private final LruCache<String, ActivityThemeInfo> themeCache = new LruCache<>(10);

    protected Long frameTimestamp;

    protected final FrameMeta frameMeta = new FrameMeta();

    protected final Handler handler;

    protected boolean initialized;

    protected Canvas frameCanvas;
    protected com.jalvibex.library.ScreenOrientation lastOrientation;
    protected Integer rotation;
    protected  PaintFlagsDrawFilter drawFilter;

    /** The hash of the windows last drawn and their count, to see the window set change. */
    protected Integer lastWindowHash;
    // Starts at -1, a count no set of views can have, so the first comparison always sees a
    // change.
    protected int lastViewCount = -1;
    /** Set once reading the window manager by reflection failed; it is not tried again. */
    protected boolean reflectionDisabled;

    protected final ArrayList<Long> windowTimestamps = new ArrayList<>();

    protected FrameCapture(FrameSink sink, Handler handler, ScreenCapture captureController) {
        super(sink);
        this.handler = handler;
        this.captureController = captureController;
    }

    /** Starts taking frames for the video. */
    abstract void start();

    /** Lets go of the frame's pixels. */
    public void release() {
    }

    public FrameMeta getFrameMeta() {
        return frameMeta;
    }

    public ByteBuffer getFrameBuffer() {
        return pixelBuffer;
    }

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    /** Takes one frame now; false when none was taken. */
    public boolean captureSingleFrame() {
        return false;
    }

    protected void updateScreenSize(CaptureType mode) {
        DeviceInfoProvider deviceInfoProvider = LibraryContext.getInstance().getDeviceInfoProvider();
        Application application = LibraryContext.getInstance().getApplication();
        ScreenSize screenSize = deviceInfoProvider.getScreenSize(application, mode);
        DisplayMetrics metrics = deviceInfoProvider.getDisplayMetrics(application);
        // Divides the display's longer side by the capture width; e.g. a 1080×2340 display with a
        // capture size 540 wide gives 2340 / 540 ≈ 4.33.
        frameScale = (float)Math.max(metrics.widthPixels, metrics.heightPixels) / screenSize.getWidth();
        this.frameSize = new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    protected static boolean isAppWindow(View window) {
        // The cast throws if the window's params are not WindowManager.LayoutParams.
        return ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    // Linear search that returns the value of the first entry whose key matches tag ignoring case,
    // or null when none does.
    protected static Long findEntryValue(ArrayList<Map.Entry<String, Long>> tags, String tag) {
        for (int i = 0; i < tags.size(); i++) {
            Map.Entry<String, Long> entry = tags.get(i);
            if (tag.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    protected ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        String key = ObjectUtils.getInstanceKey(theme);
        ActivityThemeInfo result = themeCache.get(key);
        if (result == null) {
            result = ThemeInfoReader.read(theme);
            themeCache.put(key, result);
        }
        return result;
    }

    protected boolean updateBitmap(CaptureType mode) {
        DeviceInfoProvider deviceInfoProvider = LibraryContext.getInstance().getDeviceInfoProvider();
        Application application = LibraryContext.getInstance().getApplication();
        ScreenSize screenSize = deviceInfoProvider.getScreenSize(application, mode);
        int padding = deviceInfoProvider.getPadding(application, mode);

        boolean createdNewBitmap = false;
        // Rebuilds only when there is no bitmap yet or its size differs from the capture size, so
        // an unchanged size reuses the bitmap, canvas and buffer.
        if (frameBitmap == null || frameBitmap.getWidth() != screenSize.getWidth() ||
                frameBitmap.getHeight() != screenSize.getHeight()) {
            if (frameBitmap != null) {
                // The old bitmap is recycled before it is replaced, so its pixel memory is freed
                // at once rather than at collection; frameCanvas is rebuilt next because it drew
                // into that bitmap.
                frameBitmap.recycle();
            }

            frameBitmap = Bitmap.createBitmap(screenSize.getWidth(), screenSize.getHeight(), Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frameBitmap);

            // Only the edges that depend on size and padding are set; the other edges are not
            // written here, so on a new Rect they stay 0, leaving landscape inset by padding at
            // top and bottom and portrait at left and right.
            landscapeRect.right = screenSize.getWidth();
            landscapeRect.top = padding;
            landscapeRect.bottom = screenSize.getHeight() - padding;

            portraitRect.left = padding;
            portraitRect.right = screenSize.getWidth() - padding;
            portraitRect.bottom = screenSize.getHeight();

            // Sized from the row stride; e.g. 2160 row bytes times 1170 rows needs 2527200 bytes.
            // The buffer is reallocated only when that size changes.
            int pixelBufferSize = frameBitmap.getRowBytes() * frameBitmap.getHeight();
            if (pixelBuffer == null || pixelBuffer.capacity() != pixelBufferSize) {
                pixelBuffer = ByteBuffer.allocateDirect(pixelBufferSize);
            }

            frameInfo = new FrameInfo(frameBitmap.getRowBytes(), 4);
            createdNewBitmap = true;
        }

        return createdNewBitmap;
    }

    protected static boolean isExcludedActivity(Activity activity) {
        return LibraryContext.excludedActivityClasses.contains(activity.getClass());
    }

    // Compares the pair (one, aone) with (other, aother), either in order or swapped; e.g.
    // one=1080, aone=1920, other=1920, aother=1080 passes the second test.
    protected static boolean isSwappedPair(int one, int other, int aone, int aother) {
        return (one == other && aone == aother) || (one == aother && aone == other);
    }

    protected final ArrayList<Map.Entry<String, Long>> instanceKeys = new ArrayList<>();

    protected final int[] locationBuffer = new int[2];

    // Weak keys let views that are no longer referenced elsewhere drop out of the cache.
    private final WeakHashMap<View, Rect> viewBounds = new WeakHashMap<>();

    protected Rect getViewRect(View view) {
        // The lock also guards locationBuffer, which this method reuses on every cache miss.
        synchronized (viewBounds) {
            Rect result = viewBounds.get(view);
            if (result == null) {
                view.getLocationOnScreen(locationBuffer);

                result = new Rect(locationBuffer[0],
                        locationBuffer[1],
                        locationBuffer[0] + view.getWidth(),
                        locationBuffer[1] + view.getHeight());
                viewBounds.put(view, result);
                // Removing before adding keeps exactly one registration of the listener per view,
                // however often its bounds are cached again.
                view.removeOnLayoutChangeListener(layoutListener);
                view.addOnLayoutChangeListener(layoutListener);
            }
            return result;
        }
    }

    protected final View.OnLayoutChangeListener layoutListener =
            new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Any layout change drops the cached rect, so the next getViewRect call
                    // measures the view again.
                    forgetView(v);
                }
            };

    protected void forgetView(View view) {
        synchronized (viewBounds) {
            viewBounds.remove(view);
        }
    }
}
