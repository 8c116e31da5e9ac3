/*
 * Tracks regions of a web view that the page reports as hidden and turns them into capture frames
 * in screen coordinates. The page's JavaScript bridge sends rect lists, and each list is stored as
 * a timestamped snapshot with the view's scroll offset and density at that moment. Scroll and
 * scale changes append copies of the latest snapshot at the new offset, so the hidden rects follow
 * the content before the page reports again. getFramesFor scales and shifts every stored snapshot
 * into screen pixels and clips it to the union of the base frames from the last 600 ms. It caches
 * that result until the base frames, the snapshots or the bounds change. Five gates record focus,
 * scroll, settle, page-finished and loading events for time-based queries, and each gate is read
 * and written only while locked on itself.
 */
package com.jalvibex.library.views;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.webview.JsBridge;
import com.jalvibex.library.webview.PageCallback;
import com.jalvibex.library.webview.ScrollCallback;
import com.jalvibex.library.webview.TypedRect;
import com.jalvibex.library.webview.ViewSnapshot;
import com.jalvibex.library.webview.WebViewInjector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HiddenViewTracker extends TrackerBase {

    private static final String TAG = "n";

    /**
     * Snapshots of hidden rects with their capture times. The bridge thread and scroll callbacks
     * append while getFramesFor reads, so every access locks on this list.
     */
    private final List<TimedEntry<ViewSnapshot>> timedViews = new ArrayList<>();
    /**
     * Output of getFramesFor. It is cleared and refilled in place, so callers always get this same
     * list instance.
     */
    private final List<ScrollFrame> frames = new ArrayList<>();
    /**
     * Scratch list reused by computeBounds and cleared before each use, so bounds need no new list
     * per call.
     */
    private final ArrayList<ScrollFrame> tmpFrames = new ArrayList<>();

    private final Gate focusGate = new Gate(Gate.Mode.OnFalse);
    private final Gate scrollGate = new Gate(Gate.Mode.OnTrue);
    private final Gate settleGate = new Gate(Gate.Mode.OnTrue);
    private final Gate hiddenGate = new Gate(Gate.Mode.OnTrue);
    private final Gate updateGate = new Gate(Gate.Mode.OnFalse);

    /**
     * Pixel thresholds equal to 2 and 15 times the display density. Both stay null until a context
     * is available, and updateSlop fills them lazily.
     */
    private Integer scrollSlop;
    private Integer scrollSlopLarge;

    /**
     * Set false whenever base frames or snapshots change, which makes the next getFramesFor
     * rebuild. It is volatile because the bridge thread writes it.
     */
    private volatile boolean framesUpToDate;
    /**
     * Density that new snapshots are scaled by. It starts from the display metrics; a zoom
     * replaces it with the new WebView scale, and onScrollDetected compares against it to detect
     * scale changes.
     */
    private volatile float density;
    /**
     * While true, getFramesFor returns the base frames unchanged and adds no hidden rects.
     */
    private boolean frozen = false;
    /**
     * Bounds the cached frames were built for; any change from this value forces a rebuild.
     */
    private Rect lastRect;

    /**
     * Held weakly so the tracker does not keep the view alive; every use checks for null.
     */
    private final WeakReference<View> viewRef;

    /**
     * On API 23 and later a scroll listener is attached here; older versions depend on callers
     * polling refreshScroll.
     */
    HiddenViewTracker(View rootView, View contentView, View delegate) {
        super(rootView, contentView, false);

        viewRef = new WeakReference<>(delegate);
        density = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getContext()).density;

        hookScroll(delegate);
    }

    void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public JsBridge getViewsListener() {
        return viewsListener;
    }

    public ScrollCallback getScrollListener() {
        return scrollListener;
    }

    public PageCallback getPageListener() {
        return pageListener;
    }

    @Override
    public boolean isRelevantSince(long time) {
        synchronized (focusGate) {
            return focusGate.wasActiveSince(time);
        }
    }

    @Override
    public List<ScrollFrame> getFramesFor(int rootTop, DisplayMetrics metrics, long currentTime) {
        if (frozen) {
            return getFrames();
        }

        // Null when the view is gone or no base frame falls in the window. The list is still
        // cleared in that case, so the result is empty.
        Rect bounds = computeBounds(rootTop, metrics, currentTime);
        if (!framesUpToDate || !ObjectUtils.equals(lastRect, bounds)) {
            frames.clear();

            // findFrameIndex reads the first and last base frames, so it must not run on an empty
            // list.
            if (getFrames().size() > 0) {
                addHiddenRects(bounds);
            }

            framesUpToDate = true;
            lastRect = bounds;
        }

        return frames;
    }

    @Override
    void addRect(ScrollFrame frame) {
        // Any change to the base frames can move the group a snapshot falls into, so the cached
        // output is marked stale.
        super.addRect(frame);
        framesUpToDate = false;
    }

    @Override
    void removeAt(int index) {
        super.removeAt(index);
        framesUpToDate = false;
    }

    @Override
    public void refreshScroll() {
        // From API 23 on, the listener from hookScroll reports scrolls, so polling here would
        // duplicate them.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            View delegate = viewRef.get();
            if (delegate != null) {
                onScrollDetected(delegate.getScrollX(), delegate.getScrollY(), density);
            }
        }
    }

    @Override
    public boolean hasStateSince(long time) {
        synchronized(scrollGate) {
            return scrollGate.wasActiveSince(time);
        }
    }

    @Override
    public boolean hasPendingStateSince(long time) {
        synchronized(settleGate) {
            return settleGate.wasActiveSince(time);
        }
    }

    @Override
    public boolean isStale(View view) {
        // Only a WebView that WebViewInjector reports as wrapped counts as current; any other view
        // type is always stale.
        if (view instanceof WebView) {
            return !WebViewInjector.isWrapped((WebView) view);
        }

        return true;
    }

    public boolean allowHidden(long time) {
        synchronized(hiddenGate) {
            return hiddenGate.wasActiveSince(time);
        }
    }

    public boolean allowUpdate(long time) {
        synchronized(updateGate) {
            return updateGate.wasActiveSince(time);
        }
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The delegate must be a WebView here, because the cast is unchecked.
        WebView delegate = (WebView) viewRef.get();
        if (delegate == null) {
            return;
        }

        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;

        int width = right - left;
        int height = bottom - top;

        // ignore changes from or to an empty size.
        if (oldWidth == 0 || oldHeight == 0 || width == 0 || height == 0) {
            return;
        }

        // Only a size change asks the page to re-report hidden views. A pure move, such as
        // (0,0,100,200) to (10,0,110,200), keeps 100x200 and does nothing. evaluateJavascript
        // needs API 19.
        boolean boundsChanged = oldWidth != width || oldHeight != height;
        if (boundsChanged && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            delegate.evaluateJavascript(
                    "(function() { " +
                            "if (window.jalvibex) { " +
                            "window.jalvibex.updateCurrentHiddenViews(); " +
                            "} " +
                            "})()",
                    null);
        }
    }

    /**
     * Returns 0 while no context exists, so any scroll distance then counts as a change.
     */
    private int getScrollSlop() {
        if (scrollSlop == null) {
            updateSlop();
        }

        return scrollSlop == null ? 0 : scrollSlop;
    }

    private int getScrollSlopLarge() {
        if (scrollSlopLarge == null) {
            updateSlop();
        }

        return scrollSlopLarge == null ? 0 : scrollSlopLarge;
    }

    private void updateSlop() {
        if (LibraryContext.getInstance().getContext() != null) {
            DisplayMetrics metrics = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getContext());
            // For example, density 2.625 gives round(5.25) = 5 px and round(39.375) = 39 px.
            scrollSlop = Math.round(2 * metrics.density);
            scrollSlopLarge = Math.round(15 * metrics.density);
        }
    }

    /**
     * The page calls these methods through the JavaScript interface, off the main thread, which is
     * why each step takes a lock.
     */
    private final JsBridge viewsListener = new JsBridge() {
        @Override
        @JavascriptInterface
        public void onFocusChanged(String focus) {
            super.onFocusChanged(focus);

            synchronized (focusGate) {
                // Any value other than exactly "focus", including null, clears the focus state.
                focusGate.set("focus".equals(focus));
            }
        }

        @Override
        @JavascriptInterface
        public void onViewsUpdated(String result) {
            super.onViewsUpdated(result);

            synchronized (timedViews) {
                // Trims with the same 600 window that computeBounds uses for base frames, so the
                // list does not grow with every report.
                ListTrimmer.TimestampedHelper.trimOlderThan(timedViews, 600L);
                ViewSnapshot cached = new ViewSnapshot(TypedRect.fromJsonArray(result));
                // The scroll offset at report time lets addHiddenRects shift these rects if the
                // view scrolls later.
                View delegate = viewRef.get();
                if (delegate != null) {
                    cached.scrollX = delegate.getScrollX();
                    cached.scrollY = delegate.getScrollY();
                }

                cached.density = density;
                timedViews.add(new TimedEntry<>(cached, System.currentTimeMillis()));
            }

            // Cleared after releasing the lock; the flag is volatile, so the next getFramesFor
            // sees it.
            framesUpToDate = false;
        }
    };

    private final ScrollCallback scrollListener = new ScrollCallback() {
        @Override
        public void onScaleChanged(float oldScale, float newScale) {
            View delegate = viewRef.get();
            if (delegate == null) {
                return;
            }

            // The new zoom scale is passed in as the density, so a zoom without any scroll still
            // counts as a change once it differs by 0.01.
            onScrollDetected(delegate.getScrollX(), delegate.getScrollY(), newScale);
        }
    };

    /**
     * updateGate is set true while a page loads and false on failure or finish; hiddenGate is
     * triggered once per finished page.
     */
    private final PageCallback pageListener = new PageCallback() {
        @Override
        public void onPageStarted() {
            synchronized (updateGate) {
                updateGate.set(true);
            }
        }

        @Override
        public void onPageFailed() {
            synchronized (updateGate) {
                updateGate.set(false);
            }
        }

        @Override
        public void onPageFinished() {
            synchronized (hiddenGate) {
                hiddenGate.trigger(true);
            }

            synchronized (updateGate) {
                updateGate.set(false);
            }
        }
    };

    /**
     * Converts each snapshot's rects to screen pixels and tags them with the group of the base
     * frame that was current at the snapshot's time.
     */
    private void addHiddenRects(Rect bounds) {
        if (bounds == null) {
            return;
        }

        // add hidden rects from past views.
        synchronized (timedViews) {
            for (int i = 0; i < timedViews.size(); i++) {
                TimedEntry<ViewSnapshot> v = timedViews.get(i);
                if (v.value.rects.length == 0) {
                    continue;
                }

                // The snapshot is matched by time. With base frame times 100, 200, 300 and a
                // snapshot at 250, index 1 is chosen.
                int idx = findFrameIndex(v);

                ScrollFrame frame = getFrames().get(idx);
                // Rects are page-relative at the recorded scroll. With bounds.top 200, scrollY
                // 300, density 2 and rect top 400, the result is 800 - 100 = 700, and max(200,
                // 700) keeps 700.
                int offsetX = bounds.left - v.value.scrollX;
                int offsetY = bounds.top - v.value.scrollY;

                // Only the newest snapshot's rects are force-included.
                final boolean last = i == timedViews.size() - 1;

                // scale by the density recorded with the snapshot.
                float scale = v.value.density;

                for (int j = 0; j < v.value.rects.length; ++j) {
                    Rect r = v.value.rects[j].rect;
                    Rect cropped = new Rect();
                    // Floor on left and top and ceil on right and bottom round outward so the
                    // hidden area never shrinks; each edge is then clipped to the bounds.
                    cropped.left = (int) Math.round(Math.floor(r.left * scale)) + offsetX;
                    cropped.left = Math.max(bounds.left, cropped.left);
                    cropped.top = (int) Math.round(Math.floor(r.top * scale)) + offsetY;
                    cropped.top = Math.max(bounds.top, cropped.top);
                    cropped.right = (int) Math.round(Math.ceil(r.right * scale)) + offsetX;
                    cropped.right = Math.min(bounds.right, cropped.right);
                    cropped.bottom = (int) Math.round(Math.ceil(r.bottom * scale)) + offsetY;
                    cropped.bottom = Math.min(bounds.bottom, cropped.bottom);

                    ScrollFrame hidden = new ScrollFrame(v.timestamp, cropped, frame.groupId);
                    hidden.forceIncluded = last;
                    frames.add(hidden);
                }
            }
        }
    }

    /**
     * Returns 0 before the first timestamp, the last index at or after the last one, and otherwise
     * the i with t[i] <= t < t[i+1]. The final return 0 is reached only when timestamps are not
     * ascending. The list must not be empty.
     */
    private int findFrameIndex(TimedEntry<ViewSnapshot> v) {
        if (v.timestamp < getFrames().get(0).timestamp) {
            return 0;
        }

        if (v.timestamp >= getFrames().get(getFrames().size() - 1).timestamp) {
            return getFrames().size() - 1;
        }

        for (int i = 0; i < getFrames().size() - 1; i++) {
            if (v.timestamp >= getFrames().get(i).timestamp && v.timestamp < getFrames().get(i + 1).timestamp) {
                return i;
            }
        }

        return 0;
    }

    private Rect computeBounds(int offsetTop, DisplayMetrics metrics, long currentTime) {
        // collect the frames of the last 600 ms and take their bounds.
        View delegate = viewRef.get();
        if (delegate == null || delegate.getContext() == null) {
            return null;
        }

        tmpFrames.clear();
        // The window is currentTime - 600 to currentTime, and rootTop passes through as the
        // vertical offset.
        ScrollFrame.computeCaptureRects(getFrames(), null, null, currentTime - 600, currentTime, offsetTop, tmpFrames, metrics);

        if (tmpFrames.size() == 0) {
            return null;
        }

        return ScrollFrame.unionOf(tmpFrames);
    }

    /**
     * The small slop decides whether to record a new snapshot, and the large slop decides whether
     * settleGate fires. At density 2 the slops are 4 and 30 px, so a 10 px scroll records a
     * snapshot with boundsChanged false.
     */
    private void onScrollDetected(int x, int y, float density) {
        boolean boundsChanged = false;
        boolean scaleChanged = false;

        synchronized (timedViews) {
            // There is nothing to shift until the page has reported at least once.
            if (timedViews.size() == 0) {
                return;
            }

            int slop = getScrollSlop();
            ViewSnapshot last = timedViews.get(timedViews.size() - 1).value;

            // Compares against the stored density, not the last snapshot's, so a zoom and a scroll
            // both go through this same test.
            scaleChanged = Math.abs(this.density - density) >= 0.01;
            boolean changed = Math.abs(last.scrollX - x) >= slop || Math.abs(last.scrollY - y) >= slop;
            if (changed || scaleChanged) {
                slop = getScrollSlopLarge();
                boundsChanged = Math.abs(last.scrollX - x) >= slop || Math.abs(last.scrollY - y) >= slop;

                ListTrimmer.TimestampedHelper.trimOlderThan(timedViews, 600L);
                // Reuses the last rect list at the new offset, so hidden areas track the scroll
                // before the page re-reports.
                ViewSnapshot cached = new ViewSnapshot(last.rects);
                cached.scrollX = x;
                cached.scrollY = y;
                cached.density = density;
                timedViews.add(new TimedEntry<>(cached, System.currentTimeMillis()));
            } else {
                return;
            }
        }

        // Shared state and gates are updated only after the snapshot lock is released; the early
        // returns skip them when nothing moved.
        this.density = density;
        framesUpToDate = false;
        synchronized(scrollGate) {
            // scrollGate receives the scale change and settleGate receives the large-scroll
            // result.
            scrollGate.trigger(scaleChanged);
        }

        synchronized(settleGate) {
            settleGate.trigger(boundsChanged);
        }
    }

    private void hookScroll(final View delegate) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            attachScrollListener(delegate);
        }
    }

    /**
     * setOnScrollChangeListener exists from API 23 and replaces any listener already set on the
     * view.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void attachScrollListener(View delegate) {
        delegate.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Passes the stored density, so a plain scroll never counts as a scale change.
                onScrollDetected(scrollX, scrollY, density);
            }
        });
    }
}
