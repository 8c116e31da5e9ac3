package com.jalvibex.library.views;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Extends {@link RectHistory} to include a weakly-referenced View and positions.
 */
class ViewSnapshot extends RectHistory {

    /**
     * A weak reference, so a snapshot does not keep its view alive. getView returns null once the
     * view is collected.
     */
    private final WeakReference<View> viewRef;
    Point position;
    Integer tag;

    ViewSnapshot(WeakReference<View> viewRef) {
        this.viewRef = viewRef;
    }

    View getView() {
        return this.viewRef == null ? null : this.viewRef.get();
    }
}
