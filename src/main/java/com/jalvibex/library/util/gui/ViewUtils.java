/*
 * Static helpers over Android views: activity lookup and liveness, dp-to-pixel conversion,
 * depth-first search of a view tree, and state checks that give false for a null view. The
 * searches go through ViewFilter, and getViewOfType wraps a class test around getView.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.util.ViewFilter;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** An activity that is neither finishing nor destroyed. */
    public static boolean canBeUsed(Activity activity) {
        // isDestroyed catches activities torn down without finishing, such as on a configuration
        // change.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static int dipsToPixels(Context context, int dips) {
        // Rounds to the nearest pixel: 16 dips at density 2.0 give 32 px, and 3 dips at density
        // 1.5 give 4.5, rounded to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
    }

    public static Activity findActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        // Unwraps wrapper contexts such as ContextThemeWrapper until an Activity appears. Reaching
        // a context that isn't a wrapper ends the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The decor view's frame in its window. */
    public static Rect getDecorViewWinFrame(View decorView) {
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        return frame;
    }

    /** The first view of the tree, the root included, that the filter matches. */
    public static View getView(View root, ViewFilter<View> filter) {
        if (root == null) {
            return null;
        }
        // The search is pre-order depth-first: a parent is tested before its children, and
        // children go in index order. A match deep in an earlier child's subtree therefore beats a
        // shallower match in a later child.
        if (filter.matches(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = getView(group.getChildAt(i), filter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends View> T getViewOfType(View root, final Class<T> type) {
        // type.cast passes null through, so when nothing matches the result is null.
        return type.cast(getView(root, new ViewFilter<View>() {
            @Override
            public boolean matches(View v) {
                return type.isInstance(v);
            }
        }));
    }

    /** A background that is one opaque colour. */
    public static boolean hasSolidBackground(View view, boolean allowTranslucent) {
        Drawable background = view.getBackground();
        // Only a ColorDrawable counts; any other drawable, or a null background, gives false.
        if (!(background instanceof ColorDrawable)) {
            return false;
        }
        int alpha = ((ColorDrawable) background).getAlpha();
        // Alpha runs from 0 to 255: 128 passes only with allowTranslucent, and 0 never passes.
        return allowTranslucent ? alpha > 0 : alpha == 255;
    }

    public static boolean isAttachedToWindowSafe(View view) {
        return view != null && view.isAttachedToWindow();
    }

    /** Laid out, and, when requireSize, with a non-empty size. */
    public static boolean isLaidOutSafe(View view, boolean requireSize) {
        // Without requireSize, a laid-out view of width 0 still passes.
        return view != null && view.isLaidOut() && (!requireSize || (view.getWidth() > 0 && view.getHeight() > 0));
    }

    /** The keyboard covers the bottom of the window when the visible frame ends well above it. */
    public static boolean isSoftKeyboardShown(DisplayMetrics metrics, Rect visibleFrame) {
        // This uses integer division: with heightPixels 2000 the gap must exceed 400, so a bottom
        // of 1500 means the keyboard is shown and a bottom of 1700 means it is not.
        return visibleFrame != null && metrics.heightPixels - visibleFrame.bottom > metrics.heightPixels / 5;
    }
}
