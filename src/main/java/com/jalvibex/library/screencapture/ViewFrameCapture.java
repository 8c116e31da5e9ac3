/*
 * Renders the app's visible windows into a shared bitmap by drawing their view hierarchies in
 * software, then hands each result to a frame sink, either on a repeating video loop or as one
 * forced capture. start schedules captureFrameRunnable, and captureFrame takes the global capture
 * lock and calls doCaptureFrame. doCaptureFrame picks the windows to draw, skips the frame while a
 * scroll, touch, orientation or window-change gate is open, and lets captureViews draw each window
 * bottom to top. After each video attempt, obtainFrameRunnable copies pixels, writes the frame and
 * schedules the next attempt, so the two runnables alternate. A null frameTimestamp at the end of
 * a pass marks the frame as dropped.
 */
package com.jalvibex.library.screencapture;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.events.touch.TouchOverlay;
import com.jalvibex.library.events.touch.WindowReflection;
import com.jalvibex.library.screencapture.frame.FrameInfo;
import com.jalvibex.library.screencapture.frame.FrameMeta;
import com.jalvibex.library.screencapture.rendering.FrameRenderer;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.CoordinatorHelper;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.Throwables;
import com.jalvibex.library.util.gui.AnimatorUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.views.Gate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

class ViewFrameCapture extends FrameCapture {
    private static final String TAG = "m";

    /**
     * Touch presence gate: stateListener sets it and isBusy reads it, both synchronized on this
     * object, and while it is open frames are dropped.
     */
    private final Gate debouncer = new Gate(250L, Gate.Mode.OnFalse);

    /**
     * Set by start and cleared by drawView after its one explicit background draw, so that extra
     * draw happens once per start; volatile, so the write in start is visible to whichever thread
     * draws.
     */
    private volatile boolean started;

    /**
     * Ripples whose state was saved and blanked for the current window, paired by index with
     * rippleStates; restoreRippleStates empties it.
     */
    private final ArrayList<RippleDrawable> rippleDrawables = new ArrayList<>();
    /**
     * Pool of saved states that grows on demand and is reused across frames; only the first
     * rippleDrawables.size() entries are live.
     */
    private final ArrayList<RippleState> rippleStates = new ArrayList<>();
    /**
     * Views whose ripples had exiting animations; they are invalidated after their drawables are
     * restored so they repaint.
     */
    private final ArrayList<View> rippleViews = new ArrayList<>();
    /**
     * Sticky: once saving or restoring ripple state fails, captureViews stops touching ripples for
     * the rest of this object's life.
     */
    private boolean restoreFailed;
    /**
     * Per root view, the views to draw on their own over that root's background, filled by
     * collectSiblingViews and cleared after each draw; weak keys let removed root views drop out
     * of the map.
     */
    private final WeakHashMap<View, List<View>> overlappingViews = new WeakHashMap<>();
    /**
     * Set when an active ripple is found while the window change gate is open; captureViews then
     * drops the frame.
     */
    private boolean stopRequested;
    /**
     * Sticky after an unrecoverable failure of the reflected background draw; it turns off
     * drawView's one-time background draw.
     */
    private boolean backgroundDrawFailed;
    /**
     * Lets the reflective lookup in isAnimationRunning run only once, even if it failed.
     */
    private boolean animationHandlerInitialized;
    /**
     * Cached animation callback list read by reflection; null when the lookup failed or iterating
     * it threw.
     */
    private List<?> animationCallbacks;

    /**
     * Scratch list reused by getViewsFromWindowManager to gather and order window roots; cleared
     * before and after use.
     */
    private final ArrayList<View> windowViews = new ArrayList<>();

    /**
     * Reused bounds for each overlapping view in captureViewAndChildren.
     */
    private final Rect scratchRect = new Rect();

    /**
     * Sticky flags that turn off the reflective dependency-order read and the no-background draw
     * after they fail.
     */
    private boolean dependencySortFailed = false;
    private boolean noBackgroundDrawFailed = false;

    ViewFrameCapture(FrameSink frameSink, Handler handler, ScreenCapture parentCapture) {
        super(frameSink, handler, parentCapture);
    }

    /**
     * Marks the object started and calls updateScreenSize for video. It then schedules the first
     * capture 50 ms later and listens for touch presence, so touches feed the debouncer gate.
     */
    @Override
    public void start() {
        started = true;

        updateScreenSize(CaptureType.Video);

        ThreadUtils.postDelayed(captureFrameRunnable, 50);

        TouchOverlay touchOverlay = LibraryContext.getInstance().getTouchOverlay();
        if (touchOverlay != null) {
            touchOverlay.setPresenceListener(stateListener);
        }
    }

    /**
     * Recycles and drops the frame bitmap, and forgets the last orientation and window hash, so
     * the next capture treats the window set as new and registers scroll listeners again.
     */
    @Override
    public void release() {
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        lastOrientation = null;
        lastWindowHash = null;
    }

    @Override
    public FrameMeta getFrameMeta() {
        return frameMeta;
    }

    @Override
    public ByteBuffer getFrameBuffer() {
        return pixelBuffer;
    }

    @Override
    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    /**
     * Captures one frame synchronously, blocking on the capture lock, and returns true only if a
     * frame was produced; on API 28 and later it returns false at once. When frameMeta requires a
     * pixel copy, the bitmap is copied into pixelBuffer from its start, and rewind resets the
     * position left by an earlier copy.
     */
    @Override
    public boolean captureSingleFrame() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return false;
        }

        updateScreenSize(CaptureType.SingleFrame);

        captureFrame(CaptureType.SingleFrame, true);

        if (frameTimestamp == null) {
            return false;
        }

        if (frameMeta.requiresPixelCopy()) {
            ((Buffer) pixelBuffer).rewind();
            frameBitmap.copyPixelsToBuffer(pixelBuffer);
        }

        return true;
    }

    /**
     * Video-loop entry point: a non-forced capture that reschedules itself when the lock is busy.
     */
    private final Runnable captureFrameRunnable = new Runnable() {
        @Override
        public void run() {
            captureFrame(CaptureType.Video, false);
        }
    };

    /**
     * Posted to handler after every video capture attempt and run under the capture lock. It
     * schedules the next capture first, with getFrameDelayMs on the last timestamp, so the loop
     * goes on even if writing then throws. A captured frame is written with its own timestamp and
     * false. A dropped frame, with a null frameTimestamp, is written with the current time and
     * true and without copying pixels. When captureController is inactive, nothing is scheduled or
     * written.
     */
    private final Runnable obtainFrameRunnable = new Runnable() {
        @Override
        public void run() {
            LibraryContext.getInstance().getCaptureLock().lock();
            try {
                if (captureController.isActive()) {
                    long delay = getFrameDelayMs(frameTimestamp);
                    ThreadUtils.postDelayed(captureFrameRunnable, delay);

                    LibraryContext libraryContext = LibraryContext.getInstance();
                    int rotationDegrees = libraryContext.getDeviceInfoProvider().getRotation(libraryContext.getContext());

                    DisplayMetrics dm = libraryContext.getDeviceInfoProvider().getDisplayMetrics(LibraryContext.getInstance().getContext());

                    if (frameTimestamp != null) {
                        if (frameMeta.requiresPixelCopy()) {
                            ((Buffer) pixelBuffer).rewind();
                            frameBitmap.copyPixelsToBuffer(pixelBuffer);
                        }

                        sink.writeFrame(
                                pixelBuffer,
                                frameInfo,
                                frameMeta,
                                frameTimestamp,
                                false,
                                rotationDegrees,
                                dm);
                    } else {
                        sink.writeFrame(
                                pixelBuffer,
                                frameInfo,
                                frameMeta,
                                System.currentTimeMillis(),
                                true,
                                rotationDegrees,
                                dm);
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            } finally {
                LibraryContext.getInstance().getCaptureLock().unlock();
            }
        }
    };

    /**
     * Any scroll in a registered window triggers scrollGate, which isBusy reads.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener =
            () -> {
                synchronized (scrollGate) {
                    scrollGate.trigger(true);
                }
            };

    /**
     * True if the scroll, orientation or touch gate is open; doCaptureFrame then drops the frame.
     * The scroll and touch gates are read under their own monitors, matching the listeners that
     * set them.
     */
    private boolean isBusy() {
        boolean touchBusy;
        boolean scrollBusy;
        synchronized (scrollGate) {
            scrollBusy = scrollGate.isOpen();
        }
        synchronized (debouncer) {
            touchBusy = debouncer.isOpen();
        }
        return scrollBusy || orientationGate.isOpen() || touchBusy;
    }

    /**
     * Prefers the window list from the window manager and falls back to the resumed activity's
     * decor view alone; returns null when neither yields a view.
     */
    private List<View> getViewsToDraw(Activity activity) {
        List<View> viewsFromWindowManager = getViewsFromWindowManager(activity);
        if (!CollectionUtils.isEmpty(viewsFromWindowManager)) {
            return viewsFromWindowManager;
        }

        View decorView = getActivityDecorView(activity);
        if (decorView != null) {
            return Collections.singletonList(decorView);
        }

        return null;
    }

    /**
     * Reads the process's root views by reflection and returns the top windows down to and
     * including the first opaque one, in bottom-to-top order. Returns null when reflection is off
     * or gives no list, or when a base activity window reached in the walk belongs to an excluded
     * activity. A later exception returns whatever was collected so far.
     */
    private List<View> getViewsFromWindowManager(Activity currentActivity) {
        if (reflectionDisabled) {
            return null;
        }

        List<View> viewsList = new LinkedList<>();

        try {
            WindowManager wm = (WindowManager) LibraryContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);

            Object windowManagerObj = null;
            try {
                windowManagerObj = WindowReflection.getWindowGlobalField().get(wm);
            } catch (NoSuchFieldException ignored) {
                // A missing field turns reflection off for good, so later calls go straight to the
                // decor view fallback.
                reflectionDisabled = true;
            }

            if (windowManagerObj == null) {
                return null;
            }

            List<?> viewsObj = WindowReflection.getWindowViews(windowManagerObj);
            if (viewsObj == null) {
                return null;
            }

            windowViews.clear();
            collectViews(viewsObj, currentActivity, windowViews);

            // Walks from the top window down and prepends each one, so the result keeps
            // bottom-to-top order. For example, with [activity A with an opaque theme, floating
            // dialog D], D is added first and does not stop the walk, then A is added and ends it,
            // giving [A, D].
            for (int i = windowViews.size() - 1; i >= 0; i--) {
                View currentView = windowViews.get(i);
                Context viewContext = currentView.getContext();
                // Windows without a context are skipped and cannot end the walk.
                if (viewContext == null) {
                    continue;
                }

                viewsList.add(0, currentView);

                // The cast holds because collectWindowViews keeps only views with
                // WindowManager.LayoutParams.
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) currentView.getLayoutParams();

                if (layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    Activity viewActivity = ViewUtils.findActivity(currentView);
                    if (isExcludedActivity(viewActivity)) {
                        return null;
                    }

                    ActivityThemeInfo themeInfo = getThemeInfo(viewActivity.getTheme());

                    if (isOpaqueForTheme(currentView, themeInfo)) {
                        break;
                    }
                } else if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                    // A dialog-type window ends the walk only when its context carries a theme to
                    // test.
                    if (viewContext instanceof ContextThemeWrapper) {
                        if (isOpaqueForTheme(currentView, getThemeInfo(viewContext.getTheme()))) {
                            break;
                        }
                    }
                }
            }

            windowViews.clear();
        } catch (Exception e) {
            Logger.error(TAG, "getViewsToDrawFromWindowManager failed", e);
        }

        return viewsList;
    }

    /**
     * Removing before adding keeps one registration per tree observer when a window seen before is
     * registered again.
     */
    private void registerScrollListeners(List<View> viewsToDraw) {
        for (View view : viewsToDraw) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Builds the window list in stacking order. Activity windows are first collected in timestamp
     * order, then the current activity moves above non-app windows, then each dialog moves after
     * its own activity.
     */
    private void collectViews(List<?> viewObjects, Activity currentActivity, ArrayList<View> views) {
        if (viewObjects.size() == 0) {
            return;
        }

        collectWindowViews(viewObjects, views);
        reorderActivityWindows(views, currentActivity);
        reorderDialogWindows(views);
    }

    // Swaps the current activity window with the topmost dialog window above it
    private static void reorderActivityWindows(ArrayList<View> views, Activity currentActivity) {
        // Does nothing when the activity window is missing or already last. Scanning down from the
        // top, it finds the highest window that isAppWindow rejects; if none lies above,
        // targetIndex stays 0 and nothing swaps. For example, with [X, Cur, P, Q] where only P is
        // rejected, Cur and P swap to give [X, P, Cur, Q].
        int currentActivityIndex = indexOfActivityWindow(views, currentActivity);

        if (currentActivityIndex < 0 || currentActivityIndex >= views.size() - 1) {
            return;
        }

        int targetIndex = 0;
        for (int i = views.size() - 1; i >= currentActivityIndex; i--) {
            View view = views.get(i);
            if (!isAppWindow(view)) {
                targetIndex = i;
                break;
            }
        }

        if (targetIndex > currentActivityIndex) {
            View tempView = views.get(currentActivityIndex);
            views.set(currentActivityIndex, views.get(targetIndex));
            views.set(targetIndex, tempView);
        }
    }

    private static void reorderDialogWindows(ArrayList<View> views) {
        // push dialog windows after their activity window by swapping them
        for (int i = 0; i < views.size(); i++) {
            View viewI = views.get(i);

            if (((WindowManager.LayoutParams) viewI.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                if (viewI.getContext() instanceof ContextThemeWrapper) {
                    ContextThemeWrapper contextThemeWrapper = (ContextThemeWrapper) viewI.getContext();
                    if (contextThemeWrapper.getBaseContext() instanceof Activity) {
                        int activityWindow = indexOfActivityWindow(views, (Activity) contextThemeWrapper.getBaseContext());
                        // Only a dialog lying before its activity's window moves. For example, [D,
                        // A] becomes [A, D]; at the next index D's activity window is now earlier,
                        // so D is not swapped back.
                        if (activityWindow > i) {
                            views.set(i, views.get(activityWindow));
                            views.set(activityWindow, viewI);
                        }
                    }
                }
            }
        }
    }

    /**
     * Index of the first base application window whose activity is the same instance as the given
     * one, compared by reference, or -1.
     */
    private static int indexOfActivityWindow(ArrayList<View> views, Activity currentActivity) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity activity = ViewUtils.findActivity(view);
                if (activity == currentActivity) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Fills activeViews and windowTimestamps as parallel lists. Base activity windows go in
     * timestamp order, using the activity tracker's entries, and are dropped when no activity is
     * found or it has no entry. Every other window is appended with timestamp 0, and views that
     * are null or lack WindowManager.LayoutParams are skipped.
     */
    private void collectWindowViews(List<?> mViewObjects, ArrayList<View> activeViews) {
        windowTimestamps.clear();
        instanceKeys.clear();
        LibraryContext.getInstance().getActivityTracker().collectActivityEntries(instanceKeys);

        for (int i = 0; i < mViewObjects.size(); i++) {
            View mView = (View) mViewObjects.get(i);
            if (mView == null) {
                continue;
            }

            if (!(mView.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            if (((WindowManager.LayoutParams) mView.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity activity = ViewUtils.findActivity(mView);
                if (activity != null) {
                    String activityInstanceKey = ObjectUtils.getInstanceKey(activity);
                    // Looks up the activity's recorded timestamp by its instance key among the
                    // entries collected just above.
                    Long timestamp = findEntryValue(instanceKeys, activityInstanceKey);
                    if (timestamp != null) {
                        insertViewSorted(activeViews, windowTimestamps, mView, timestamp);
                    }
                }
            } else {
                activeViews.add(mView);
                windowTimestamps.add(0L);
            }
        }
    }

    /**
     * Inserts before the first entry whose timestamp is greater or equal, so on a tie the new view
     * goes first. For example, with timestamps [0, 5, 0], inserting 3 stops at index 1 and gives
     * [0, 3, 5, 0].
     */
    private static void insertViewSorted(ArrayList<View> activeViews, ArrayList<Long> viewTimestamps, View mView, Long timestamp) {
        int position = 0;
        for (; position < activeViews.size(); position++) {
            if (viewTimestamps.get(position) >= timestamp) break;
        }

        activeViews.add(position, mView);
        viewTimestamps.add(position, timestamp);
    }

    /**
     * Draws each window bottom to top into frameCanvas. Before each window it scans that window's
     * ripples. While the window change gate is open, an active ripple stops the pass; otherwise
     * active ripples are blanked and restored right after the window is drawn. The frame is
     * dropped on a ripple stop, when the orientation differs from orientationAtStart, or when the
     * topmost window cannot be drawn.
     */
    private void captureViews(List<View> viewsToDraw, ScreenOrientation orientationAtStart) {
        stopRequested = false;
        // Read once so every window in the pass uses the same ripple mode.
        final boolean checkForAnimation = windowChangeGate.isOpen();
        for (int i = 0; i < viewsToDraw.size(); i++) {
            if (!restoreFailed) {
                boolean stateOK = checkRipplesInHierarchy(viewsToDraw.get(i), checkForAnimation);
                restoreFailed = !stateOK;
            }

            if (stopRequested) {
                frameTimestamp = null;
                break;
            }

            ScreenOrientation orientation = ScreenOrientation.fromContext(LibraryContext.getInstance().getContext());
            // Ripples saved for this window are restored before leaving, since the break skips the
            // normal restore below.
            if (orientation != orientationAtStart) {
                frameTimestamp = null;

                if (!restoreFailed) {
                    restoreFailed = !restoreRippleStates();
                }

                break;
            }


            View rootView = viewsToDraw.get(i);
            // Fills overlappingViews for this root below API 28; the boolean result is not needed
            // here.
            findGroupForView(rootView, rootView);

            boolean viewCaptured;

            // Below API 28 the window frame comes from the decor view; from 28 on it comes from
            // getViewRect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Rect decorRect = ViewUtils.getDecorViewWinFrame(rootView);
                viewCaptured = captureViewAndChildren(rootView, decorRect, orientationAtStart);
            } else {
                Rect decorRect = getViewRect(rootView);
                viewCaptured = captureViewAndChildren(rootView, decorRect, orientationAtStart);
            }

            if (!viewCaptured) {
                if (i == viewsToDraw.size() - 1) {
                    // the topmost window was not drawn, so the frame is dropped
                    frameTimestamp = null;
                }
            }

            // Restores after every window, so saved ripple state never outlives the window it came
            // from.
            if (!restoreFailed) {
                restoreFailed = !restoreRippleStates();
            }
        }
    }

    /**
     * Depth-first search from currentView for the first CoordinatorLayout. When one is found, it
     * records the views to draw separately for desiredView and returns true, which ends the
     * search. Does nothing from API 28 on or when CoordinatorHelper reports no support.
     */
    private boolean findGroupForView(View desiredView, View currentView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }

        if (!CoordinatorHelper.supported) {
            return false;
        }

        if (currentView == null) {
            return false;
        }

        if (currentView instanceof ViewGroup && CoordinatorHelper.isCoordinatorLayout(currentView)) {
            collectSiblingViews(desiredView, (ViewGroup) currentView);
            return true;
        }
        else if (currentView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) currentView;
            for (int i = 0, viewCount = group.getChildCount(); i < viewCount; i++) {
                if (findGroupForView(desiredView, group.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Records, under desiredView, the coordinator's children plus the children of each ancestor
     * other than the branch leading down to the coordinator. If no child of the coordinator has a
     * behavior with nonzero flags, the list is emptied and the root is drawn normally.
     */
    private void collectSiblingViews(View desiredView, ViewGroup startParent) {
        List<View> overlapping = overlappingViews.get(desiredView);
        if (overlapping == null) {
            overlapping = new ArrayList<>();
            overlappingViews.put(desiredView, overlapping);
        } else {
            overlapping.clear();
        }

        boolean hasAnchoredChildren = false;
        ViewGroup parent = startParent;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            overlapping.add(childView);
            ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
            if (CoordinatorHelper.hasBehavior(layoutParams)) {
                hasAnchoredChildren |= CoordinatorHelper.getBehaviorFlags(layoutParams, 0) != 0;
            }
        }

        if (!hasAnchoredChildren) {
            overlapping.clear();
            return;
        }

        // Walks up while parents are ViewGroups, adding each ancestor's other children. When the
        // ancestor needs a dependency scan and its reflected dependency order can be read, that
        // order supplies them; otherwise they are added in child index order.
        ViewParent nextParent = startParent.getParent();
        while (nextParent instanceof ViewGroup) {
            parent = (ViewGroup) nextParent;
            boolean arrangement = CoordinatorHelper.needsDependencyScan(parent) ? !collectDependentViews(parent, startParent, overlapping) : true;
            if (arrangement) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View childView = parent.getChildAt(i);
                    if (childView != startParent) {
                        overlapping.add(childView);
                    }
                }
            }
            nextParent = parent.getParent();
            startParent = parent;
        }
    }

    /**
     * Adds the parent's dependency-sorted children except startParent and returns true. Returns
     * false without adding when the field's value is not a list; a reflection failure also turns
     * this off for good.
     */
    private boolean collectDependentViews(ViewGroup parent, View startParent, List<View> overlapping) {
        if (dependencySortFailed) {
            return false;
        }

        try {
            Field orderField = ViewReflection.getDependencySortedChildrenField(parent);
            Object objChildren = orderField.get(parent);
            if (objChildren instanceof List<?>) {
                for (View childView : (List<View>) objChildren) {
                    if (childView != startParent) {
                        overlapping.add(childView);
                    }
                }
                return true;
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Failed to process CoordinatorLayout.mDependencySortedChildren", ex);
            dependencySortFailed = true;
        }

        return false;
    }

    /**
     * Recursively scans a hierarchy's backgrounds for active ripples, only on API 21 to 27.
     * Returns false only when reflection fails, after dropping the collected lists. A stop request
     * ends the scan early but still returns true, leaving captureViews to drop the frame.
     */
    private boolean checkRipplesInHierarchy(View view, boolean willDraw) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        }

        if (view == null) {
            return true;
        }

        try {
            findRipples(view, willDraw);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to find views with animations", e);
            rippleViews.clear();
            rippleDrawables.clear();
            return false;
        }

        if (stopRequested) {
            return true;
        }

        if (!(view instanceof ViewGroup)) {
            return true;
        }

        boolean afterChildren = true;
        ViewGroup group = (ViewGroup) view;
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);

            if (!checkRipplesInHierarchy(child, willDraw)) {
                // in case of error -
                // returning early will guarantee cleanup
                afterChildren = false;
                break;
            }

            if (stopRequested) {
                break;
            }
        }

        return afterChildren;
    }

    /**
     * Only the view's background drawable is examined.
     */
    private void findRipples(View view, boolean willDraw) throws NoSuchFieldException, IllegalAccessException {
        Drawable background = view.getBackground();
        findRipplesInDrawable(view, background, willDraw);
    }

    /**
     * Unwraps container drawables recursively until it reaches a RippleDrawable. A ripple counts
     * as active when either of its two active flags is set or its exiting-ripple count is
     * positive. If willDraw is true, an active ripple requests a stop; otherwise its state is
     * saved and blanked, so this frame draws it without the ripple.
     */
    private void findRipplesInDrawable(View view, Drawable background, boolean willDraw) throws NoSuchFieldException, IllegalAccessException {
        if (background == null) {
            return;
        }

        if (background instanceof RippleDrawable) {
            RippleDrawable drawable = (RippleDrawable)background;

            Field rippleFieldActive = ViewReflection.getRippleActiveField();
            Field rippleBackgroundFieldActive = ViewReflection.getBackgroundActiveField();
            int rippleCount = ViewReflection.getExitingRipplesCountField().getInt(drawable);

            if (rippleFieldActive.getBoolean(drawable) || rippleBackgroundFieldActive.getBoolean(drawable) || rippleCount > 0) {
                if (willDraw) {
                    stopRequested = true;
                    return;
                }

                rippleDrawables.add(drawable);
                RippleState rippleState = getRippleState(rippleDrawables.size() - 1);
                rippleState.saveRippleState(drawable);

                // Only views with exiting ripples need invalidating after restore.
                if (rippleCount > 0) {
                    rippleViews.add(view);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && background instanceof DrawableWrapper) {
            findRipplesInDrawable(view, ((DrawableWrapper) background).getDrawable(), willDraw);
        } else if (background instanceof InsetDrawable) {
            findRipplesInDrawable(view, ((InsetDrawable) background).getDrawable(), willDraw);
        } else if (background instanceof ClipDrawable && background.getConstantState() != null) {
            // The wrapped drawable is read from the clip's constant state through a reflected
            // field; a null field ends the search.
            Field clipWrappedDrawable = ViewReflection.getClipDrawableWrappedDrawableField(background.getConstantState().getClass());
            if (clipWrappedDrawable == null) {
                return;
            }

            Object objDrawable = clipWrappedDrawable.get(background.getConstantState());
            if (objDrawable instanceof Drawable) {
                findRipplesInDrawable(view, (Drawable)objDrawable, willDraw);
            }
        } else if (background instanceof RotateDrawable) {
            findRipplesInDrawable(view, ((RotateDrawable) background).getDrawable(), willDraw);
        } else if (background instanceof ScaleDrawable) {
            findRipplesInDrawable(view, ((ScaleDrawable) background).getDrawable(), willDraw);
        } else if (background instanceof LayerDrawable) {
            // Every layer is searched, so one drawable can add several ripples.
            LayerDrawable d = (LayerDrawable) background;
            for (int i = 0; i < d.getNumberOfLayers(); i++) {
                Drawable layer = d.getDrawable(i);
                findRipplesInDrawable(view, layer, willDraw);
            }
        }
    }

    /**
     * Grows the pool until index exists and returns that slot; for example, with 2 pooled states,
     * index 3 adds two more.
     */
    private RippleState getRippleState(int index) {
        while (index >= rippleStates.size()) {
            rippleStates.add(new RippleState());
        }

        return rippleStates.get(index);
    }

    /**
     * Snapshot of a RippleDrawable's two active flags and two ripple objects, read through
     * reflection.
     */
    private static class RippleState {
        Object savedStateObject;
        Object savedMaskObject;
        boolean savedFlagOne;
        boolean savedFlagTwo;

        /**
         * Each value is read before it is cleared. Flags are set false and objects null, so the
         * drawable draws no ripple until restoreRippleState writes them back.
         */
        void saveRippleState(RippleDrawable drawable) throws NoSuchFieldException, IllegalAccessException {
            savedFlagOne = ViewReflection.getRippleActiveField().getBoolean(drawable);
            ViewReflection.getRippleActiveField().setBoolean(drawable, false);

            savedFlagTwo = ViewReflection.getBackgroundActiveField().getBoolean(drawable);
            ViewReflection.getBackgroundActiveField().setBoolean(drawable, false);

            savedStateObject = ViewReflection.getRippleField().get(drawable);
            ViewReflection.getRippleField().set(drawable, null);

            savedMaskObject = ViewReflection.getRippleBackgroundField().get(drawable);
            ViewReflection.getRippleBackgroundField().set(drawable, null);
        }

        /**
         * Writes back the four saved values; it must be given the same drawable that was saved.
         */
        void restoreRippleState(RippleDrawable drawable) throws NoSuchFieldException, IllegalAccessException {
            ViewReflection.getRippleActiveField().setBoolean(drawable, savedFlagOne);
            ViewReflection.getBackgroundActiveField().setBoolean(drawable, savedFlagTwo);

            ViewReflection.getRippleField().set(drawable, savedStateObject);
            ViewReflection.getRippleBackgroundField().set(drawable, savedMaskObject);
        }
    }

    /**
     * Restores every saved ripple in index order and invalidates views with exiting ripples so
     * they repaint. The lists are cleared in finally, even after a failure, and false is returned
     * so the caller stops touching ripples; outside API 21 to 27 nothing is done.
     */
    private boolean restoreRippleStates() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        }

        try {
            for (int i = 0; i < rippleDrawables.size(); i++) {
                RippleDrawable rippleDrawable = rippleDrawables.get(i);
                RippleState rippleState = rippleStates.get(i);
                rippleState.restoreRippleState(rippleDrawable);
            }

            for (int i = 0; i < rippleViews.size(); i++) {
                rippleViews.get(i).invalidate();
            }

        } catch (Exception ex) {
            Logger.error(TAG, "Failed to restore views state", ex);
            return false;
        } finally {
            rippleDrawables.clear();
            rippleViews.clear();
        }

        return true;
    }

    /**
     * Moves rect's top-left corner from root coordinates to view's position by adding the left and
     * top of view and of each ancestor below root. For example, a view at left 10 inside a parent
     * at left 20 under root turns left 0 into 30. Right and bottom are left unchanged, and the
     * walk also stops at the first parent that is not a View.
     */
    private void offsetRectToView(View root, View view, Rect rect) {
        if (view == root) {
            return;
        }

        View current = view;
        do {
            rect.top += current.getTop();
            rect.left += current.getLeft();
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            }
            else {
                break;
            }
        } while (current != root);
    }

    /**
     * Draws the root normally when it has no overlapping views. Otherwise the root is drawn with
     * checkAnim true, which draws only its background, and each overlapping view is then drawn in
     * its own rect. For example, with originalRect (0, 0, 1080, 1920) and a 1080 by 300 view at
     * top 200, the rect becomes (0, 200, 1080, 500). Only the overlap results decide the return
     * value, and the list is cleared for the next frame.
     */
    private boolean captureViewAndChildren(View rootView, Rect originalRect, ScreenOrientation orientation) {
        List<View> overlapping = overlappingViews.get(rootView);
        boolean noOverlapping = CollectionUtils.isEmpty(overlapping);
        boolean captured = captureViewAndChildrenBounds(rootView, originalRect, orientation, !noOverlapping);

        if (noOverlapping) {
            return captured;
        }

        boolean overlapCaptured = false;
        for (int i = 0; i < overlapping.size(); i++) {
            View overlapView = overlapping.get(i);
            scratchRect.set(originalRect);
            offsetRectToView(rootView, overlapView, scratchRect);
            scratchRect.right = scratchRect.left + overlapView.getWidth();
            scratchRect.bottom = scratchRect.top + overlapView.getHeight();

            overlapCaptured |= captureViewAndChildrenBounds(overlapView, scratchRect, orientation, false);
        }

        overlapping.clear();
        return overlapCaptured;
    }

    /**
     * Returns false for views that are empty, not laid out, detached or not shown. Otherwise it
     * positions frameRect, prepares frameCanvas and draws, returning true after a normal draw or
     * after a successful redraw on the hardware bitmap error.
     */
    private boolean captureViewAndChildrenBounds(View view, Rect viewRect, ScreenOrientation orientation, boolean checkAnim) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }

        if (!ViewUtils.isLaidOutSafe(view, true) || !ViewUtils.isAttachedToWindowSafe(view)) {
            return false;
        }

        if (!view.isShown()) {
            // invisible to user
            return false;
        }

        if (!updateFrameBounds(view, viewRect, orientation)) {
            return false;
        }

        int savedState = prepareCanvas(frameCanvas, view);
        try {
            try {
                drawView(view, checkAnim, frameCanvas);
            } catch (Exception ex) {
                // Software canvases cannot draw hardware bitmaps, so on that error the bitmap is
                // erased to transparent and the view is redrawn into it through a FrameRenderer
                // canvas, which is released afterwards. Any other error is logged and rethrown to
                // doCaptureFrame.
                if("Software rendering doesn't support hardware bitmaps".equals(ex.getMessage())) {
                    FrameRenderer renderer = new FrameRenderer();
                    try {
                        frameBitmap.eraseColor(0);
                        Canvas frame = renderer.beginFrame(frameBitmap);
                        prepareCanvas(frame, view);
                        drawView(view, checkAnim, frame);
                        renderer.endFrame();
                    } finally {
                        renderer.release();
                    }
                } else {
                    Logger.error(TAG, "view draw failed", ex);
                    throw ex;
                }
            }
        } finally {
            // Restores frameCanvas to its state before prepareCanvas, even when drawing throws.
            frameCanvas.restoreToCount(savedState);
        }

        return true;
    }

    /**
     * With checkAnim, only the background is drawn. Otherwise the children-only draw is tried
     * first. When it draws nothing, the first full draw after start is preceded by one explicit
     * background draw, unless that has failed for good, and then view.draw runs.
     */
    private void drawView(View view, boolean checkAnim, Canvas frame) {
        if (checkAnim) {
            drawViewBackground(view, frame);
        } else {
            boolean drawn = drawViewWithoutBackground(view, frame);
            if (!drawn) {
                if (started && !backgroundDrawFailed) {
                    drawViewBackground(view, frame);
                    started = false;
                }

                view.draw(frame);
            }
        }
    }

    /**
     * Saves the canvas and maps view coordinates into frameRect inside the bitmap; the caller
     * restores with the returned count. The translation runs after scaling, so it is given in view
     * units: with frameScale 2 and frameRect.left 50, translating by 100 view units moves 50
     * bitmap pixels.
     */
    private int prepareCanvas(Canvas frameCanvas, View view) {
        int savedState = frameCanvas.save();
        frameCanvas.scale(1f / frameScale, 1f / frameScale);
        frameCanvas.translate(frameRect.left * frameScale,
                frameRect.top * frameScale);

        // A draw filter is installed only when the configured scale is below 1; it is created once
        // and reused.
        if (LibraryContext.getInstance().getOptions().getScale() < 1) {
            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(197, 0);
            }

            frameCanvas.setDrawFilter(drawFilter);
        }

        // draws view background color if it was set in the code
        int backgroundColor = view.getDrawingCacheBackgroundColor();
        // A color of 0 means none was set, so nothing is filled.
        if (backgroundColor != 0) {
            int origColor = paint.getColor();
            paint.setColor(backgroundColor);
            frameCanvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
            paint.setColor(origColor);
        }

        return savedState;
    }

    // When private flag 0x80 is set, draws only the view's children and overlay
    // through reflection instead of calling draw()
    private boolean drawViewWithoutBackground(View view, Canvas canvas) {
        // Runs only up to API 28. It returns true only when the flag matches on API 18 or later,
        // and unrecoverable errors turn it off for good.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return false;
        }

        if (noBackgroundDrawFailed) {
            return false;
        }

        try {
            int flags = (Integer) ViewReflection.getPrivateFlagsField().get(view);

            if ((flags & ~0x600000 & 0x80) == 128) {
                ViewReflection.getDispatchDrawMethod().invoke(view, canvas);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Method overlayIsEmptyMethod = ViewReflection.getOverlayIsEmptyMethod();
                    // The overlay's view is drawn only when the overlay exists and reports itself
                    // not empty.
                    if (view.getOverlay() != null && !(Boolean) overlayIsEmptyMethod.invoke(view.getOverlay())) {
                        ((View) ViewReflection.getOverlayViewMethod().invoke(view.getOverlay())).draw(canvas);
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to draw view without background.", e);

            if (Throwables.isUnrecoverable(e)) {
                noBackgroundDrawFailed = true;
            }
        }

        return false;
    }

    /**
     * Draws only the view's background through a reflected method; errors are logged, and an
     * unrecoverable one sets backgroundDrawFailed.
     */
    private void drawViewBackground(View view, Canvas canvas) {
        try {
            Method drawBackgroundMethod = ViewReflection.getDrawBackgroundMethod();
            drawBackgroundMethod.invoke(view, canvas);
        } catch (Exception ex) {
            Logger.error(TAG, "Failed to draw view background.", ex);

            if (Throwables.isUnrecoverable(ex)) {
                backgroundDrawFailed = true;
            }
        }
    }

    /**
     * Resets frameRect to the base rect for the orientation, then shifts and sizes it to viewRect
     * scaled down by frameScale. For example, with frameScale 2, a base rect at (0, 0) and
     * viewRect (100, 200, 600, 1000), frameRect becomes (50, 100, 300, 500). When isSwappedPair
     * holds for the sizes, the base rect is kept, and a null viewRect is accepted only in that
     * case.
     */
    private boolean updateFrameBounds(View view, Rect viewRect, ScreenOrientation orientation) {
        RectUtils.copy(orientation == ScreenOrientation.Landscape ? landscapeRect : portraitRect, frameRect);

        if (viewRect == null) {
            if (!isSwappedPair(view.getWidth(), frameSize.getWidth(), view.getHeight(), frameSize.getHeight())) {
                Logger.warn(TAG, "viewRect is null in updateFrameBitmap() method");
                return false;
            }
        } else {
            if (!isSwappedPair(viewRect.width(), frameSize.getWidth(), viewRect.height(), frameSize.getHeight())) {
                frameRect.left = (int) (frameRect.left + viewRect.left / frameScale);
                frameRect.top = (int) (frameRect.top + viewRect.top / frameScale);
                frameRect.right = frameRect.left + Math.round(viewRect.width() / frameScale);
                frameRect.bottom = frameRect.top + Math.round(viewRect.height() / frameScale);
            }
        }

        return true;
    }

    /**
     * Forced captures block on the shared capture lock, while video captures only try it. The lock
     * is released in finally, and a retry's delay comes from getFrameDelayMs with no timestamp.
     */
    private void captureFrame(CaptureType captureType, boolean force) {
        if (force) {
            LibraryContext.getInstance().getCaptureLock().lock();
        } else {
            // lock is busy: retry later instead of blocking
            if (!LibraryContext.getInstance().getCaptureLock().tryLock()) {
                long delay = getFrameDelayMs(null);
                ThreadUtils.postDelayed(captureFrameRunnable, delay);
                return;
            }
        }

        try {
            doCaptureFrame(captureType);
        } finally {
            LibraryContext.getInstance().getCaptureLock().unlock();
        }
    }

    /**
     * Returns before the try when the video loop is inactive, so obtainFrameRunnable is not posted
     * and the loop ends there. On every other path, video captures post obtainFrameRunnable in
     * finally, even after an error, and frameTimestamp stays null when the frame is dropped.
     */
    private void doCaptureFrame(CaptureType captureType) {
        if (!captureController.isActive() && captureType == CaptureType.Video) {
            return;
        }

        try {
            frameTimestamp = null;
            frameMeta.update(LibraryContext.getInstance());

            updateBitmap(captureType);

            // When frameMeta needs no pixel copy, nothing is drawn here. The frame is marked with
            // the current time, and updateBitmap is called again if the bitmap is still missing.
            if (!frameMeta.requiresPixelCopy()) {
                if (frameBitmap == null) {
                    updateBitmap(captureType);
                }

                frameTimestamp = System.currentTimeMillis();

                return;
            }

            // A running finite animation drops the frame.
            if (isAnimationRunning()) {
                frameTimestamp = null;
                return;
            }

            Activity resumedActivity = LibraryContext.getInstance().getActivityTracker().getResumedActivity();
            if (resumedActivity == null) {
                frameTimestamp = null;
                return;
            }

            List<View> viewsToDraw = getViewsToDraw(resumedActivity);

            // frameTimestamp is still null here, so the frame is dropped.
            if (CollectionUtils.isEmpty(viewsToDraw)) {
                // no views to draw
                return;
            }

            // window count changed - trigger the window change gate
            if(lastViewCount != -1 && lastViewCount != viewsToDraw.size()) {
                windowChangeGate.trigger(true);
            }

            // A lastViewCount of -1 means no earlier count, so the first frame never triggers the
            // gate. While it is open, captureViews stops on active ripples instead of hiding them.
            lastViewCount = viewsToDraw.size();

            frameTimestamp = System.currentTimeMillis();

            ScreenOrientation orientation = ScreenOrientation.fromContext(LibraryContext.getInstance().getContext());
            // The list hash combines its views' hashes in order, so a changed window set or order
            // usually changes it.
            int currentWindowsHashCode = viewsToDraw.hashCode();

            boolean orientationChanged = lastOrientation != null && orientation != lastOrientation;

            // The canvas is cleared to black for single frames, after an orientation change, or
            // when the window hash changed, so pixels from earlier windows do not remain.
            if (captureType == CaptureType.SingleFrame || orientationChanged
                    || lastWindowHash != null && lastWindowHash != currentWindowsHashCode) {
                // on orientation change buffer must be cleared before frame update is captured
                frameCanvas.drawRGB(0, 0, 0);
            }

            if (lastWindowHash == null || lastWindowHash != currentWindowsHashCode) {
                // re-register scroll listeners when the window list changes
                registerScrollListeners(viewsToDraw);
            }

            lastOrientation = orientation;
            lastWindowHash = currentWindowsHashCode;

            // Triggered before the isBusy check below, which reads orientationGate.
            if (orientationChanged) {
                orientationGate.trigger(true);
            }

            if (isBusy()) {
                frameTimestamp = null;
                return;
            }

            captureViews(viewsToDraw, orientation);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "mObtainNextFrameRunnable failed", e);

            frameTimestamp = null;
        } finally {
            if (captureType == CaptureType.Video) {
                // Posted even when the capture failed or was dropped, so obtainFrameRunnable can
                // report the frame and schedule the next capture while capture stays active.
                handler.post(obtainFrameRunnable);
            }
        }
    }

    /**
     * Reports whether a finite, unfinished animation is running, only on API 21 to 27. The
     * handler's callback list is read by reflection once and cached. If that lookup or a later
     * iteration fails, the check returns false from then on.
     */
    private boolean isAnimationRunning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }

        if (!animationHandlerInitialized) {
            try {
                Class animHandlerClass = Class.forName("android.animation.AnimationHandler");
                Method getInstanceMethod = animHandlerClass.getMethod("getInstance");
                Object getInstanceObj = getInstanceMethod.invoke(animHandlerClass);

                Field mAnimationCallbacksField = Throwables.findField(animHandlerClass, "mAnimationCallbacks");
                mAnimationCallbacksField.setAccessible(true);
                Object animationCallbacksObj = mAnimationCallbacksField.get(getInstanceObj);

                if (animationCallbacksObj instanceof List<?>) {
                    animationCallbacks = (List<?>) animationCallbacksObj;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to initialize AnimationHandler.", e);
            }

            animationHandlerInitialized = true;
        }

        List<?> callbacks = animationCallbacks;
        if (callbacks != null) {
            try {
                for (Object animObj : callbacks) {
                    // A value animator counts when it does not repeat forever, its play time is
                    // under its total duration, and it has listeners whose first entry is not the
                    // excluded progress bar class.
                    if (animObj instanceof ValueAnimator) {
                        ValueAnimator valueAnimator = (ValueAnimator) animObj;
                        // animators of CircularProgressBar are not counted
                        if (valueAnimator.getRepeatCount() != ValueAnimator.INFINITE
                                && valueAnimator.getCurrentPlayTime() < AnimatorUtils.getTotalDuration(valueAnimator)
                                && valueAnimator.getListeners() != null
                                && valueAnimator.getListeners().size() > 0
                                && !valueAnimator.getListeners().get(0).getClass().getName().contains("com.mikhaellopez.circularprogressbar.CircularProgressBar")) {
                            return true;
                        }
                    } else if (animObj instanceof AnimatorSet) {
                        AnimatorSet animatorSet = (AnimatorSet) animObj;
                        if (hasFiniteAnimation(animatorSet)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to invoke getAnimationCountMethod()", e);
                animationCallbacks = null;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any nested ValueAnimator does not repeat infinitely, searching
     * nested sets depth first; null, empty or all-infinite sets give false. For example,
     * [infinite, finite] returns true at the second child.
     */
    private static boolean hasFiniteAnimation(AnimatorSet animatorSet) {
        if (animatorSet == null) {
            return false;
        }
        ArrayList<Animator> childAnimations = animatorSet.getChildAnimations();
        boolean hasFiniteChildren = false;
        for (int i = 0; i < childAnimations.size(); i++) {
            Animator animator = childAnimations.get(i);
            if (animator instanceof AnimatorSet) {
                hasFiniteChildren |= hasFiniteAnimation((AnimatorSet) animator);
            } else if (animator instanceof ValueAnimator) {
                // The first child whose repeat count is not INFINITE makes the method return true.
                boolean finite = ((ValueAnimator) animator).getRepeatCount() != ValueAnimator.INFINITE;
                hasFiniteChildren |= finite;
            }

            if (hasFiniteChildren) {
                return true;
            }
        }

        return false;
    }

    /**
     * Feeds touch presence into the debouncer under its monitor, for isBusy to read.
     */
    private final TouchOverlay.TouchPresenceListener stateListener = state -> {
        synchronized (debouncer) {
            debouncer.set(state);
        }
    };

    /**
     * Returns the activity's decor view only when the activity is usable, has a window and is not
     * excluded, and the view exists and is attached; otherwise null.
     */
    private static View getActivityDecorView(Activity activity) {
        if (!ViewUtils.canBeUsed(activity)) {
            return null;
        }

        if (activity.getWindow() == null) {
            return null;
        }

        if (isExcludedActivity(activity)) {
            return null;
        }

        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            return null;
        }

        if (!ViewUtils.isAttachedToWindowSafe(decorView)) {
            return null;
        }

        // disable the decor view's drawing cache
        if (decorView.isDrawingCacheEnabled()) {
            decorView.setDrawingCacheEnabled(false);
        }

        return decorView;
    }

    /**
     * A window counts as opaque only when its theme is not floating and it is either not
     * translucent or its view has a solid background. For example, a translucent, non-floating
     * theme with a solid view background is opaque.
     */
    private static boolean isOpaqueForTheme(View view, ActivityThemeInfo themeInfo) {
        boolean viewHasSolidBackground = ViewUtils.hasSolidBackground(view, false);

        boolean isNotTranslucent = !(themeInfo.IsWindowTranslucent && !viewHasSolidBackground);
        boolean isNotFloating = !themeInfo.IsWindowFloating;

        return isNotTranslucent && isNotFloating;
    }
}
