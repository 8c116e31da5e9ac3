package com.jalvibex.library.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.RecordingSettings;
import com.jalvibex.library.WindowSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.network.ajax.JsNetworkListener;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.TraceLog;
import com.jalvibex.library.util.ViewChecks;
import com.jalvibex.library.util.ViewFilter;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.webview.WebViewInjector;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Main class for collecting data about view states and generating mask regions for current frame based on
 * currently tracked state and previously collected states.
 */
public class ViewMaskTracker {
    private static final String logTag = "j";

    /**
     * View metadata is stored in a map where the view is the key.
     *
     * Contains a view's layout along with additional data such as mask requirements.
     * Access to it is synchronized by {@link ViewMaskTracker#stateLock}.
     */
    private final WeakHashMap<View, TrackerBase> viewStates = new WeakHashMap<>();
    private final WeakHashMap<View, ViewSnapshot> scrollViewInfos = new WeakHashMap<>();

    // Metadata for the root views of tracked views.
    private final WeakHashMap<View, RectHistory> rootViewInfos = new WeakHashMap<>();

    private final List<TimedEntry<Rect>> keyboardRectHistory = new LinkedList<>();
    private final ArrayList<ScrollFrame> scratchStates = new ArrayList<>();
    private final Object stateLock = new Object();

    // Scratch objects that only exist to reduce allocation amount
    private final int[] locationBuffer = new int[2];
    private final Point scrollPoint = new Point();
    private final Rect visibleFrame = new Rect();
    private final Rect keyboardRect = new Rect();
    private final HashMap<View, Rect> viewRectCache  = new HashMap<>();
    private final ArrayList<Rect> collectedRects = new ArrayList<>();
    private final ArrayList<Rect> maskRects = new ArrayList<>();

    private AppBarOffsetListener offsetWatcher;
    private long lastLayoutTime = 0;
    private long lastWindowCheck;
    private final Object timeLock = new Object();

    private Long keyboardHiddenTime;
    private Integer scrollThresholdPx;
    private Integer keyboardOffsetPx;
    private Boolean softKeyboardShown;
    private JsNetworkListener ajaxEventHandler;

    // Filters for detecting special windows
    private final ViewFilter<View> primaryFilter = new ViewFilter<View>() {
        @Override
        public boolean matches(View view) {
            return ViewChecks.isPrimaryWindowView(view);
        }
    };

    private final ViewFilter<View> secondaryFilter = new ViewFilter<View>() {
        @Override
        public boolean matches(View view) {
            return ViewChecks.isSecondaryWindowView(view);
        }
    };

    // Change listener for tracked views to trigger layout update
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom,
                                   final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            try {
                // Keyboard state is recomputed only for layouts with nonzero right and bottom
                // edges.
                if (right != 0 && bottom != 0) {
                    // update the keyboard state
                    LibraryContext context = LibraryContext.getInstance();
                    DisplayMetrics m = context.getDeviceInfoProvider().getScreenMetrics(context.getContext());
                    updateKeyboardRects(view, m);
                }

                // The state is recorded right away and again in a posted task, so the frame after
                // the layout pass settles is also captured.
                lastLayoutTime = System.currentTimeMillis();
                TrackerBase currentInfo;
                synchronized (stateLock) {
                    currentInfo = viewStates.get(view);
                }
                updateViewState(view, currentInfo);

                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lastLayoutTime = System.currentTimeMillis();
                            TrackerBase info;
                            synchronized (stateLock) {
                                info = viewStates.get(view);
                            }

                            updateViewState(view, info);

                            if (info != null)
                                info.onBoundsChanged(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                        } catch(Exception | OutOfMemoryError e){
                            Logger.error(logTag, "Failed to handle layout change event.", e);
                        }
                    }
                });

                // Keeps the root view frame current for multi-window masking; it does nothing
                // unless multi-window is enabled.
                updateWebViewState(view);
            }
            catch(Exception | OutOfMemoryError e){
                Logger.error(logTag, "Failed to register touch event.", e);
            }
        }
    };

    // Change listener for tracked ScrollViews, used to get layout info
    private final View.OnLayoutChangeListener scrollLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (stateLock){
                            ViewSnapshot scrollInfo = scrollViewInfos.get(view);
                            if (scrollInfo == null) {
                                Logger.debug(logTag, "Didn't find scroll view in mScrollViewToInfoMap map " +
                                        "in mScrollViewLayoutChangeListener.");
                                return;
                            }

                            // This runs on a posted task, so the scroll view may have been
                            // untracked or collected in the meantime; the lookup above guards
                            // that.
                            updateViewState(view, scrollViewInfos.get(view));
                        }
                    }
                    catch(Exception | OutOfMemoryError e){
                        Logger.error(logTag, "Failed to handle ScrollView layout change event.", e);
                    }
                }
            });
        }
    };

    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener =
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            long now = System.currentTimeMillis();
            synchronized (stateLock) {
                for (Map.Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                    // Views with MaskMode.None take no part in focus tracking.
                    if (entry.getValue().maskMode == MaskMode.None)
                        continue;

                    // The focus-lost time is kept so the view can still count as relevant for a
                    // while after losing focus.
                    if (entry.getKey() == oldFocus) {
                        entry.getValue().focusLostTime = now;
                        entry.getValue().hasFocus = false;
                    } else if (entry.getKey() == newFocus) {
                        entry.getValue().focusLostTime = null;
                        entry.getValue().hasFocus = true;
                    }
                }
            }
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        private final HashSet<View> scrolledViews = new HashSet<>();

        @Override
        public void onScrollChanged() {
            try {
                scrolledViews.clear();
                synchronized (stateLock) {
                    // find all ScrollViews that have been scrolled
                    for (Entry<View, ViewSnapshot> entry : scrollViewInfos.entrySet()) {
                        Point lastScrollPoint = entry.getValue().position;
                        View view = entry.getKey();

                        // check whether we've crossed the scroll threshold
                        if (lastScrollPoint == null ||
                                chebyshevDistance(view.getScrollX(), view.getScrollY(), lastScrollPoint.x, lastScrollPoint.y) >=
                                        getScrollThresholdPx()) {
                            // it's time to update the state
                            if (lastScrollPoint == null) {
                                lastScrollPoint = new Point();
                                entry.getValue().position = lastScrollPoint;
                            }

                            // update the stored value
                            lastScrollPoint.x = view.getScrollX();
                            lastScrollPoint.y = view.getScrollY();

                            // add it to the update list
                            scrolledViews.add(view);
                        }
                    }

                    // go through each tracked view and check if it's part of a scroll view
                    for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                        // Every tracked view refreshes its scroll on each scroll event, even when
                        // its scroll parent did not move.
                        entry.getValue().refreshScroll();

                        // check if the view that was updated is a scroll view for the current tracked view
                        View scrollView = entry.getValue().getScrollView();
                        if (scrollView != null && scrolledViews.contains(scrollView))
                            updateViewState(entry.getKey(), entry.getValue());
                    }
                }
                scrolledViews.clear();
            }
            catch(Exception | OutOfMemoryError e){
                Logger.error(logTag, "Failed to register touch event.", e);
            }
        }
    };

    private final NotOnlyDialogClosedListener dialogClosedListener = new NotOnlyDialogClosedListener() {
        @Override
        public void onNotOnlyDialogClosed() {
            refreshAllStates();
        }
    };

    /**
     * Initializes ViewMaskTracker with given {@see JalvibexState}.
     * If scroll offset tracking is enabled, initializes an
     * {@see AppBarOffsetListener} to track scroll offsets of watched views.
     * Subscribes the tracker to dialog closing events to trigger refresh.
     *
     * @param jalvibexState Provided JalvibexState.
     */
    public ViewMaskTracker(JalvibexState jalvibexState) {
        if (ViewChecks.scrollOffsetTrackingEnabled){
            initScrollOffsetWatcher();
        }

        jalvibexState.setNotOnlyDialogClosedListener(dialogClosedListener);
    }

    /**
     * Adds a view region for the current frame to mask.
     *
     * @param rectangle Rectangle that will be masked.
     */
    public void addMaskRect(Rect rectangle){
        if (rectangle == null)
            return;

        // The rect is normalized before the sign checks, and the caller's Rect object itself is
        // stored.
        RectUtils.normalize(rectangle, 0);

        if (rectangle.top > rectangle.bottom) {
            Log.w(Jalvibex.LOG_TAG,StringUtils.formatWithDefaultLocale("Given {0} has negative height",
                        rectangle));
            return;
        }

        if (rectangle.left > rectangle.right) {
            Log.w(Jalvibex.LOG_TAG, StringUtils.formatWithDefaultLocale("Given {0} has negative width",
                        rectangle));
            return;
        }

        synchronized (maskRects) {
            // Do nothing if the rect is already contained in the list.
            if (indexOfRect(maskRects, rectangle) < 0) {
                maskRects.add(rectangle);
            }
        }
    }

    /**
     * Removes already added mask region rectangle for current frame.
     *
     * @param rectangle Rectangle that will no longer be masked.
     */
    public void removeMaskRect(Rect rectangle){
        if (rectangle == null)
            return;

        synchronized (maskRects){
            int i = indexOfRect(maskRects, rectangle);
            if (i >= 0) {
                maskRects.remove(i);
            }
        }
    }

    /**
     * Clears all data about added mask regions.
     */
    public void clearMaskRects(){
        synchronized (maskRects){
            maskRects.clear();
        }
    }

    /**
     * Getter for all added manual mask regions.
     *
     * @return New {@see ArrayList} with the existing mask rectangles.
     */
    public ArrayList<Rect> getMaskRects(){
        // The list is copied, but the Rect objects are the same instances as the stored ones.
        ArrayList<Rect> copy = new ArrayList<Rect>();

        synchronized (maskRects){
            copy.addAll(maskRects);
        }

        return copy;
    }

    private int indexOfRect(ArrayList<Rect> list, Rect rectangle){
        if (list == null)
            return -1;

        for (int i = 0; i < list.size(); i++){
            if (list.get(i).equals(rectangle))
                return i;
        }

        return -1;
    }

    /**
     * Adds a new view to the map of tracked views.
     * Also, tracks its window type and any relevant ScrollView/RootView metadata.
     *
     * @param view View that will be tracked.
     * @param skipParents Flag stored with the view's state and passed on to its tracked children.
     */
    public void trackView(View view, boolean skipParents){
        trackViewState(view, false, false, skipParents);
    }

    private TrackerBase trackViewState(View view, boolean isHiddenView, boolean isDecor, boolean skipParents) {
        if (view == null)
            return null;

        TrackerBase viewState;
        View scrollAncestor = null;
        synchronized (stateLock) {
            if (scrollThresholdPx == null) {
                updateDensityMetrics(view.getContext());
            }

            boolean isDialog = false;
            boolean isPrimaryDialog = false;
            View rootView = null;
            if (!isDecor) {
                // find the scroll ancestor and check which special windows the view belongs to
                scrollAncestor = findScrollAncestor(view);
                if (scrollAncestor != null)
                    trackScrollView(scrollAncestor);

                isDialog = isInSecondaryWindow(view);
                isPrimaryDialog = isInPrimaryWindow(view);

                // add the root view info
                rootView = view.getRootView();
                addRootViewInfo(rootView);
            }

            // get previous state if present
            TrackerBase previousViewState = viewStates.get(view);

            if (isHiddenView) {
                viewState = new HiddenViewTracker(scrollAncestor, rootView, view);
            } else {
                viewState = new TrackerBase(scrollAncestor, rootView, skipParents);
            }

            viewState.setDecor(isDecor);
            viewState.inSecondaryWindow = isDialog;
            viewState.inPrimaryWindow = isPrimaryDialog;

            // A new hidden-view state is always frozen before API 21. On later versions it is
            // frozen only when it replaces an existing state that was not a HiddenViewTracker. A
            // repeat call for a WebView already tracked as hidden keeps the new tracker unfrozen.
            if (previousViewState == null || previousViewState instanceof HiddenViewTracker || !isHiddenView) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isHiddenView) {
                    // force the frozen state on before API 21
                    ((HiddenViewTracker) viewState).setFrozen(true);
                }
            } else {
                ((HiddenViewTracker) viewState).setFrozen(true);
            }

            viewState.maskMode = MaskMode.forView(view, isHiddenView);

            if (viewState.maskMode != MaskMode.None) {
                // Remove-then-add keeps a single registration of each listener when a view is
                // tracked more than once.
                view.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
                view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
            }

            // add the view info
            viewStates.put(view, viewState);


            // Bail early if we don't have access to a valid context
            if (ViewUtils.isLaidOutSafe(view, false)) {
                Context context = getContextForView(view);
                if (context == null)
                    return viewState;

                int displayDegrees = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayRotation(context);
                viewState.addRect(new ScrollFrame(System.currentTimeMillis(), getViewScreenRect(view), displayDegrees));

                // If the view already had focus before it was added to the list, update the hasFocus state
                viewState.hasFocus = view.hasFocus();
            }
        }

        // Listeners are attached outside the state lock.
        view.removeOnLayoutChangeListener(layoutListener);
        view.addOnLayoutChangeListener(layoutListener);

        view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        if (!isDecor) {
            // Decor views are not searched for EditText children.
            trackChildren(view, view, skipParents);
        }

        return viewState;
    }

    /**
     * Only EditText descendants are tracked, at any depth of nested ViewGroups. Each is linked to
     * the top tracked view through containerRef so that it can be removed along with it.
     */
    private void trackChildren(View view, View parent, boolean skipParents) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                View child = viewGroup.getChildAt(index);
                if (child instanceof EditText) {
                    TrackerBase childState = trackViewState(child, false, false, skipParents);
                    // containerRef points at the top tracked view, not at the direct parent.
                    childState.containerRef = new WeakReference<View>(parent);
                } else if (child instanceof ViewGroup) {
                    trackChildren(child, parent, skipParents);
                }
            }
        }
    }

    /**
     * Adds a WebView which will be updated via Javascript bridge calls.
     *
     * @param webView WebView that will be tracked.
     */
    public void trackWebView(WebView webView) {
        if (webView == null)
            return;

        if (isActiveWebView(webView)) {
            // we're already tracking this webview, nothing to do here
            return;
        }

        HiddenViewTracker hiddenViewTracker = (HiddenViewTracker) trackViewState(webView, true, false, false);
        if (hiddenViewTracker == null)
            return;

        // try to set up bridge parameters
        LibraryContext.getInstance().getWebViewBridge().injectBridge(webView, hiddenViewTracker);
    }

    /**
     * Marks views of the given layout that carry the secure attribute for tracking.
     *
     * @param layoutId Root layout of activity.
     * @param activity Activity that is being tracked.
     *
     * @return True if layout was parsed successfully.
     */
    public boolean maskSecureLayoutViews(int layoutId, Activity activity) {
        try {
            XmlResourceParser rootXmlTag = activity.getResources().getLayout(layoutId);

            // Reads until the END_TAG at depth 1, which is the closing tag of the layout root.
            while (rootXmlTag.next() != XmlPullParser.END_TAG || rootXmlTag.getDepth() != 1) {
                if (rootXmlTag.getEventType() != XmlPullParser.START_TAG ||
                        !TraceLog.getBooleanAttribute(activity, rootXmlTag, "jalvibex_secure", false)) {
                    continue;
                }

                //Secure tag was found
                String viewId = rootXmlTag.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                if (viewId == null)
                    continue;

                // Only ids that are plain digits after dropping the first "@" are used; symbolic
                // ids are skipped.
                viewId = viewId.replaceFirst("@", "");
                if (!NumberUtils.isDigits(viewId))
                    continue;

                Integer resId = Integer.parseInt(viewId);
                // A zero id is never looked up.
                if (resId == 0)
                    continue;

                View view = activity.findViewById(resId);
                if (view == null)
                    continue;

                // Views from third-party UI packages are tracked with skipParents set.
                trackView(view, WebViewInjector.isThirdPartyUiPackage(view.getClass().getPackage()));

                // Once a secure view is tracked, its nested tags are skipped because trackView
                // already covers its children.
                TraceLog.skipTag(rootXmlTag);
            }
            return true;
        } catch (Exception ex) {
            Logger.error(logTag, "Failed to parse layout", ex);
            return false;
        }
    }

    /**
     * Stops tracking the given view.
     *
     * @param view View that will be untracked.
     */
    public void untrackView(View view){
        removeViewState(view, false);
    }

    void removeViewState(View view, boolean checkHidden) {
        if (view == null) {
            return;
        }

        synchronized (stateLock) {
            TrackerBase viewState = viewStates.get(view);

            // With checkHidden, only decor states are removed; other states stay tracked.
            if (checkHidden && !viewState.isDecor())
                return;

            viewStates.remove(view);
            // check if any leaf views reference this one explicitly
            if (viewState != null && !viewState.isDecor() && view instanceof ViewGroup) {
                List<View> children = new ArrayList<View>();
                for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                    View leafView = entry.getKey();
                    TrackerBase state = entry.getValue();
                    if (state.containerRef != null && state.containerRef.get() == view) {
                        // this one refers to the view we're removing, mark it
                        children.add(leafView);
                    }
                }

                // now that we found all children pointing to this root, remove them all
                for (View child : children) {
                    viewStates.remove(child);
                }
            }
        }

        // Only the layout listener is detached; focus and scroll listeners stay on the view tree.
        view.removeOnLayoutChangeListener(layoutListener);
    }

    /**
     * Queries all current states for visible views.
     *
     * @return True if there is at least one visible mask-able view.
     */
    public boolean hasVisibleView() {
        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (entry.getKey().isShown() && !entry.getValue().isDecor()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Searches existing tracked states for Context.
     *
     * @param context Context that will be looked for in existing data.
     *
     * @return True if context has 1 or more related views stored.
     */
    public boolean hasViewInContext(Context context) {
        if (context == null)
            return false;

        synchronized (stateLock){
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (entry.getKey().getContext() == context && !entry.getValue().isDecor()) {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean hasViewShownSince(long time) {
        return hasViewMatching(time, null);
    }

    public boolean hasWebViewActive(long time) {
        synchronized (stateLock){
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                boolean isHiddenView = entry.getValue() instanceof HiddenViewTracker;
                if (isHiddenView &&
                        (entry.getKey().isShown() || entry.getValue().lastShownTime > time)) {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean hasViewMatching(long time, Boolean visibilityState) {
        synchronized (stateLock){
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if ((visibilityState == null || (visibilityState == entry.getValue().isFocused(entry.getKey()))) &&
                        (entry.getKey().isShown() || entry.getValue().lastShownTime > time)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Checks whether any tracked view is not a window decor.
     *
     * @return True if there is at least one tracked view that is not a window decor.
     */
    public boolean hasUnhiddenView() {
        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (!entry.getValue().isDecor()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Searches existing tracked states for views that either have or don't have focus.
     *
     * @param isFocused Search criteria.
     *
     * @return True if there is at least one non-decor view with a given focus state.
     */
    public boolean hasViewWithFocusState(boolean isFocused) {
        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (!entry.getValue().isDecor() && isFocused == entry.getValue().isFocused(entry.getKey())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Checks tracked view states against the given time.
     *
     * @param time Minimum valid time.
     *
     * @return True if there is at least one view with a state since given time.
     */
    public boolean hasActiveStateSince(long time) {
        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (entry.getValue().hasStateSince(time))
                    return true;
            }
        }

        return false;
    }

    /**
     * Checks tracked view states for pending states since the given time.
     *
     * @param time Minimum valid time.
     *
     * @return True if there is at least one view with a pending state since given time.
     */
    public boolean hasPendingStateSince(long time) {
        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (entry.getValue().hasPendingStateSince(time))
                    return true;
            }
        }

        return false;
    }

    /**
     * Searches existing WebView states for update after given time.
     *
     * @param time Minimum valid time.
     *
     * @return True if there is at least one WebView state after given time.
     */
    public boolean hasWebViewStateSince(long time) {
        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (!(entry.getValue() instanceof HiddenViewTracker))
                    continue;

                if (((HiddenViewTracker) entry.getValue()).allowHidden(time))
                    return true;
            }
        }

        return false;
    }

    /**
     * Searches existing WebView states for a visible update after given time.
     *
     * @param time Minimum valid time.
     *
     * @return True if there is at least one WebView state after given time.
     */
    public boolean hasWebViewVisibleSince(long time) {
        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (!(entry.getValue() instanceof HiddenViewTracker))
                    continue;

                if ((entry.getKey().isShown() || entry.getValue().lastShownTime >= time) &&
                        ((HiddenViewTracker) entry.getValue()).allowUpdate(time))
                    return true;
            }
        }

        return false;
    }

    /**
     * Computes mask regions for specified frame.
     *
     * @param scrollPeriodEnd Default start (in milliseconds) of the period of collected states to look at.
     * @param framePeriodEnd Timestamp (in milliseconds) when frame is taken.
     * @param rotation Display rotation used for the frame.
     * @param privacyMode Value indicating whether keyboard regions are added.
     * @param displayMetrics Current display dimensions.
     *
     * @return Result of computation of mask regions for given frame.
     *
     * @see FrameSkipResult
     * @see FrameRegionResult
     * @see MaskMode
     */
    public FrameSkipResult computeMaskRegions(long scrollPeriodEnd,
                                              long framePeriodEnd,
                                              int rotation,
                                              boolean privacyMode,
                                              DisplayMetrics displayMetrics) {
        // collectViewRects runs only while the result is still None. After the first view yields
        // Rects, later views add only their own frames, not keyboard or container rects.
        FrameRegionResult result = FrameRegionResult.None;

        refreshViewStates();
        ArrayList<ScrollFrame> rects = new ArrayList<>();

        // Reset any cached views
        viewRectCache.clear();

        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                TrackerBase currentState = entry.getValue();

                if (currentState.isDecor()) {
                    continue;
                }

                // Compute the start of the period to look at for this view
                long scrollPeriodBegin = computeStateTime(entry.getKey(), currentState, scrollPeriodEnd, framePeriodEnd);

                // If the view isn't shown, but was active within the duration of this frame, use that time instead
                if (entry.getKey().isShown()) {
                    currentState.lastShownTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - currentState.lastShownTime > framePeriodEnd - scrollPeriodBegin) {
                    continue;
                }

                // Ignore views without frames.
                if (currentState.getFrames().size() == 0) {
                    continue;
                }

                // Check if we've already set focus properly
                if (currentState.hasFocus == null) {
                    currentState.hasFocus = entry.getKey().hasFocus();
                }

                // Skip password fields that aren't relevant for the period,
                // unless they come from a third party UI package.
                if (currentState.maskMode == MaskMode.PasswordEdit &&
                        !currentState.isRelevantSince(scrollPeriodBegin) &&
                        !WebViewInjector.isThirdPartyUiPackage(entry.getKey().getClass().getPackage())) {
                    continue;
                }

                if (result == FrameRegionResult.None && currentState.maskMode != MaskMode.None) {
                    result = collectViewRects(entry, scrollPeriodBegin, framePeriodEnd, rotation,
                                              rects, displayMetrics);

                    if (result == FrameRegionResult.WholeScreen) {
                        return new FrameSkipResult(result, null);
                    }
                }

                // Check if we need to offset the rect because the containing ScrollView moved
                Point scrollOffset = getScrollOffset(currentState.getScrollView(), scrollPeriodBegin, framePeriodEnd, displayMetrics);

                // Get the list of rectangles for this current view
                Rect cachedViewRect;

                View rootView = currentState.getRootView();

                // Root view rects are cached per root for this computation only; the cache is
                // cleared at the start of each call.
                if (rootView != null && viewRectCache.containsKey(rootView)) {
                    cachedViewRect = viewRectCache.get(rootView);
                } else {
                    cachedViewRect = getRootViewRect(currentState.getRootView(),
                                                     scrollPeriodBegin,
                                                     framePeriodEnd,
                                                     displayMetrics);

                    if (rootView != null && cachedViewRect != null) {
                        viewRectCache.put(rootView, cachedViewRect);
                    }
                }

                List<ScrollFrame> viewRects = currentState.getFramesFor(rotation, displayMetrics, framePeriodEnd);

                // Add the mask rectangle for that state
                if (ScrollFrame.computeCaptureRects(viewRects,
                                        scrollOffset,
                                        cachedViewRect,
                                        scrollPeriodBegin,
                                        framePeriodEnd,
                                        rotation,
                                        rects,
                                        displayMetrics) == FrameRegionResult.WholeScreen) {
                    // If we have at least one view that requires the full screen to be masked,
                    // the rest of the views don't matter
                    return new FrameSkipResult(FrameRegionResult.WholeScreen, null);
                }
            }

            // If we haven't found a full-screen result,
            // check if we need to add any remaining windows to a union mask
            if (collectUnionRects(scrollPeriodEnd, framePeriodEnd, rotation, rects, displayMetrics) == FrameRegionResult.WholeScreen) {
                return new FrameSkipResult(FrameRegionResult.WholeScreen, null);
            }

            if (privacyMode) {
                // Add keyboard coordinates
                addKeyboardRects(scrollPeriodEnd, framePeriodEnd, rotation, rects);
            }
        }

        // Compute and return the excluded region rectangles
        return new FrameSkipResult(collectExcludedRects(rects, displayMetrics), rects);
    }

    /**
     * Fires Javascript callback with most recently added event.
     *
     * @param event Most recently added event.
     */
    public void notifyViewsUpdated(String event) {
        // Events go to the first tracked WebView found; with several WebViews, which one is found
        // is not defined.
        Entry<View, TrackerBase> webViewEntry = findWebViewEntry();
        if (webViewEntry != null && webViewEntry.getValue() instanceof HiddenViewTracker) {
            // we found the web view tracker, notify it of the event
            ((HiddenViewTracker) webViewEntry.getValue()).getViewsListener().onViewsUpdated(event);
        }
    }

    /**
     * Fires Javascript callback with most recently added event.
     *
     * @param event Most recently added event.
     */
    public void notifyFocusChanged(String event) {
        Entry<View, TrackerBase> webViewEntry = findWebViewEntry();
        if (webViewEntry != null && webViewEntry.getValue() instanceof HiddenViewTracker) {
            // we found the web view tracker, notify it of the event
            ((HiddenViewTracker) webViewEntry.getValue()).getViewsListener().onFocusChanged(event);
        }
    }

    /**
     * Forwards an AJAX network event to the network listener.
     *
     * @param requests Event data.
     */
    public void notifyAjaxEvent(String requests) {
        // The listener is created on first use.
        if (ajaxEventHandler == null){
            ajaxEventHandler = new JsNetworkListener();
        }
        ajaxEventHandler.onAjaxNetworkEvent(requests);
    }

    private FrameRegionResult collectExcludedRects(List<ScrollFrame> frameResult, DisplayMetrics displayMetrics) {
        long time = System.currentTimeMillis();

        synchronized (maskRects) {
            for(Rect aRect : maskRects) {
                // A manual rect covering the whole display
                if (aRect.left <= 0 && aRect.top <= 0 &&
                        (aRect.right >= displayMetrics.widthPixels && aRect.bottom >= displayMetrics.heightPixels)) {
                    // Mask out the entire screen.
                    return FrameRegionResult.WholeScreen;
                }

                // Manual rects are stored with rotation 0, whatever the frame rotation.
                frameResult.add(new ScrollFrame(time, aRect, 0));
            }
        }

        return FrameRegionResult.Rects;
    }

    private FrameRegionResult collectUnionRects(long scrollPeriodBegin, long framePeriodEnd, int rotation, List<ScrollFrame> frameResult, DisplayMetrics displayMetrics) {
        LibraryContext libraryContext = LibraryContext.getInstance();
        if (!libraryContext.getWindowSettings().isMultiWindowEnabled())
            return FrameRegionResult.None;

        // Collect the union rectangle of each visible decor view
        collectedRects.clear();
        for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
            TrackerBase aViewState = entry.getValue();
            if (aViewState.isDecor() && entry.getKey().isShown()) {
                // Re-use the scratch list to preserve memory
                scratchStates.clear();
                ScrollFrame.computeCaptureRects(aViewState.getFrames(),
                                        null,
                                        null,
                                        scrollPeriodBegin,
                                        framePeriodEnd,
                                        rotation,
                                        scratchStates,
                                        displayMetrics);

                // No rectangles found, so nothing to subtract from full screen mask.
                if (scratchStates.size() == 0)
                    continue;

                // Decor frames that disagree on which side of a split the window is on cannot be
                // reduced to a single complement, so the whole screen is masked.
                if (hasMultiWindowMismatch(scratchStates, rotation, displayMetrics)) {
                    // Mask out the entire screen.
                    return FrameRegionResult.WholeScreen;
                }

                Rect unionRect = ScrollFrame.unionOf(scratchStates);

                collectedRects.add(unionRect);
            }
        }

        // Mask the area outside the union of the visible decor views
        Rect unionRect = RectUtils.union(collectedRects);
        ScrollFrame unionFrame = new ScrollFrame(System.currentTimeMillis(),
                                                 getComplementRect(unionRect, rotation, displayMetrics),
                                                 rotation);
        // An empty complement (no matching state, or a union covering the side) adds nothing and
        // reports None.
        if (!RectUtils.isEmpty(unionFrame.value)) {
            frameResult.add(unionFrame);
            return FrameRegionResult.Rects;
        }

        return FrameRegionResult.None;
    }

    /**
     * The complement is the part of the display outside the union, on the side given by the
     * multi-window state. Example: Left state, width 1080, union right 540, so the mask is x
     * 540..1080 over the full height. Any other state leaves the rect empty.
     */
    private static Rect getComplementRect(Rect unionRect, int rotation, DisplayMetrics displayMetrics) {
        Rect complementRect = new Rect();
        MultiWindowState state = MultiWindowState.get(unionRect, rotation, displayMetrics);
        switch (state) {
            case Left:
                complementRect.left = unionRect.right;
                complementRect.right = displayMetrics.widthPixels;
                complementRect.bottom = displayMetrics.heightPixels;
                break;
            case Top:
                complementRect.top = unionRect.bottom;
                complementRect.right = displayMetrics.widthPixels;
                complementRect.bottom = displayMetrics.heightPixels;
                break;
            case Right:
                complementRect.right = unionRect.left;
                complementRect.bottom = displayMetrics.heightPixels;
                break;
            case Bottom:
                complementRect.bottom = unionRect.top;
                complementRect.right = displayMetrics.widthPixels;
                break;
        }
        return complementRect;
    }

    private static boolean hasMultiWindowMismatch(List<ScrollFrame> rects, int rotation, DisplayMetrics m) {
        // Zero or one rect can never disagree on multi-window state.
        if (rects.size() <= 1)
            return false;

        MultiWindowState state = MultiWindowState.get(rects.get(0).value, rotation, m);
        for (int i = 1; i < rects.size(); i++) {
            if (MultiWindowState.get(rects.get(i).value, rotation, m) != state) {
                return true;
            }
        }

        return false;
    }

    private Entry<View, TrackerBase> findWebViewEntry() {
        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (entry.getKey() instanceof WebView) {
                    // this is a web view
                    return entry;
                }
            }
        }

        // we've exhausted the view states, and didn't find a web view
        return null;
    }

    private boolean isActiveWebView(View view) {
        synchronized (stateLock) {
            TrackerBase viewState = viewStates.get(view);
            // A WebView counts as already tracked only if its hidden tracker is not stale;
            // otherwise it is tracked again.
            return (viewState instanceof HiddenViewTracker && !viewState.isStale(view));
        }
    }

    private long getLastWindowCheck() {
        synchronized (timeLock) {
            return lastWindowCheck;
        }
    }

    private void setLastWindowCheck(long lastWindowCheck) {
        synchronized (timeLock) {
            this.lastWindowCheck = lastWindowCheck;
        }
    }

    private void refreshViewStates() {
        // Refreshing is skipped unless a layout change was recorded within the last 200 ms.
        // Without a recent layout, the stored frames are taken as current.
        if (System.currentTimeMillis() - lastLayoutTime > 200) {
            // Only refresh when a layout change happened recently
            return;
        }

        final ArrayList<View> visibleScrollViews = new ArrayList<>();
        final ArrayList<View> visibleViews = new ArrayList<>();

        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                if (entry.getKey().isShown() && entry.getValue().getFrames().size() != 0) {
                    visibleViews.add(entry.getKey());
                }
            }

            for (View view : scrollViewInfos.keySet()) {
                if (!view.isShown())
                    continue;

                visibleScrollViews.add(view);
            }
        }

        // The main-thread update releases this semaphore only when it finishes without throwing.
        // If it throws, the caller just waits out the timeout.
        final Semaphore done = new Semaphore(0);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (View view : visibleViews) {
                        TrackerBase info;
                        synchronized (stateLock) {
                            info = viewStates.get(view);
                        }
                        updateViewState(view, info);
                    }

                    // Update the scroll views as well.
                    for (View view : visibleScrollViews) {
                        ViewSnapshot scrollInfo;
                        synchronized (stateLock) {
                            scrollInfo = scrollViewInfos.get(view);
                        }
                        updateViewState(view, scrollInfo);
                    }
                    done.release();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(logTag, "Failed to add view state.", e);
                }
            }
        });

        try {
            // Waits at most 25 ms for the main thread and ignores whether the permit was acquired.
            // Mask computation then goes ahead with whatever frames exist.
            done.tryAcquire(25, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            // Nothing left to do if interrupted
        }
    }

    private int getScrollThresholdPx() {
        if (scrollThresholdPx == null) {
            updateDensityMetrics(LibraryContext.getInstance().getContext());
        }
        return scrollThresholdPx;
    }

    private int getKeyboardOffsetPx() {
        if (keyboardOffsetPx == null) {
            updateDensityMetrics(LibraryContext.getInstance().getContext());
        }
        return keyboardOffsetPx;
    }

    private void updateDensityMetrics(Context context) {
        if (context == null)
            return;

        DeviceInfoProvider dm = LibraryContext.getInstance().getDeviceInfoProvider();
        DisplayMetrics metrics = dm.getDisplayMetrics(context);

        // Thresholds scale with display density. For density 2.75, scroll threshold = round(5.5) =
        // 6 px and keyboard offset = round(233.75) = 234 px.
        scrollThresholdPx = Math.round(2 * metrics.density);
        keyboardOffsetPx = Math.round(85 * metrics.density);
    }

    /**
     * Checks when the keyboard was last hidden.
     *
     * @param time Moment of interest in time (in milliseconds).
     *
     * @return True if keyboard was hidden at or after given time, false otherwise.
     */
    public boolean isKeyboardHiddenSince(long time) {
        // A null hide time means no hide has been recorded since tracking began.
        return keyboardHiddenTime != null && keyboardHiddenTime >= time;
    }

    private void addRootViewInfo(View rootView) {
        RectHistory newInfo = new RectHistory();
        rootViewInfos.put(rootView, newInfo);

        // Bail early if we don't have access to a valid context
        if (ViewUtils.isLaidOutSafe(rootView, false)) {
            Context context = getContextForView(rootView);
            if (context == null)
                return;

            int displayDegrees = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayRotation(context);
            newInfo.addIfChanged(System.currentTimeMillis(), getViewScreenRect(rootView), displayDegrees);
        }
    }

    /**
     * Hidden (WebView) states look back 1000 ms from the frame end, and focused views look back
     * 1300 ms. Other views use scrollPeriodEnd unless a multi-window check ran in the last second.
     */
    private long computeStateTime(View view, TrackerBase state, long scrollPeriodEnd, long framePeriodEnd) {
        if (state instanceof HiddenViewTracker) {
            return framePeriodEnd - 1000;
        } else if (state.isFocused(view)) {
            return framePeriodEnd - 1300;
        } else {
            long now = System.currentTimeMillis();

            if (LibraryContext.getInstance().getWindowSettings().isMultiWindowEnabled()) {
                setLastWindowCheck(now);
            }

            // Whenever multi-window is enabled, the check time was just set to now, so this branch
            // always widens the period to one second before the frame.
            if (now - getLastWindowCheck() < 1000) {
                // The window check happened within the last second
                return framePeriodEnd - 1000;
            }
        }

        // Default return value
        return scrollPeriodEnd;
    }

    private void addKeyboardRects(long scrollPeriodEnd, long framePeriodEnd, int rotation, List<ScrollFrame> rects) {
        if (rotation == 2)
            return;

        // No view to check on
        if (viewStates.size() == 0)
            return;

        // The keyboard counts as recently hidden only if it was hidden at or after the period
        // start.
        boolean keyboardWasHiddenRecently = keyboardHiddenTime != null &&
                keyboardHiddenTime >= scrollPeriodEnd;

        InputMethodManager imm = (InputMethodManager) LibraryContext.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // No active input method and the keyboard wasn't hidden recently
        if (!imm.isActive() && !keyboardWasHiddenRecently)
            return;

        boolean keyboardWasShownRecently = softKeyboardShown != null && softKeyboardShown;
        List<Rect> keyboardRects = getKeyboardRects(scrollPeriodEnd,
                framePeriodEnd,
                keyboardWasShownRecently || keyboardWasHiddenRecently);

        for (Rect aRect : keyboardRects) {
            rects.add(new ScrollFrame(framePeriodEnd, aRect, rotation));
        }
    }

    private FrameRegionResult collectViewRects(Entry<View, TrackerBase> entry, long scrollPeriodBegin, long currentTime, int rotation, List<ScrollFrame> rects, DisplayMetrics displayMetrics) {
        RecordingSettings recordingSettings = LibraryContext.getInstance().getRecordingSettings();
        // In V1 video mode, only states with forceWholeScreen produce a mask here.
        if (recordingSettings.getVideoMode() == InternalVideoMode.V1 && !entry.getValue().forceWholeScreen)
            return FrameRegionResult.None;

        if (!entry.getValue().isRelevantSince(scrollPeriodBegin))
            return FrameRegionResult.None;

        if (entry.getValue().forceWholeScreen)
            return FrameRegionResult.WholeScreen;

        if (rotation == 2)
            return FrameRegionResult.WholeScreen;

        // View that has focus is masked with the whole screen.
        if (entry.getValue().isFocused(entry.getKey())) {
            return FrameRegionResult.WholeScreen;
        }

        boolean imeActive = false;

        InputMethodManager imm = (InputMethodManager) LibraryContext.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imeActive = imm.isActive(entry.getKey());

        boolean keyboardWasHiddenRecently = keyboardHiddenTime != null &&
                keyboardHiddenTime >= scrollPeriodBegin;

        // Without an EditContainer, an active IME, or a recent keyboard hide, there is nothing to
        // mask here.
        if (entry.getValue().maskMode != MaskMode.EditContainer && !imeActive && !keyboardWasHiddenRecently)
            return FrameRegionResult.None;

        if (softKeyboardShown == null || softKeyboardShown)
            updateKeyboardRects(entry.getKey(), displayMetrics);

        // Soft keyboard is up or was hidden recently
        if (((softKeyboardShown != null && softKeyboardShown) || keyboardWasHiddenRecently)) {
            List<Rect> keyboardRects = getKeyboardRects(scrollPeriodBegin, currentTime, true);
            for (Rect aRect : keyboardRects) {
                rects.add(new ScrollFrame(currentTime, aRect, rotation));
            }
            return FrameRegionResult.Rects;
        }

        // Mask the area between the container's bottom coordinate and the bottom of the screen.
        if (entry.getValue().maskMode == MaskMode.EditContainer) {
            List<ScrollFrame> trackedStates = entry.getValue().getFrames();
            if (trackedStates.isEmpty()) {
                return FrameRegionResult.None;
            }

            // The mask starts at the bottom of the container's latest frame. Example: bottom 900
            // on a 1080x1920 display gives rect (0,900)-(1080,1920).
            int exposedContainerTop = trackedStates.get(trackedStates.size() - 1).value.bottom;

            Rect keyboardOrDisplayRect = new Rect(0,
                    exposedContainerTop,
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels);

            rects.add(new ScrollFrame(currentTime, keyboardOrDisplayRect, rotation));
            return FrameRegionResult.Rects;
        }

        return FrameRegionResult.None;
    }

    private List<Rect> getKeyboardRects(long scrollPeriodEnd, long currentTime, boolean padRect) {
        List<Rect> keyboardRects;
        synchronized (keyboardRectHistory) {
            // Selecting under the history lock keeps the list stable while the layout listener
            // appends to it.
            keyboardRects = TimedEntry.collectInRange(keyboardRectHistory,
                                                scrollPeriodEnd,
                                                currentTime,
                                                padRect);
        }
        return keyboardRects;
    }

    private Point getScrollOffset(View scrollView, long scrollPeriodBegin, long currentTime, DisplayMetrics displayMetrics) {
        if (scrollView == null)
            return null;

        ViewSnapshot scrollViewInfo = scrollViewInfos.get(scrollView);
        if (scrollViewInfo == null) {
            Logger.debug(logTag, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            return null;
        }

        Context dm = getContextForView(scrollView);
        if (dm == null)
            return null;

        int displayDegrees = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayRotation(dm);

        scratchStates.clear();
        ScrollFrame.computeCaptureRects(scrollViewInfo.getFrames(),
                                null,
                                null,
                                scrollPeriodBegin,
                                currentTime,
                                displayDegrees,
                                scratchStates,
                                displayMetrics);

        if (scratchStates.size() == 0) {
            return null;
        }

        // The offset comes from the topmost frame in the period, which is the smallest top value.
        Rect firstRect = getTopmostRect(scratchStates);

        // Returns the shared scrollPoint, so the value is overwritten by the next call and must be
        // used at once.
        scrollPoint.y = firstRect.top;
        scrollPoint.x = firstRect.left;
        return scrollPoint;
    }

    private Rect getRootViewRect(View rootView, long scrollPeriodBegin, long currentTime, DisplayMetrics displayMetrics) {
        if (rootView == null) {
            return null;
        }

        RectHistory viewInfo = rootViewInfos.get(rootView);
        if (viewInfo == null) {
            Logger.debug(logTag, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            return null;
        }

        Context dm = getContextForView(rootView);
        if (dm == null)
            return null;

        int displayDegrees = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayRotation(dm);

        scratchStates.clear();
        ScrollFrame.computeCaptureRects(viewInfo.getFrames(),
                null,
                null,
                scrollPeriodBegin,
                currentTime,
                displayDegrees,
                scratchStates,
                displayMetrics);

        if (scratchStates.size() == 0) {
            return null;
        }

        // The root rect is the bounding box of all its frames in the period.
        return ScrollFrame.unionOf(scratchStates);
    }

    private Rect getTopmostRect(List<ScrollFrame> rectangles) {
        Rect topRect = rectangles.get(0).value;
        for (int i = 1; i < rectangles.size(); i++) {
            Rect rectangle = rectangles.get(i).value;
            if (rectangle.top < topRect.top)
                topRect = rectangle;
        }

        return topRect;
    }

    private boolean isInPrimaryWindow(View view) {
        if (!ViewChecks.primaryWindowCheckEnabled)
            return false;

        return isViewInFilteredWindow(view, primaryFilter);
    }

    private boolean isInSecondaryWindow(View view) {
        if (!ViewChecks.secondaryWindowCheckEnabled)
            return false;

        return isViewInFilteredWindow(view, secondaryFilter);
    }

    private static boolean isViewInFilteredWindow(View view, ViewFilter<View> filter) {
        Context context = view.getContext();

        // Non-Activity contexts fall back to the root view's context before the window check.
        if (!(context instanceof Activity)) {
            // fall back to the root view's context
            View rootView = view.getRootView();
            if (rootView != null) {
                context = rootView.getContext();
            }
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            // look for a matching view in the activity's decor view
            Window window = activity.getWindow();
            if (window == null) {
                return false;
            }
            View decorView = window.getDecorView();
            if (decorView == null) {
                return false;
            }

            return (ViewUtils.getView(decorView, filter) != null);
        }

        return false;
    }

    private void trackScrollView(View scrollView) {
        // listen to changes to update metadata
        scrollView.removeOnLayoutChangeListener(scrollLayoutListener);
        scrollView.addOnLayoutChangeListener(scrollLayoutListener);

        View scrollChild = null;

        // look for a child whose scroll offset should be watched
        if (ViewChecks.scrollOffsetTrackingEnabled){
            scrollChild = findSecureChild(scrollView);
        }

        ViewSnapshot scrollInfo = new ViewSnapshot(new WeakReference<>(scrollChild));

        if (ViewUtils.isLaidOutSafe(scrollView, false)) {
            // Bail early if we don't have access to a valid context
            Context context = getContextForView(scrollView);
            // Without a context, the scroll view is not stored, and later scroll events do not see
            // it.
            if (context == null)
                return;

            int displayDegrees = LibraryContext.getInstance().getDeviceInfoProvider().getDisplayRotation(context);
            scrollInfo.addIfChanged(System.currentTimeMillis(), getViewScreenRect(scrollView), displayDegrees);
        }

        // store this new scroll view for later tracking
        scrollViewInfos.put(scrollView, scrollInfo);
    }

    /**
     * Finds the nearest scroll ancestor for a given view. Custom scroll containers are also taken into
     * consideration when scroll offset tracking is enabled.
     *
     * @param view View to be checked.
     *
     * @return ScrollView for provided View or null if none found.
     */
    public static View findScrollAncestor(View view) {
        while (true) {
            ViewParent viewParent = view.getParent();
            // The search stops at the first parent that is not a View, such as the view root, and
            // then returns null.
            if (!(viewParent instanceof View))
                return null;

            View parentView = (View)viewParent;
            if (parentView instanceof ScrollView ||
                    (ViewChecks.scrollOffsetTrackingEnabled && ViewChecks.isScrollContainer(parentView))) {
                return parentView;
            }

            view = parentView;
        }
    }

    private void updateKeyboardRects(final View view, DisplayMetrics displayMetrics) {
        boolean shouldFixPosition = isNotTopWindow();

        TrackerBase viewState;
        synchronized (stateLock) {
            viewState = viewStates.get(view);
        }

        if (viewState == null)
            return;

        RecordingSettings recordingSettings = LibraryContext.getInstance().getRecordingSettings();
        if (recordingSettings == null || recordingSettings.getVideoMode() == null)
            return;

        // Non-EditText views are handled only for decor states that are not focused, and only when
        // the video mode does not capture the keyboard itself.
        boolean shouldFilter = !recordingSettings.getVideoMode().capturesVideoWithKeyboard() &&
                viewState.isDecor() && !viewState.isFocused(view);

        // Check if view is edit view or we're watching visibility of a child view
        if (!(view instanceof EditText) && !shouldFilter)
            return;

        synchronized (keyboardRectHistory) {
            // Old keyboard entries are trimmed to the 300 limit before new ones are added.
            ListTrimmer.TimestampedHelper.trimOlderThan(keyboardRectHistory, 300);
            Context context = getContextForView(view);
            if (context == null)
                return;

            try {
                view.getWindowVisibleDisplayFrame(visibleFrame);
            }
            catch(Exception e){
                Logger.error(logTag, "getWindowVisibleDisplayFrame() method failed.", e);
                return;
            }

            boolean wasSoftKeyboardDisplayed = softKeyboardShown != null && softKeyboardShown;
            softKeyboardShown = ViewUtils.isSoftKeyboardShown(displayMetrics, visibleFrame);

            long now = System.currentTimeMillis();

            // if the keyboard is now off and was previously on, add to records
            if (!softKeyboardShown && wasSoftKeyboardDisplayed) {
                keyboardHiddenTime = now;
            } else {
                // Extract the current size of the keyboard
                int bottom = visibleFrame.bottom;

                // Move the top of the keyboard up by a fixed offset (85dp)
                if (shouldFixPosition) {
                    // Raises the keyboard top by the density-scaled offset. Example: frame bottom
                    // 1500, offset 234, keyboard top 1266.
                    bottom -= getKeyboardOffsetPx();
                }

                // Make sure we report a positive coordinate for the keyboard top
                bottom = Math.max(0, bottom);

                keyboardRect.set(0,
                        bottom, displayMetrics.widthPixels, displayMetrics.heightPixels);

                // If the keyboard rect isn't already on the list, add it
                if (keyboardRectHistory.size() == 0 || !keyboardRect.equals(keyboardRectHistory.get(keyboardRectHistory.size() - 1).value)) {
                    // Copy the keyboard rect because the scratch object is reused
                    keyboardRectHistory.add(new TimedEntry<>(new Rect(keyboardRect), now));
                }
            }
        }
    }

    private boolean isNotTopWindow() {
        WindowSettings ws = LibraryContext.getInstance().getWindowSettings();
        if (ws == null)
            return false;

        // Without multi-window, the keyboard offset is always applied.
        if (!ws.isMultiWindowEnabled()) {
            return true;
        }

        Collection<RectHistory> viewInfos;
        synchronized (stateLock) {
            viewInfos = rootViewInfos.values();
        }
        if (viewInfos.size() == 0)
            return true;

        // Look at the latest frame of the first root view
        Iterator<RectHistory> iterator = viewInfos.iterator();
        // Uses whichever root view the WeakHashMap iterates first; that order is not defined.
        RectHistory viewInfo = iterator.next();

        if (viewInfo == null || viewInfo.getFrames().size() == 0) {
            return true;
        }

        ScrollFrame twd = viewInfo.getFrames().get(viewInfo.getFrames().size() - 1);
        if (twd == null || twd.value == null) {
            return true;
        }

        // In multi-window mode, only a root whose latest frame is in the Top state counts as the
        // top window. Any missing data is treated as not top.
        return MultiWindowState.get(twd.value) != MultiWindowState.Top;
    }

    private View findSecureChild(View controlWithScrollBounds) {
        View toReturn = controlWithScrollBounds;
        // Searches the siblings at each ancestor level for an offset view and registers the first
        // match with the watcher. This runs only when offset tracking is enabled, which is also
        // when the watcher is created.
        if (!ViewChecks.isScrollContainer(controlWithScrollBounds)) {
            // this is not a scroll container, nothing to do at this level
            return null;
        }

        while (true) {
            ViewParent viewParent = toReturn.getParent();
            if (!(viewParent instanceof View)) {
                // we checked all ancestors and found no matching child, so return null
                return null;
            }

            ViewGroup parentGroup = (ViewGroup) viewParent;

            for (int i = 0; i < parentGroup.getChildCount(); i++) {
                View child = parentGroup.getChildAt(i);
                if (ViewChecks.isOffsetView(child)) {
                    offsetWatcher.attach(child);
                    return child;
                }
            }

            toReturn = (View) viewParent;
        }
    }

    /**
     * Updates the layout state of all tracked views that are shown or focused.
     */
    public void refreshAllStates() {
        long currentTime = System.currentTimeMillis();

        synchronized (stateLock) {
            for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                View view = entry.getKey();
                boolean isShowing = view.isShown();

                if (!isShowing && !entry.getValue().isFocused(view))
                    continue;

                if (isShowing)
                    entry.getValue().lastShownTime = currentTime;

                updateViewState(view, entry.getValue());
            }
        }
    }

    private void initScrollOffsetWatcher() {
        final AppBarOffsetListener.OffsetCallback listener = new AppBarOffsetListener.OffsetCallback() {
            @Override
            public void onAppBarOffset(final View view, final int offset) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            synchronized (stateLock) {
                                View scrollView = findScrollViewFor(view);
                                if (scrollView == null)
                                    return;

                                ViewSnapshot info = scrollViewInfos.get(scrollView);
                                if (info.tag != null) {
                                    // compare this value with the one that was there previously
                                    int diff = Math.abs(info.tag - offset);
                                    if (diff < getScrollThresholdPx()) {
                                        // this was only a minor change, do not report this at this time
                                        return;
                                    }
                                }
                                info.tag = offset;
                                updateViewState(scrollView, info);

                                // update any views that have this scroll view as the scroll parent
                                for (Entry<View, TrackerBase> entry : viewStates.entrySet()) {
                                    if (entry.getValue().getScrollView() == scrollView) {
                                        updateViewState(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                        }
                        catch(Exception | OutOfMemoryError e){
                            Logger.error(logTag, "Failed to handle offset changed event.", e);
                        }
                    }
                });
            }
        };

        offsetWatcher = new AppBarOffsetListener(listener, ViewChecks.offsetViewFilter);
    }

    private View findScrollViewFor(View secureChild) {
        for (Entry<View, ViewSnapshot> entry : scrollViewInfos.entrySet()) {
            ViewSnapshot scrollInfo = entry.getValue();
            View child = scrollInfo.getView();
            if (child == secureChild) {
                return entry.getKey();
            }
        }

        return null;
    }

    private Rect getViewScreenRect(View view) {
        int left;
        int top;
        synchronized (locationBuffer) {
            view.getLocationOnScreen(locationBuffer);
            left = locationBuffer[0];
            top = locationBuffer[1];
        }

        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    private Context getContextForView(View view) {
        LibraryContext libraryContext = LibraryContext.getInstance();
        // The library context is preferred; the view's own context is used only when it is null.
        Context context = libraryContext.getContext();
        if (context == null){
            context = view.getContext();
        }
        return context;
    }

    private void updateViewState(final View view, RectHistory viewInfo) {
        long timestamp = System.currentTimeMillis();

        int left;
        int top;
        synchronized (locationBuffer) {
            view.getLocationOnScreen(locationBuffer);
            left = locationBuffer[0];
            top = locationBuffer[1];
        }

        Rect absoluteFrame = new Rect(left, top, left + view.getWidth(), top + view.getHeight());

        // Empty frames, such as those of unlaid-out views, are never recorded.
        if (RectUtils.isEmpty(absoluteFrame))
            return;

        synchronized (stateLock) {
            if (viewInfo == null) {
                Logger.debug(logTag, "viewToInfoMap doesn't contain view");
                return;
            }

            // Clear old records here
            ListTrimmer.TimestampedHelper.trimOlderThan(viewInfo, viewInfo instanceof HiddenViewTracker ? 1000 : 300);
            Context context = getContextForView(view);
            if (context == null)
                return;

            DeviceInfoProvider dm = LibraryContext.getInstance().getDeviceInfoProvider();
            int displayDegrees = dm.getDisplayRotation(context);

            if (viewInfo instanceof TrackerBase) {
                TrackerBase baseViewInfo = (TrackerBase) viewInfo;

                if (view.isShown()) {
                    baseViewInfo.lastShownTime = System.currentTimeMillis();
                }

                // Frames of views that do not keep horizontal bounds are stretched to the full
                // screen width, so only their vertical extent matters.
                if (!baseViewInfo.includeBounds) {
                    // Stretch the frame across the full screen width
                    absoluteFrame.left = 0;
                    absoluteFrame.right = dm.getScreenWidth(context);
                }
            }
            viewInfo.addIfChanged(timestamp, absoluteFrame, displayDegrees);
        }
    }

    /**
     * Chebyshev distance: the larger axis difference. Example: (10,0) to (4,3) gives max(6,3) = 6.
     */
    private int chebyshevDistance(int x1, int y1, int x2, int y2){
        return Math.max(Math.abs(x1-x2), Math.abs(y1-y2));
    }

    private void updateWebViewState(View view) {
        WindowSettings windowSettings = LibraryContext.getInstance().getWindowSettings();
        if (windowSettings == null)
            return;

        if (!windowSettings.isMultiWindowEnabled())
            return;

        RectHistory webViewInfo;
        View webViewRoot;
        synchronized (stateLock) {
            // update the state of the tracked view's root view
            TrackerBase viewState = viewStates.get(view);
            if (viewState == null)
                return;

            webViewRoot = viewState.getRootView();
            if (webViewRoot == null) {
                return;
            }

            webViewInfo = rootViewInfos.get(webViewRoot);
            if (webViewInfo == null) {
                return;
            }
        }

        updateViewState(webViewRoot, webViewInfo);
    }

    /**
     * Tracks an Activity's decor view. Only done on API 21 and above.
     *
     * @param activity Activity to be tracked.
     */
    public void trackActivityDecor(Activity activity) {
        // Decor tracking needs API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return;
        }

        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null){
            return;
        }

        if (LibraryContext.excludedActivityClasses.contains(activity.getClass())){
            // skip excluded activity classes
            return;
        }

        View activityDecor = activity.getWindow().getDecorView();
        synchronized (stateLock) {
            // A decor view that is already tracked keeps its existing state.
            if (viewStates.containsKey(activityDecor))
                return;

            // Decor states skip scroll, window and root lookups and child tracking.
            trackViewState(activityDecor, false, true, false);
        }
    }
}
