/*
 * Captures frames of the app's own windows with PixelCopy and composes them into one frame for the
 * sink. A capture cycle reads the WindowManager's global root and view lists by reflection,
 * falling back to the current activity's window. It orders the windows bottom to top and asks
 * PixelCopy to copy up to three of them, plus any SurfaceView inside them, into pooled bitmaps.
 * Each copy finishes in a FrameCopyListener callback under the shared capture lock. The last
 * callback draws every slot onto frameCanvas, writes the frame and posts the next cycle. While
 * drawCount is above zero a cycle is in flight, and a null frameTimestamp marks the frame as
 * empty.
 */
package com.jalvibex.library.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.CaptureException;
import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.events.touch.WindowReflection;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.IntRef;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.views.ViewMaskTracker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Keeps per-cycle state in fields that the capture cycle and the PixelCopy callbacks share. Both
 * sides guard it with the capture lock, and the state is reset between cycles.
 */
@TargetApi(Build.VERSION_CODES.O)
public class WindowFrameCapturer extends FrameCapture {
    private static final String TAG = "h";
    /**
     * Number of copy slots and the capacity of the bitmap cache. Up to three targets can each need
     * two copies when a window holds a small SurfaceView, so 3 × 2 = 6 slots cover the worst case.
     */
    private static final int MAX_FRAMES = 6;
    /**
     * Only the last three targets in the bottom-to-top list, which are the topmost ones, are
     * copied in a cycle.
     */
    private static final int MAX_VIEWS_TO_DRAW = 3;

    /**
     * One reusable listener per slot. It keeps the bitmap and destination rect of a single copy so
     * that drawAndEncodeFrames can place the result once all copies are done.
     */
    private class FrameCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
        private Bitmap bitmap;
        private Rect dstRect;
        private Rect windowRect;
        private ScreenOrientation source;
        /**
         * Set to true by setup and cleared only when a SurfaceView copy reports no data or an
         * invalid source. A cleared slot is painted black instead of drawn.
         */
        private boolean isValid;
        private boolean isViewCopy;
        /**
         * Screen position of the SurfaceView's scroll ancestor, or (0,0) when it has none. It is
         * null for window and surface copies.
         */
        private Point viewOffset;

        /**
         * A null offset and an offset at the origin both count as no offset, so only a real scroll
         * ancestor triggers top cropping.
         */
        boolean hasViewOffset() {
            return viewOffset != null && (viewOffset.x != 0 || viewOffset.y != 0);
        }

        /**
         * Created on first use and reused across cycles. Only the partial-SurfaceView path fills
         * it, and it then serves as that copy's destination rect.
         */
        Rect getWindowRect() {
            if (windowRect == null) {
                windowRect = new Rect();
            }
            return windowRect;
        }

        /**
         * Runs before each PixelCopy request. It stores the rect reference itself, so the caller
         * must finish adjusting the rect before the frame is drawn.
         */
        void setup(Rect dstRect, Bitmap bitmap, ScreenOrientation source, boolean isViewCopy, Point viewOffset) {
            this.dstRect = dstRect;
            this.bitmap = bitmap;
            this.source = source;
            this.isViewCopy = isViewCopy;
            this.viewOffset = viewOffset;
            isValid = true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public void onPixelCopyFinished(int copyResult) {
            LibraryContext.getInstance().getCaptureLock().lock();
            boolean isLast = false;
            try {
                if (!captureController.isActive() || drawnCount >= drawCount) {
                    return;
                }

                // A failed SurfaceView copy only blanks its own slot, which is later drawn black.
                // Any other failure makes the whole frame count as empty, because frameTimestamp
                // is cleared.
                if (isViewCopy && (copyResult == PixelCopy.ERROR_SOURCE_NO_DATA || copyResult == PixelCopy.ERROR_SOURCE_INVALID)) {
                    isValid = false;
                } else if (copyResult != PixelCopy.SUCCESS || drawCount == 0) {
                    frameTimestamp = null;
                }

                // With three copies requested, the first two callbacks only count, and the third
                // runs drawAndEncodeFrames.
                drawnCount++;
                if (drawnCount == drawCount) {
                    isLast = true;
                    drawAndEncodeFrames();
                }
            } catch (Exception | OutOfMemoryError ex) {
                Logger.error(TAG, "mObtainNextFrameRunnable failed", ex);
            } finally {
                // drawCount is reset even when composing threw. Without this, the drawCount > 0
                // guard in runCaptureCycle would block every later video cycle.
                if (isLast) {
                    drawCount = 0;
                }
                LibraryContext.getInstance().getCaptureLock().unlock();
            }
        }
    }

    /**
     * Indexed by counter.value during a cycle, so slot i holds the i-th copy in bottom-to-top
     * order.
     */
    private final FrameCopyListener[] frameSlots = new FrameCopyListener[MAX_FRAMES];
    /**
     * Number of copies the cycle waits for. Any value above zero means callbacks are still
     * pending.
     */
    private int drawCount;
    private int drawnCount;
    /**
     * Bitmaps are reused by size and index across cycles. Replacing or evicting an entry recycles
     * the old bitmap.
     */
    private final BitmapCache bitmapCache = new BitmapCache(MAX_FRAMES);
    /**
     * Maps each root view to the first SurfaceView found under it. A reference to null is stored
     * too, so a view without one is not searched again until forgetView drops it.
     */
    private final WeakHashMap<View, WeakReference<SurfaceView>> surfaceViewCache = new WeakHashMap<>();
    /**
     * Cached scroll-ancestor offsets. layoutChangeListener removes entries when layout changes.
     */
    private final WeakHashMap<View, Point> pointCache = new WeakHashMap<>();
    /**
     * Scratch list for the reflection path. It is cleared before and after use so it holds no
     * views between cycles.
     */
    private final ArrayList<CaptureTarget> candidateViews = new ArrayList<>();
    /**
     * Source crop for partial bitmap draws. Its left is never set and stays 0, so crops only trim
     * rows.
     */
    private final Rect tmpSrcRect = new Rect();

    /**
     * Owns the pooled bitmaps. Because entryRemoved recycles a bitmap when it is removed, a bitmap
     * must not be used after evictAll or after being replaced.
     */
    private static class BitmapCache extends LruCache<Long, Bitmap> {
        BitmapCache(int size) {
            super(size);
        }

        @Override
        protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (oldValue != newValue) {
                oldValue.recycle();
            }
        }
    }

    /**
     * All slot listeners are created up front. resultHolders gets one null entry so that
     * collectViewsToDraw can call set(0, …) without growing the list.
     */
    WindowFrameCapturer(@NonNull FrameSink frameWriter, @NonNull Handler callbackHandler, @NonNull ScreenCapture captureController) {
        super(frameWriter, callbackHandler, captureController);
        for (int i = 0; i < frameSlots.length; i++) {
            frameSlots[i] = new FrameCopyListener();
        }
        resultHolders.add(null);
    }

    /**
     * Clears drawCount so the first video cycle is not skipped, and runs that cycle 50 ms later.
     */
    void start() {
        drawCount = 0;
        updateScreenSize(CaptureType.Video);
        ThreadUtils.postDelayed(obtainFrameRunnable, 50L);
    }

    /**
     * Evicting the cache recycles every pooled bitmap. With lastOrientation and lastWindowHash
     * null, the next cycle neither clears the canvas nor treats orientation as changed, but it
     * does subscribe scroll listeners again.
     */
    void stop() {
        bitmapCache.evictAll();
        drawCount = 0;
        lastOrientation = null;
        lastWindowHash = null;
    }

    /**
     * Busy while scrolling or right after an orientation change. scrollGate is read under its own
     * monitor, matching the scroll listener that opens it.
     */
    private boolean isBusy() {
        synchronized (scrollGate) {
            if (scrollGate.isOpen()) return true;
        }

        return orientationGate.isOpen();
    }

    /**
     * Pooled capture target that holds either a window or a view with its Surface. Each setter
     * clears the other kind, so requestPixelCopy can tell the two apart by window != null.
     */
    private static class CaptureTarget {
        View view;
        Surface surface;
        Window window;

        void setTarget(View view, Surface surface) {
            this.view = view;
            this.surface = surface;
            this.window = null;
        }

        void setWindow(Window window) {
            this.window = window;
            this.view = null;
            this.surface = null;
        }

        /**
         * For a window target this is the decor view, which peekDecorView may return as null. For
         * a view target it is the stored view.
         */
        View getView() {
            return this.window != null ? this.window.peekDecorView() : this.view;
        }

        void clear() {
            setWindow(null);
        }
    }

    /**
     * Resets the pool index, then prefers the reflection list. It falls back to the activity's
     * window, placed in the shared one-element resultHolders list, which later cycles overwrite.
     */
    @Nullable
    private List<CaptureTarget> collectViewsToDraw(@NonNull Activity forActivity) {
        viewIndex = 0;

        List<CaptureTarget> result = getViewsFromWindowManager(forActivity);
        if (!CollectionUtils.isEmpty(result)) return result;

        // The window fallback depends on PixelCopy's Window overload, which exists from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        Window window = getActivityWindow(forActivity);
        if (window == null) return null;

        CaptureTarget viewHolder = obtainViewHolder();
        viewHolder.setWindow(window);

        resultHolders.set(0, viewHolder);
        return resultHolders;
    }

    /**
     * Returns windows bottom to top, or null when reflection is off, the lists mismatch or an
     * excluded activity is on top. An exception leaves a partial or empty list. It walks down from
     * the topmost candidate and keeps each window until it meets the first non-floating one, which
     * it also keeps. For example, candidates [activity A, dialog D] give D first, which floats,
     * then A, which does not, so the result is [A, D].
     */
    @Nullable
    private List<CaptureTarget> getViewsFromWindowManager(@NonNull Activity activity) {
        if (reflectionDisabled) return null;

        List<CaptureTarget> viewsToDraw = new LinkedList<>();
        try {
            WindowManager mgr = (WindowManager) LibraryContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);

            Object wmGlobal;
            try {
                wmGlobal = WindowReflection.getWindowGlobalField().get(mgr);
            } catch (NoSuchFieldException ex) {
                wmGlobal = null;
                // A missing field turns reflection off for good, and later cycles go straight to
                // the window fallback.
                reflectionDisabled = true;
            }
            if (wmGlobal == null) return null;

            List roots = (List) WindowReflection.getRootsField(wmGlobal).get(wmGlobal);

            List views = WindowReflection.getWindowViews(wmGlobal);
            // Root index i and view index i must describe the same window, so lists of different
            // lengths are rejected.
            if (views == null || roots == null ||  views.size() != roots.size()) return null;

            candidateViews.clear();
            collectViews(views, roots, activity, candidateViews);

            // Insert views into the list starting with the last one so z-order is preserved
            for (int i = candidateViews.size() - 1; i >= 0; i--) {
                CaptureTarget viewHolder = candidateViews.get(i);

                Context ctx = viewHolder.view.getContext();
                if (ctx == null) continue;

                // Adding at index 0 while walking down keeps the result in bottom-to-top order.
                viewsToDraw.add(0, viewHolder);

                final WindowManager.LayoutParams params = (WindowManager.LayoutParams) viewHolder.view.getLayoutParams();
                if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    Activity viewActivity = ViewUtils.findActivity(viewHolder.view);
                    // Returning null sends collectViewsToDraw to getActivityWindow, which also
                    // rejects excluded activities.
                    if (isExcludedActivity(viewActivity)) {
                        return null;
                    }

                    final ActivityThemeInfo info = getThemeInfo(viewActivity.getTheme());
                    // stop at the first non-floating window
                    if (isWindowNotFloating(info)) {
                        break;
                    }
                } else if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION && (ctx instanceof ContextThemeWrapper)) {
                    final ActivityThemeInfo info = getThemeInfo(ctx.getTheme());
                    // stop at the first non-floating window
                    if (isWindowNotFloating(info)) {
                        break;
                    }
                }
            }
            // Drops the candidate references so the scratch list holds no views until the next
            // cycle.
            candidateViews.clear();
        } catch (Exception ex) {
            Logger.error(TAG, "getViewsToDrawFromWindowManager failed", ex);
        }

        return viewsToDraw;
    }

    /**
     * Removes the cached offset of the view whose layout changed, so getViewOffset recomputes it
     * next time.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            synchronized (pointCache) {
                pointCache.remove(v);
            }
        }
    };

    /**
     * Next free pool index. collectViewsToDraw resets it to 0 at the start of each cycle.
     */
    private int viewIndex;

    /**
     * Grows the pool on demand and hands out holders in order. Holders handed out earlier in the
     * cycle stay intact until releaseViewHolders clears all of them.
     */
    private @NonNull CaptureTarget obtainViewHolder() {
        while (viewHolderPool.size() <= viewIndex) {
            viewHolderPool.add(new CaptureTarget());
        }
        CaptureTarget result = viewHolderPool.get(viewIndex);
        viewIndex++;
        return result;
    }

    private final List<CaptureTarget> viewHolderPool = new ArrayList<>();

    /**
     * Clears every holder, not only those used in the cycle. Listeners keep only rects and
     * bitmaps, so pending copies do not depend on the holders.
     */
    private void releaseViewHolders() {
        for (CaptureTarget viewHolder : viewHolderPool) {
            viewHolder.clear();
        }
    }

    /**
     * Opens scrollGate on any scroll. isBusy then makes runCaptureCycle skip copying and null the
     * timestamp until the gate closes.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            synchronized (scrollGate) {
                scrollGate.trigger(true);
            }
        }
    };

    /**
     * Removing before adding keeps at most one registration per observer when the window set
     * changes again.
     */
    private void subscribeScrollListeners(List<CaptureTarget> viewsToDraw) {
        for (CaptureTarget viewHolder : viewsToDraw) {
            View v = viewHolder.getView();
            if (v != null) {
                v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                v.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }
        }
    }

    /**
     * Entry point for the repeating video capture. runCaptureCycle, drawAndEncodeFrames or lock
     * contention posts it again.
     */
    private final @NonNull Runnable obtainFrameRunnable = new Runnable() {
        @Override
        public void run() {
            triggerFrameCapture(CaptureType.Video, false);
        }
    };

    /**
     * Builds the window list, then makes two ordering passes that move the front activity and
     * dialog owners into place.
     */
    @SuppressWarnings("unchecked")
    private void collectViews(@NonNull List views, @NonNull List roots, @NonNull Activity frontActivity, @NonNull ArrayList<CaptureTarget> result) {
        if (views.size() == 0) return;

        collectWindowSurfaces(views, roots, result);
        moveActivityViewToFront(result, frontActivity);
        reorderDialogWindows(result);
    }

    /**
     * Swaps the front activity's first base window with the last window at or after it for which
     * isAppWindow holds. For example, with [front activity, X, app window Y] indices 0 and 2 swap.
     * Nothing happens when the activity is missing or already last.
     */
    private static void moveActivityViewToFront(@NonNull ArrayList<CaptureTarget> views, @NonNull Activity frontActivity) {
        int firstActivityViewIdx = findActivityViewIndex(views, frontActivity);
        if (firstActivityViewIdx < 0 || firstActivityViewIdx >= views.size() - 1) return;
        // find the last activity view after the first one
        int lastActivityViewIdx = 0;
        for (int i = views.size() - 1; i >= firstActivityViewIdx; i--) {
            View v = views.get(i).view;
            if (isAppWindow(v)) {
                lastActivityViewIdx = i;
                break;
            }
        }

        if (lastActivityViewIdx > firstActivityViewIdx) {
            CaptureTarget temp = views.get(firstActivityViewIdx);
            views.set(firstActivityViewIdx, views.get(lastActivityViewIdx));
            views.set(lastActivityViewIdx, temp);
        }
    }

    /**
     * Moves a dialog's owning activity window in front of the dialog. For example, [dialog, its
     * activity] becomes [activity, dialog], which puts the dialog above its activity in
     * bottom-to-top order.
     */
    private static void reorderDialogWindows(@NonNull ArrayList<CaptureTarget> views) {
        for (int i = 0; i < views.size(); i++) {
            CaptureTarget holder = views.get(i);
            View view = holder.view;
            final int windowType = ((WindowManager.LayoutParams) view.getLayoutParams()).type;
            if (windowType != WindowManager.LayoutParams.TYPE_APPLICATION || !(view.getContext() instanceof ContextThemeWrapper)) continue;

            ContextThemeWrapper c = (ContextThemeWrapper) view.getContext();
            if (c.getBaseContext() instanceof Activity) {
                Activity activity = (Activity) c.getBaseContext();
                int activityIndex = findActivityViewIndex(views, activity);
                if (activityIndex > i) {
                    views.set(i, views.get(activityIndex));
                    views.set(activityIndex, holder);
                }
            }
        }
    }

    /**
     * Index of the first base-application window belonging to the activity, or -1 when there is
     * none.
     */
    private static int findActivityViewIndex(@NonNull ArrayList<CaptureTarget> views, @NonNull Activity forActivity) {
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i).view;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
            if (params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) continue;

            Activity viewActivity = ViewUtils.findActivity(v);
            if (viewActivity == forActivity) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Single-element list that holds the window-fallback target, reused every cycle.
     */
    private final List<CaptureTarget> resultHolders = new ArrayList<>();

    /**
     * Reads each root's Surface by reflection. Activity windows are sorted by the timestamp the
     * activity tracker reports for them, and activities the tracker lacks are skipped. Other
     * windows are appended with timestamp 0, so windowTimestamps stays parallel to result.
     */
    private void collectWindowSurfaces(@NonNull List views, @NonNull List roots, @NonNull ArrayList<CaptureTarget> result) {
        windowTimestamps.clear();
        instanceKeys.clear();
        LibraryContext.getInstance().getActivityTracker().collectActivityEntries(instanceKeys);

        for (int i = 0; i < views.size(); i++) {
            View view = (View) views.get(i);
            if (view == null || !(view.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;

            Object viewRoot = roots.get(i);

            Surface surface;
            try {
                Object surfaceObj = ViewReflection.getSurfaceField(viewRoot).get(viewRoot);
                if (!(surfaceObj instanceof Surface)) continue;
                surface = (Surface) surfaceObj;
            } catch (Exception ex) {
                continue;
            }

            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity activity = ViewUtils.findActivity(view);
                if (activity == null) continue;

                String key = ObjectUtils.getInstanceKey(activity);
                Long timestamp = findEntryValue(instanceKeys, key);
                if (timestamp == null) continue;

                insertViewHolder(result, windowTimestamps, view, surface, timestamp);
                continue;
            }

            CaptureTarget holder = obtainViewHolder();
            holder.setTarget(view, surface);

            result.add(holder);
            windowTimestamps.add(0L);
        }
    }

    /**
     * Inserts before the first entry whose timestamp is not smaller. For example, timestamps [3,
     * 7] and a new value of 5 give index 1 and the list [3, 5, 7]. A tie goes before the existing
     * equal entry.
     */
    private void insertViewHolder(@NonNull ArrayList<CaptureTarget> views, @NonNull ArrayList<Long> timestamps, @NonNull View view, @NonNull Surface surface, @NonNull Long timestamp) {
        int idx = 0;
        while (idx < views.size() && timestamps.get(idx) < timestamp) {
            idx++;
        }

        CaptureTarget holder = obtainViewHolder();
        holder.setTarget(view, surface);

        views.add(idx, holder);
        timestamps.add(idx, timestamp);
    }

    /**
     * Copies the topmost targets only. With five targets, startIdx is 2 and indices 2 to 4 are
     * used. drawCount is first provisional, then set to the real number of requests, which can be
     * lower when views are skipped or higher with two copies per view. Callbacks need the capture
     * lock held by this cycle, so they count against the final value. Returning true tells
     * runCaptureCycle that the last callback will schedule the next run.
     */
    private boolean captureFrames(@NonNull List<CaptureTarget> viewsToDraw, @NonNull ScreenOrientation srcOrientation, @NonNull CaptureType captureType) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, NoSuchFieldException {
        drawCount = Math.min(viewsToDraw.size(), MAX_VIEWS_TO_DRAW);
        drawnCount = 0;
        int startIdx = Math.max(0, viewsToDraw.size() - MAX_VIEWS_TO_DRAW);
        // counter is both the number of requests made and the index of the next slot.
        counter.value = 0;
        for (int i = startIdx; i < viewsToDraw.size(); i++) {
            // screen orientation was changed during the cycle, break the current cycle
            if (ScreenOrientation.fromContext(LibraryContext.getInstance().getContext()) != srcOrientation) {
                frameTimestamp = null;
                drawCount = 0;
                return false;
            }

            if (!captureViewFrame(viewsToDraw.get(i), srcOrientation, captureType, counter)) {
                // A skipped lower window is tolerated, but a failed topmost window invalidates the
                // frame.
                if (i == viewsToDraw.size() - 1) {
                    frameTimestamp = null;
                    drawCount = 0;
                    return false;
                }
            }
        }
        drawCount = counter.value;

        return true;
    }

    private final IntRef counter = new IntRef();

    /**
     * Packs size and slot index into one key. For example, 1080×1920 at index 2 gives 1080 +
     * 19,200,000 + 200,000,000 = 219,201,080.
     */
    private static Long computeBitmapKey(Rect dstRect, int n) {
        return (long)dstRect.width() + (long)dstRect.height() * 10000 + (long)n * 100000000;
    }

    /**
     * Tries indices 0 to 5 for this size and reuses the first cached bitmap that slots 0 to
     * count-1 of this cycle do not hold. At the first missing key it creates a new bitmap under
     * that key. For example, a 1080×1920 rect with frameScale 2 yields a 540×960 bitmap.
     */
    private Bitmap obtainBitmap(@NonNull Rect dstRect, int count) {
        Long key = null;
        for (int i = 0; i < MAX_FRAMES; i++) {
            key = computeBitmapKey(dstRect, i);
            Bitmap bitmap = bitmapCache.get(key);
            if (bitmap == null) break;

            boolean slotOccupied = false;
            for (int k = 0; k < count; k++) {
                if (frameSlots[k].bitmap == bitmap) {
                    slotOccupied = true;
                    break;
                }
            }
            if  (!slotOccupied) return bitmap;
        }

        // The bitmap is sized in frame pixels, not screen pixels: dstRect is divided by
        // frameScale, so PixelCopy scales its source into this smaller bitmap.
        Bitmap result = Bitmap.createBitmap(Math.round(dstRect.width() / frameScale), Math.round(dstRect.height() / frameScale), Bitmap.Config.ARGB_8888);
        bitmapCache.put(key, result);
        return result;
    }

    /**
     * Returns false when the view is not usable or shown, its surface is invalid or it has no
     * usable rect. A SurfaceView inside the window changes how the copy is made: if it is small
     * relative to the window, both the window and the SurfaceView are copied, otherwise only the
     * SurfaceView.
     */
    private boolean captureViewFrame(@NonNull CaptureTarget viewHolder, @NonNull ScreenOrientation srcOrientation, @NonNull CaptureType captureType, @NonNull IntRef counter) throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        DisplayMetrics adjustedMetrics = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getContext());

        View v = viewHolder.getView();
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0 || !ViewUtils.isLaidOutSafe(v, true) || !ViewUtils.isAttachedToWindowSafe(v) || !v.isShown()) {
            return false;
        }

        // do not capture invalid surfaces
        if (!hasValidSurface(v)) return false;

        Rect srcRect = getViewRect(v);
        if (!isFrameSizeValid(v, srcRect)) return false;
        boolean hasValidSrcRect = srcRect != null && srcRect.width() > 0 && srcRect.height() > 0;

        SurfaceView surfaceView = findSurfaceView(v);
        if (surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid() && surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {

            boolean fragmentView = false;
            float scale;
            if (hasValidSrcRect) {
                // Average of the width and height ratios, in percent. For example, a 1080×600
                // surface in a 1080×1920 rect gives (100 + 31.25) / 2 ≈ 65.6, below 85, so two
                // copies are made.
                scale = (float) surfaceView.getWidth() / srcRect.width() * 100f;
                scale = (scale + (float) surfaceView.getHeight() / srcRect.height() * 100f) / 2f;
                if (scale < 85f) {
                    fragmentView = true;
                }
            }

            // if we're trying to capture a fragmented view
            if (fragmentView) {
                requestPixelCopy(viewHolder, null, srcRect, srcOrientation, captureType, counter);

                // counter.value already points past the first request, so this is the slot the
                // SurfaceView copy will take, and its windowRect becomes that copy's destination.
                Rect windowRect = frameSlots[counter.value].getWindowRect();
                windowRect.set(srcRect);
                offsetRectToWindow(windowRect, surfaceView);

                // The SurfaceView copy is requested only when RectUtils reports its rect on
                // screen.
                if (RectUtils.isOnScreen(adjustedMetrics, windowRect)) {
                    drawCount++;
                    requestPixelCopy(null, surfaceView, windowRect, srcOrientation, captureType, counter);
                }
            } else {
                // Moves the rect to the SurfaceView's place in the window and gives it that view's
                // size.
                offsetRectToWindow(srcRect, surfaceView);
                requestPixelCopy(null, surfaceView, srcRect, srcOrientation, captureType, counter);
            }
        } else if (hasValidSrcRect) {
            requestPixelCopy(viewHolder, null, srcRect, srcOrientation, captureType, counter);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reaches the view's root by reflection and reports whether its Surface is valid. Any
     * non-Surface value counts as invalid.
     */
    private boolean hasValidSurface(View v) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {
        Object viewRoot = ViewReflection.getViewRootImplMethod().invoke(v);
        Object surfaceObj = ViewReflection.getSurfaceField(viewRoot).get(viewRoot);
        if (surfaceObj instanceof Surface) {
            return ((Surface)surfaceObj).isValid();
        }
        return false;
    }

    /**
     * Returns the cached offset, or computes one. A view without a scroll ancestor gets (0,0),
     * which is cached. Otherwise the ancestor's screen position is used, read through the shared
     * locationBuffer, and a layout listener is attached to it.
     */
    @Nullable
    private Point getViewOffset(@NonNull View v) {
        synchronized (pointCache) {
            Point viewOffset = pointCache.get(v);
            if (viewOffset != null) return viewOffset;

            View scrollContainer = ViewMaskTracker.findScrollAncestor(v);
            if (scrollContainer == null) {
                viewOffset = new Point(0, 0);
                pointCache.put(v, viewOffset);
            } else {
                scrollContainer.getLocationOnScreen(locationBuffer);
                viewOffset = new Point(locationBuffer[0], locationBuffer[1]);

                scrollContainer.removeOnLayoutChangeListener(layoutChangeListener);
                scrollContainer.addOnLayoutChangeListener(layoutChangeListener);
            }

            return viewOffset;
        }
    }

    /**
     * Cached lookup. The layout listener is attached again on each call, removed first so it is
     * never registered twice.
     */
    private SurfaceView findSurfaceView(View v) {
        SurfaceView result;
        synchronized (surfaceViewCache) {
            WeakReference<SurfaceView> wr = surfaceViewCache.get(v);
            if (wr != null) {
                return wr.get();
            }
            result = ViewUtils.getViewOfType(v, SurfaceView.class);
            surfaceViewCache.put(v, new WeakReference<>(result));
        }

        v.removeOnLayoutChangeListener(layoutListener);
        v.addOnLayoutChangeListener(layoutListener);
        return result;
    }

    /**
     * Shifts by the view's window position and replaces width and height with the view's own. For
     * example, (0,0,1080,1920) with a 1080×600 view at (0,300) becomes (0,300,1080,900).
     */
    private void offsetRectToWindow(@NonNull Rect rect, @NonNull View view) {
        view.getLocationInWindow(locationBuffer);
        rect.left += locationBuffer[0];
        rect.top += locationBuffer[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
    }

    /**
     * The bitmap is picked before counter advances, so obtainBitmap skips bitmaps held by earlier
     * slots of this cycle. Video copies report on this capturer's handler and single frames on
     * ThreadUtils' handler. SurfaceView copies are flagged and carry their scroll offset for
     * cropping.
     */
    private void requestPixelCopy(@Nullable CaptureTarget viewHolder, @Nullable SurfaceView surfaceView, @NonNull Rect dstRect, @NonNull ScreenOrientation srcOrientation, @NonNull CaptureType captureType, @NonNull IntRef counter) {
        if (viewHolder == null && surfaceView == null) return;

        final Bitmap tmpBitmap = obtainBitmap(dstRect, counter.value);
        FrameCopyListener listener = frameSlots[counter.value++];
        Handler callbackHandler = captureType == CaptureType.Video ? this.handler : ThreadUtils.getHandler();
        if (viewHolder != null) {
            listener.setup(dstRect, tmpBitmap, srcOrientation, false, null);
            if (viewHolder.window != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PixelCopy.request(viewHolder.window, tmpBitmap, listener, callbackHandler);
                }
            } else {
                PixelCopy.request(viewHolder.surface, tmpBitmap, listener, callbackHandler);
            }
        } else {
            listener.setup(dstRect, tmpBitmap, srcOrientation, true, getViewOffset(surfaceView));
            PixelCopy.request(surfaceView, tmpBitmap, listener, callbackHandler);
        }
    }

    /**
     * A missing rect is still accepted when isSwappedPair holds for the view size against the
     * frame size.
     */
    private boolean isFrameSizeValid(@NonNull View v, @Nullable Rect viewRect) {
        if (viewRect != null || isSwappedPair(v.getWidth(), frameSize.getWidth(), v.getHeight(), frameSize.getHeight())) return true;
        Logger.debug(TAG, "viewRect is null in updateFrameBitmap() method");
        return false;
    }

    /**
     * Starts from the base rect for the orientation and shifts it by the copy's rect scaled by
     * frameScale. For example, with scale 2 and dr (0,300,1080,900), top moves by 150 and the size
     * becomes 540×300. The shift is skipped when isSwappedPair holds.
     */
    private void updateFrameRect(@Nullable Rect dr, @Nullable ScreenOrientation source) {
        RectUtils.copy(source == ScreenOrientation.Landscape ? landscapeRect : portraitRect, frameRect);

        if (dr != null && !isSwappedPair(dr.width(), frameSize.getWidth(), dr.height(), frameSize.getHeight())) {
            frameRect.left += dr.left / frameScale;
            frameRect.top += dr.top / frameScale;
            frameRect.right = frameRect.left + Math.round(dr.width() / frameScale);
            frameRect.bottom = frameRect.top + Math.round(dr.height() / frameScale);
        }
    }

    /**
     * Explicit captures wait for the lock. Periodic ones try it and, when it is held, retry after
     * the frame delay. The holders and the lock are released even if the cycle throws.
     */
    private void triggerFrameCapture(@NonNull CaptureType captureType, boolean blocking) {
        if (blocking) {
            LibraryContext.getInstance().getCaptureLock().lock();
        } else {
            if (!LibraryContext.getInstance().getCaptureLock().tryLock()) {
                ThreadUtils.postDelayed(obtainFrameRunnable, getFrameDelayMs((Long) null));
                return;
            }
        }

        try {
            runCaptureCycle(captureType);
        } finally {
            releaseViewHolders();
            LibraryContext.getInstance().getCaptureLock().unlock();
        }
    }

    private void runCaptureCycle(@NonNull CaptureType captureType) {
        // Returns without reposting while copies are pending. The last callback's
        // drawAndEncodeFrames posts the next run instead.
        if ((!captureController.isActive() || drawCount > 0) && captureType == CaptureType.Video) {
            return;
        }

        releaseViewHolders();

        boolean restartCycle = false;
        try {
            // assume something went wrong until a capture time is set
            frameTimestamp = null;

            frameMeta.update(LibraryContext.getInstance());
            updateBitmap(captureType);
            // When no pixel copy is needed, the frame is stamped and the next cycle is scheduled
            // below without any copies.
            if (!frameMeta.requiresPixelCopy()) {
                if (pixelBuffer == null) {
                    updateBitmap(captureType);
                }

                frameTimestamp = System.currentTimeMillis();
                return;
            }

            Activity activity = LibraryContext.getInstance().getActivityTracker().getCurrentActivity();
            if (activity == null) {
                frameTimestamp = null;
                return;
            }

            List<CaptureTarget> viewsToDraw = collectViewsToDraw(activity);
            if (!CollectionUtils.isEmpty(viewsToDraw)) {
                // A change in window count opens windowChangeGate. The first cycle, with
                // lastViewCount -1, does not.
                if (lastViewCount != -1 && lastViewCount != viewsToDraw.size()) {
                    windowChangeGate.trigger(true);
                }
                lastViewCount = viewsToDraw.size();
                frameTimestamp = System.currentTimeMillis();

                ScreenOrientation srcOrientation = ScreenOrientation.fromContext(LibraryContext.getInstance().getContext());
                boolean orientationChanged = lastOrientation != null && srcOrientation != lastOrientation;
                // Hash over the identities of the root views in order, used to detect when the
                // window set or its order changes between cycles.
                int listHash = 1;
                for (CaptureTarget holder : viewsToDraw) {
                    listHash = 31 * listHash + System.identityHashCode(holder.getView());
                }

                // Clearing the canvas to black keeps pixels of windows that have moved or gone
                // from staying in the composed frame.
                if (captureType == CaptureType.SingleFrame || orientationChanged || lastWindowHash != null && lastWindowHash != listHash) {
                    frameCanvas.drawRGB(0, 0, 0);
                }

                // Scroll listeners are subscribed on the first cycle and whenever the window set
                // changes.
                if (lastWindowHash == null || lastWindowHash != listHash) {
                    subscribeScrollListeners(viewsToDraw);
                }

                lastOrientation = srcOrientation;
                lastWindowHash = listHash;

                if (orientationChanged) {
                    orientationGate.trigger(true);
                }

                // While busy no copies are made. The null timestamp is passed to getFrameDelayMs
                // when the next run is scheduled.
                if (isBusy()) {
                    frameTimestamp = null;
                } else {
                    restartCycle = captureFrames(viewsToDraw, srcOrientation, captureType);
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error(TAG, "mObtainNextFrameRunnable failed", ex);
            frameTimestamp = null;
        }

        // When copies are in flight, the last callback posts the next run, so it is posted here
        // only otherwise.
        if (!restartCycle) {
            ThreadUtils.postDelayed(obtainFrameRunnable, getFrameDelayMs(frameTimestamp));
        }
    }

    /**
     * Sends the current pixel buffer stamped with the current time and the flag
     * drawAndEncodeFrames passes as false set to true.
     */
    private void writeEmptyFrame() throws IOException, CaptureException {
        LibraryContext ctx = LibraryContext.getInstance();

        int oriantation = ctx.getDeviceInfoProvider().getRotation(ctx.getContext());
        DisplayMetrics adjustedMMetrics =  LibraryContext.getInstance().getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getContext());
        sink.writeFrame(pixelBuffer, frameInfo, frameMeta, System.currentTimeMillis(), true, oriantation, adjustedMMetrics);
    }

    /**
     * Runs from the last copy callback under the capture lock. It posts the next run first, so the
     * capture loop keeps going even if writing throws. Slots are drawn in bottom-to-top order, so
     * later windows paint over earlier ones.
     */
    private void drawAndEncodeFrames() throws IOException, CaptureException {
        ThreadUtils.postDelayed(obtainFrameRunnable, getFrameDelayMs(frameTimestamp));

        DisplayMetrics adjustedMetrics = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getContext());

        // A null frameTimestamp means the cycle was invalid, for example because of a failed
        // copy, an orientation change or busy scrolling, so an empty frame is written in its
        // place.
        if (frameTimestamp == null) {
            writeEmptyFrame();
        } else {
            int validCount = 0;
            for (int i = 0; i < drawCount; i++) {
                FrameCopyListener slot = frameSlots[i];
                updateFrameRect(slot.dstRect, slot.source);

                if (!slot.isValid) {
                    paint.setColor(Color.BLACK);
                    frameCanvas.drawRect(frameRect, paint);
                } else {
                    if (LibraryContext.getInstance().getOptions().getScale() < 1.0) {
                        if (drawFilter == null) {
                            drawFilter = new PaintFlagsDrawFilter(197, 0);
                        }
                        frameCanvas.setDrawFilter(drawFilter);
                    }

                    // A SurfaceView copy reaching below the display is cut at the bottom. For
                    // example, bottom 2100 with display height 1920 and scale 2 removes 90 rows
                    // from both the bitmap source and the destination.
                    if (slot.isViewCopy && slot.dstRect.bottom > adjustedMetrics.heightPixels) {
                        int overflow = Math.round((slot.dstRect.bottom - adjustedMetrics.heightPixels) / frameScale);

                        tmpSrcRect.top = 0;
                        tmpSrcRect.right = slot.bitmap.getWidth();
                        tmpSrcRect.bottom = slot.bitmap.getHeight() - overflow;

                        frameRect.bottom -= overflow;
                        frameCanvas.drawBitmap(slot.bitmap, tmpSrcRect, frameRect, paint);
                    } else if (slot.hasViewOffset() && slot.viewOffset.y > slot.dstRect.top) {
                        int offset = Math.round((slot.viewOffset.y - slot.dstRect.top) / frameScale);

                        tmpSrcRect.top = offset;
                        tmpSrcRect.bottom = slot.bitmap.getHeight();
                        tmpSrcRect.right = slot.bitmap.getWidth();

                        frameRect.top += offset;
                        frameCanvas.drawBitmap(slot.bitmap, tmpSrcRect, frameRect, paint);
                    } else {
                        // The bitmap is already at frame scale, so it is drawn unscaled at the
                        // rect's origin.
                        frameCanvas.drawBitmap(slot.bitmap, frameRect.left, frameRect.top, paint);
                    }

                    validCount++;
                }
            }

            if (validCount == 0) {
                writeEmptyFrame();
            } else if (frameMeta.requiresPixelCopy()) {
                ((Buffer) pixelBuffer).rewind();
                frameBitmap.copyPixelsToBuffer(pixelBuffer);
            }

            LibraryContext ctx = LibraryContext.getInstance();
            int oriantation = ctx.getDeviceInfoProvider().getRotation(ctx.getContext());
            sink.writeFrame(pixelBuffer, frameInfo, frameMeta, frameTimestamp, false, oriantation, adjustedMetrics);
        }
    }

    /**
     * Returns the activity's window only if the activity can be used, is not excluded, and has a
     * decor view that is attached.
     */
    private static Window getActivityWindow(@NonNull Activity activity) {
        if (ViewUtils.canBeUsed(activity) && activity.getWindow() != null) {

            if (isExcludedActivity(activity)) {
                return null;
            }

            View decorView = activity.getWindow().peekDecorView();
            if (decorView != null && ViewUtils.isAttachedToWindowSafe(decorView)) {
                return activity.getWindow();
            }
        }
        return null;
    }

    private static boolean isWindowNotFloating(ActivityThemeInfo info) {
        return !info.IsWindowFloating;
    }

    /**
     * Also drops the cached SurfaceView lookup for the view, so a later lookup searches its tree
     * again.
     */
    @Override
    protected void forgetView(View v) {
        super.forgetView(v);
        synchronized (surfaceViewCache) {
            surfaceViewCache.remove(v);
        }
    }
}
