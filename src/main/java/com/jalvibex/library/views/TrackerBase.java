/*
 * Tracks a scroll view and an optional second view through weak references, on top of the
 * inherited rect history, with flags for visibility, focus and window placement. The hook methods
 * here return fixed defaults: false, nothing, or the whole frame list.
 */
package com.jalvibex.library.views;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.List;

class TrackerBase extends RectHistory {

    final boolean includeBounds;

    private final WeakReference<android.view.View> viewRef;
    private final WeakReference<android.view.View> secondViewRef;
    WeakReference<android.view.View> containerRef;

    MaskMode maskMode;

    Boolean hasFocus;
    public boolean hidden;
    public boolean detached;
    private boolean decor;
    Long focusLostTime;
    long lastShownTime;
    boolean inPrimaryWindow;
    boolean inSecondaryWindow;
    boolean forceWholeScreen;

    private Boolean overlayCache;

    public TrackerBase(View v, android.view.View secondV, boolean includeBounds) {
        // Weak references let the views be collected while the tracker lives on; the getters then
        // return null.
        this.viewRef = v == null ? null : new WeakReference<>(v);
        this.secondViewRef = secondV != null ? new WeakReference<>(secondV) : null;
        this.includeBounds = includeBounds;
    }

    /**
     * Hidden and detached are the two ways to make a tracker inactive
     */
    public boolean isActive() {
        return !hidden && !detached;
    }

    public boolean isDecor() {
        return decor;
    }

    public void setDecor(boolean decor) {
        this.decor = decor;
    }

    /** The focus the focus listener recorded, or else the view's own. */
    public boolean isFocused(View view) {
        // A null hasFocus falls back to the view's live focus.
        return hasFocus != null ? hasFocus : view.hasFocus();
    }

    public android.view.View getScrollView() {
        return this.viewRef == null ? null : this.viewRef.get();
    }

    public android.view.View getRootView() {
        return this.secondViewRef == null ? null : this.secondViewRef.get();
    }

    public boolean hasStateSince(long maturity) {
        return false;
    }

    /**
     * True while focused, or when focus was lost at or after timestamp. With focusLostTime 5000, a
     * timestamp of 4000 gives true and 6000 gives false; with no loss time the result is false.
     */
    public boolean isRelevantSince(long timestamp) {
        if (Boolean.TRUE.equals(hasFocus))
            return true;
        if (focusLostTime == null)
            return false;
        if (focusLostTime < timestamp)
            return false;
        return true;
    }

    public void onBoundsChanged(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    public boolean isStale(View view) {
        return false;
    }

    public boolean hasPendingStateSince(long debounce) {
        return false;
    }

    public boolean isOverlayWindow(View v) {
        // The answer is cached only once the root's layout params are window params; a null root
        // or other params returns false without caching, so a later call checks again.
        if (overlayCache == null) {
            View decorView = v.getRootView();

            if (decorView == null)
                return false;

            ViewGroup.LayoutParams p = decorView.getLayoutParams();

            if (p instanceof WindowManager.LayoutParams) {
                overlayCache = ((WindowManager.LayoutParams) p).type == WindowManager.LayoutParams.TYPE_APPLICATION;
            } else {
                return false;
            }
        }

        return overlayCache;
    }

    public List<ScrollFrame> getFramesFor(int pixelInset, DisplayMetrics metrics, long crashTime) {
        // Returns the live inherited list and ignores the inset, metrics and crash time.
        return getFrames();
    }

    public void refreshScroll() {
    }
}
