/*
 * Classifies views by their type or by their class name. The public static switches are read by
 * other code; these methods don't consult them.
 */
package com.jalvibex.library.util;

import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.core.view.ScrollingView;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Kinds of views the masking treats apart: scroll containers, collapsing app bars that move the
 * content under them, and the views that mark a window as a drawer (primary) or a bottom sheet
 * (secondary). The window checks are off.
 */
public final class ViewChecks {

    public static boolean scrollOffsetTrackingEnabled = true;
    public static boolean primaryWindowCheckEnabled = false;
    public static boolean secondaryWindowCheckEnabled = false;
    /** The way an app bar's offset listener is attached (AppBarOffsetListener's mode). */
    public static int offsetViewFilter = 2;

    private ViewChecks() {
    }

    public static boolean isScrollContainer(View view) {
        // ScrollingView covers AndroidX scrollers such as RecyclerView and NestedScrollView, which
        // extend none of the framework scroll classes.
        return view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
                || view instanceof ScrollingView;
    }

    public static boolean isOffsetView(View view) {
        // Only the Material AppBarLayout and its subclasses match.
        return view instanceof AppBarLayout;
    }

    public static boolean isPrimaryWindowView(View view) {
        // The test uses the runtime class's simple name, so a subclass named otherwise is missed,
        // and an anonymous class, whose simple name is empty, never matches.
        return view.getClass().getSimpleName().contains("DrawerLayout");
    }

    public static boolean isSecondaryWindowView(View view) {
        return view.getClass().getSimpleName().contains("BottomSheet");
    }
}
