/*
 * Checks and in-place edits of android.graphics.Rect that tolerate a null rect where noted, plus
 * folding a list of rects into one bounding rect or into clusters that don't overlap.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public final class RectUtils {

    private RectUtils() {
    }

    public static boolean isEmpty(Rect r) {
        // A null rect, or one with zero or negative width or height, counts as empty.
        return r == null || r.width() <= 0 || r.height() <= 0;
    }

    /** The rect and the screen share some area. */
    public static boolean isOnScreen(DisplayMetrics metrics, Rect r) {
        // The comparisons are strict, so a rect whose right edge is 0, or whose left edge equals
        // widthPixels, only touches the screen and counts as off it.
        return r.right > 0 && r.bottom > 0 && r.left < metrics.widthPixels && r.top < metrics.heightPixels;
    }

    /** Puts the edges in order (left <= right, top <= bottom) and grows the rect by inset. */
    public static void normalize(Rect r, int inset) {
        // Sorting first makes the inset act on ordered edges; a negative inset shrinks the rect.
        r.sort();
        r.inset(-inset, -inset);
    }

    public static void copy(Rect from, Rect to) {
        to.set(from);
    }

    public static Rect union(List<Rect> rects) {
        // Rect.union ignores empty rects, so empty inputs add nothing and an empty list yields (0,
        // 0, 0, 0).
        Rect result = new Rect();
        for (Rect r : rects) {
            result.union(r);
        }
        return result;
    }

    /** Joins overlapping rects, so that each area is drawn once. */
    public static List<Rect> merge(List<Rect> rects) {
        List<Rect> merged = new ArrayList<>();
        for (Rect r : rects) {
            Rect current = new Rect(r);
            boolean joined = true;
            // A grown rect can meet rects it missed earlier, so the scan restarts after each join.
            // For example, with (0,0,10,10) and (8,20,30,30) already kept, (20,5,25,25) misses the
            // first, joins the second into (8,5,30,30), and that then meets the first, giving
            // (0,0,30,30). Rect.intersects ignores edges that only touch.
            while (joined) {
                joined = false;
                for (int i = 0; i < merged.size(); i++) {
                    if (Rect.intersects(merged.get(i), current)) {
                        current.union(merged.remove(i));
                        joined = true;
                        break;
                    }
                }
            }
            merged.add(current);
        }
        return merged;
    }
}
