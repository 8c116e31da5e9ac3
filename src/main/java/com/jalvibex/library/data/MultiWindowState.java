/*
 * Classifies which side of a split screen a window rect occupies by comparing its edges with the
 * display width.
 */
package com.jalvibex.library.data;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/** The side of a split screen that a window's rect takes. */
public enum MultiWindowState {
    Top,
    Bottom,
    Left,
    Right;

    /** A window as wide as the screen is the top or bottom half; otherwise the left or right. */
    public static MultiWindowState get(Rect rect, int rotation, DisplayMetrics metrics) {
        if (rect.left <= 0 && rect.right >= metrics.widthPixels) {
            return rect.top <= 0 ? Top : Bottom;
        }
        return rect.left <= 0 ? Left : Right;
    }

    /**
     * Uses the system display metrics, which describe the whole display.
     */
    public static MultiWindowState get(Rect rect) {
        return get(rect, 0, Resources.getSystem().getDisplayMetrics());
    }
}
