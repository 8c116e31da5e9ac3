/*
 * Mutable gesture state for one overlay. reset clears the current target, pointer index and
 * pressed flag, and clearAll also forgets every tracked view. Views are held weakly, so this state
 * does not keep them alive.
 */
package com.jalvibex.library.events.touch;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class TouchState {
    private WeakReference<View> targetView;
    private final WeakHashMap<View, Boolean> trackedViews = new WeakHashMap<>();
    public int pointerIndex;
    public boolean pressed;
    public float downX;
    public float downY;

    public void clearAll() {
        reset();
        trackedViews.clear();
        targetView = null;
    }

    public void reset() {
        targetView = null;
        pointerIndex = 0;
        pressed = false;
    }
}
