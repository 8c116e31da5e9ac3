/*
 * A time-ordered list of scroll frames, appended at the end and removed by index; getFrames
 * returns the live list.
 */
package com.jalvibex.library.views;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class RectHistory {

    private final List<ScrollFrame> rects = new ArrayList<ScrollFrame>();

    List<ScrollFrame> getFrames() {
        return this.rects;
    }

    void addRect(ScrollFrame frame) {
        this.rects.add(frame);
    }

    boolean addIfChanged(long timestamp, Rect newRect, int viewSnapshotGroup) {
        ScrollFrame currentHead = this.rects.size() == 0 ? null : this.rects.get(this.rects.size() - 1);

        // A frame is added only when the rect or the group differs from the newest frame; the
        // first call always adds one, and the result tells whether it did.
        if (currentHead != null && currentHead.value.equals(newRect) && currentHead.groupId == viewSnapshotGroup) {
            return false;
        } else {
            this.addRect(new ScrollFrame(timestamp, newRect, viewSnapshotGroup));
            return true;
        }
    }

    void removeAt(int index) {
        this.rects.remove(index);
    }
}
