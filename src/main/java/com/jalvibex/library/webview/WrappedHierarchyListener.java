/*
 * Serves as a ViewGroup's hierarchy listener and forwards each add and remove to the listener it
 * was built with; when that listener is null, it does nothing.
 */
package com.jalvibex.library.webview;

import android.view.View;
import android.view.ViewGroup;

/** A view group's hierarchy listener that keeps the app's own listener and calls it first. */
class WrappedHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

    private final ViewGroup.OnHierarchyChangeListener original;

    WrappedHierarchyListener(ViewGroup.OnHierarchyChangeListener original) {
        this.original = original;
    }

    /**
     * Hands back the wrapped listener, which may be null.
     */
    ViewGroup.OnHierarchyChangeListener getOriginalListener() {
        return original;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (original != null) {
            original.onChildViewAdded(parent, child);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (original != null) {
            original.onChildViewRemoved(parent, child);
        }
    }
}
