/*
 * Answers questions about CoordinatorLayout for the capture. supported tells whether the class can
 * be loaded. The other methods name CoordinatorLayout directly, so they should only be called when
 * supported is true, since otherwise resolving the class fails.
 */
package com.jalvibex.library.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * What the capture needs to know of CoordinatorLayout: its children with behaviours are drawn
 * together, as they may overlap one another.
 */
public class CoordinatorHelper {

    /** Whether CoordinatorLayout is in the app at all. */
    public static final boolean supported = isPresent();

    /**
     * LinkageError covers a class that is present but can't be loaded; either way the layout
     * counts as absent.
     */
    private static boolean isPresent() {
        try {
            Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static boolean isCoordinatorLayout(View view) {
        return view instanceof CoordinatorLayout;
    }

    public static boolean hasBehavior(ViewGroup.LayoutParams params) {
        return params instanceof CoordinatorLayout.LayoutParams && ((CoordinatorLayout.LayoutParams) params).getBehavior() != null;
    }

    /** The behaviour's edges to dodge and the anchor, as flags; defaultFlags without a behaviour. */
    public static int getBehaviorFlags(ViewGroup.LayoutParams params, int defaultFlags) {
        if (!hasBehavior(params)) {
            // Without a behaviour, even an anchor is ignored and the caller's default is returned.
            return defaultFlags;
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        // ORs the dodge and inset edge bits, sets bit 16 when there is an anchor, and always sets
        // bit 17 to mark that a behaviour exists. Example: insetEdge Gravity.BOTTOM (80) with an
        // anchor gives 80 | 65536 | 131072 = 196688.
        return lp.dodgeInsetEdges | lp.insetEdge | (lp.getAnchorId() != View.NO_ID ? 1 << 16 : 0) | 1 << 17;
    }

    /** A coordinator draws its children in the order of their dependencies. */
    public static boolean needsDependencyScan(ViewGroup parent) {
        return parent instanceof CoordinatorLayout;
    }
}
