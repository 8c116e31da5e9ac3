/*
 * A Rect tagged with a timestamp and a group id, plus capture fields that computeCaptureRects
 * fills in. computeCaptureRects walks a time-ordered list and keeps the frames whose active span
 * meets the range, plus the last frame. Through applyPositions it writes the scroll point and
 * window edges into each kept frame. In multi-window mode, resolveMultiWindow can then adjust the
 * frame or demand a whole-screen capture. collectGroup hands the newest run of one group to the
 * caller, and unionOf and intersectionOf combine rects.
 */
package com.jalvibex.library.views;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.TimeUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ScrollFrame extends TimedEntry<Rect> {

    /**
     * Copied from the scroll point by computeCaptureRects, or null when none was given.
     */
    public Integer pointX;
    public Integer pointY;

    /**
     * In pixels; set only for the Top multi-window state and reset to null on every multi-window
     * pass.
     */
    public Integer topOffset;
    /**
     * Copied from validEdgeRect only in multi-window mode; null otherwise.
     */
    public Integer bottomEdge;
    public Integer rightEdge;

    public boolean leftSnapped;

    public final int groupId;

    /**
     * When true, computeCaptureRects keeps a frame other than the last even if its active span
     * misses the time range.
     */
    boolean forceIncluded;

    public ScrollFrame(long timestamp, Rect rect, int groupId) {
        super(rect, timestamp);
        this.groupId = groupId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public static Rect unionOf(List<ScrollFrame> scrollFrames) {
        // The bounding box of all frames; the list must be non-empty. For [0,0,10,10] and
        // [5,5,20,8] the union is [0,0,20,10].
        Rect uRect = new Rect(scrollFrames.get(0).value);

        for (int i = 1; i < scrollFrames.size(); i++) {
            Rect r = scrollFrames.get(i).value;
            uRect.left = Math.min(r.left, uRect.left);
            uRect.top = Math.min(r.top, uRect.top);
            uRect.right = Math.max(r.right, uRect.right);
            uRect.bottom = Math.max(r.bottom, uRect.bottom);
        }

        return uRect;
    }

    public static Rect intersectionOf(List<ScrollFrame> scrollFrames) {
        // The same two rects give the intersection [5,5,10,8].
        Rect accum = new Rect(scrollFrames.get(0).value);

        for (int i = 1; i < scrollFrames.size(); i++) {
            Rect r = scrollFrames.get(i).value;
            accum.left = Math.max(r.left, accum.left);
            accum.top = Math.max(r.top, accum.top);
            accum.right = Math.min(r.right, accum.right);
            accum.bottom = Math.min(r.bottom, accum.bottom);
        }

        // Clamps a disjoint result to zero size: [0,0,10,10] and [20,0,30,10] give left 20 and
        // right 10, so right becomes 20 and the width is 0.
        accum.right = Math.max(accum.left, accum.right);
        accum.bottom = Math.max(accum.top, accum.bottom);

        return accum;
    }

    /**
     * @param scrollFrames     Chronologically ordered rects to filter
     * @param scrollPoint      Stored on every accepted frame
     * @param validEdgeRect    Window bounds, used in multi-window mode
     * @param startTime        The timestamp to start reading from in scrollFrames
     * @param endTime          The timestamp to stop reading from in scrollFrames
     * @param groupToCopy      Only accepted frames of this group are copied
     * @param returnCopyTarget Receives the accepted frames of groupToCopy, newest first
     * @return None if there are no frames, WholeScreen if the whole screen has to be used, otherwise Rects
     */
    public static FrameRegionResult computeCaptureRects(List<ScrollFrame> scrollFrames,
                                                        Point scrollPoint,
                                                        Rect validEdgeRect,
                                                        long startTime,
                                                        long endTime,
                                                        int groupToCopy,
                                                        List<ScrollFrame> returnCopyTarget,
                                                        DisplayMetrics metrics) {
        if (scrollFrames.size() == 0)
            return FrameRegionResult.None;

        boolean isMultiWindow = LibraryContext.getInstance().getWindowSettings().isMultiWindowEnabled();

        List<ScrollFrame> copy = new ArrayList<ScrollFrame>();

        // Each frame except the last is active from its own timestamp until the next frame's, and
        // it is judged by that span.
        for (int i = 1; i < scrollFrames.size(); i++) {
            ScrollFrame prev = scrollFrames.get(i - 1);
            ScrollFrame next = scrollFrames.get(i);

            // prev.value: Active from prev.timestamp until next.timestamp
            boolean inRange = TimeUtils.overlaps(prev.timestamp, next.timestamp, startTime, endTime);

            if (inRange || prev.forceIncluded) {
                ScrollFrame current = prev;

                // Empty and off-screen rects are dropped before any fields are written to them.
                if (!RectUtils.isEmpty(current.value) && RectUtils.isOnScreen(metrics, current.value)) {
                    applyPositions(current, scrollPoint, validEdgeRect, isMultiWindow);

                    if (isMultiWindow) {
                        FrameRegionResult result = resolveMultiWindow(current, validEdgeRect, groupToCopy, metrics);
                        // WholeScreen returns at once and leaves returnCopyTarget untouched, while
                        // the frames already processed keep the fields written to them.
                        if (result == FrameRegionResult.WholeScreen) {
                            return FrameRegionResult.WholeScreen;
                        }
                    }

                    copy.add(current);
                }
            }
        }

        // The last frame is active until now, so it is taken regardless of the time range
        ScrollFrame last = scrollFrames.get(scrollFrames.size() - 1);

        if (!RectUtils.isEmpty(last.value) && RectUtils.isOnScreen(metrics, last.value)) {
            applyPositions(last, scrollPoint, validEdgeRect, isMultiWindow);

            if (isMultiWindow) {
                FrameRegionResult result = resolveMultiWindow(last, validEdgeRect, groupToCopy, metrics);
                if (result == FrameRegionResult.WholeScreen) {
                    return FrameRegionResult.WholeScreen;
                }
            }

            copy.add(last);
        }

        // Rects is returned even when no frame passed the filters, and returnCopyTarget then
        // receives nothing.
        collectGroup(copy, returnCopyTarget, groupToCopy);
        return FrameRegionResult.Rects;
    }

    private static void applyPositions(ScrollFrame current, Point scrollPoint, Rect validEdgeRect, boolean isMultiWindow) {
        current.pointY = scrollPoint == null ? null : scrollPoint.y;
        current.pointX = scrollPoint == null ? null : scrollPoint.x;

        current.bottomEdge = validEdgeRect == null || !isMultiWindow ? null : validEdgeRect.bottom;
        current.rightEdge = validEdgeRect == null || !isMultiWindow ? null : validEdgeRect.right;
    }

    private static FrameRegionResult resolveMultiWindow(ScrollFrame current,
                                                        Rect validEdgeRect,
                                                        int groupToCopy,
                                                        DisplayMetrics metrics) {
        int offsetTop = ViewUtils.dipsToPixels(LibraryContext.getInstance().getContext(), 45);

        // Cleared first so that values from an earlier pass don't survive a changed window state
        // or a null validEdgeRect.
        current.topOffset = null;
        current.leftSnapped = false;

        if (validEdgeRect == null)
            return FrameRegionResult.Rects;

        MultiWindowState side = MultiWindowState.get(validEdgeRect, groupToCopy, metrics);

        // Bottom and right windows are captured as a whole screen
        switch (side) {
            case Bottom:
            case Right:
                return FrameRegionResult.WholeScreen;
            case Top:
                current.topOffset = offsetTop;
                break;
            case Left:
                // Writes into the frame's own Rect, the one held in the history, so the left edge
                // stays snapped after this call.
                current.value.left = validEdgeRect.left;
                current.leftSnapped = true;
                break;
        }

        return FrameRegionResult.Rects;
    }

    private static void collectGroup(List<ScrollFrame> inputList, List<ScrollFrame> outputList, int groupId) {
        // Walks back from the newest end and appends only the newest consecutive run of the group,
        // newest first. With groups [1,2,2,1,3] and groupId 2, it skips indexes 4 and 3, copies 2
        // and then 1, and stops at 0.
        int cursor = inputList.size() - 1;

        // Skip the newest entries belonging to other groups
        while (cursor >= 0 && inputList.get(cursor).groupId != groupId)
            --cursor;

        // Output all rectangles matching group ID
        while (cursor >= 0 && inputList.get(cursor).groupId == groupId)
            outputList.add(inputList.get(cursor--));
    }
}
