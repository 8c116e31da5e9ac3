/*
 * Drops touch events recorded while frames were being skipped. The constructor changes the given
 * list of Start and End markers in place: each run of one type shrinks to one marker, and
 * Start/End pairs with equal timestamps are removed. filter then treats a leading End or a
 * trailing Start as a range open to one side. A touch is dropped only when it lies more than 50 ms
 * inside a range.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.util.CollectionUtils;

import java.util.List;

public class SkipFrameFilter implements EventTransformer<TouchEvent> {
    private List<SkipFrameEvent> skipFrames;

    public SkipFrameFilter(List<SkipFrameEvent> skipFrames) {
        this.skipFrames = skipFrames;

        if (skipFrames != null) {
            removeUnpairedSkips();
            mergeEmptyRanges();
        }
    }

    @Override
    public TouchEvent filter(TouchEvent e) {
        // With no markers or no touch, the input passes through unchanged.
        if (CollectionUtils.isEmpty(skipFrames) || e == null) {
            return e;
        }

        // Discard touches that fall inside skipped-frame ranges, leaving a 50 ms margin
        // around each range boundary.

        for (int i = 0; i < skipFrames.size(); ) {
            SkipFrameEvent ev = skipFrames.get(i);

            // A leading End means skipping was already on before the first marker. With End at
            // 1000, a touch at 949 is dropped and one at 950 is kept.
            if (i == 0 && ev.type == SkipFrameEvent.Type.End && e.timestamp < ev.timestamp - 50) {
                return null;
            }

            if (i == skipFrames.size() - 1 && ev.type == SkipFrameEvent.Type.Start &&
                    e.timestamp > ev.timestamp + 50) {
                return null;
            }

            if (i + 1 < skipFrames.size() && ev.type == SkipFrameEvent.Type.Start) {
                SkipFrameEvent ev1 = skipFrames.get(i + 1);

                // The bounds are strict. With Start 1000 and End 2000, touches from 1051 to 1949
                // are dropped, while 1050 and 1950 are kept.
                if (e.timestamp > ev.timestamp + 50 && e.timestamp < ev1.timestamp - 50) {
                    return null;
                }

                i += 2;
            } else {
                ++i;
            }
        }

        return e;
    }

    @Override
    public boolean isLimited() {
        // Never reports a limit, so a stage using this filter never becomes limited through it.
        return false;
    }

    /**
     * Each run of equal types is trimmed to one marker: a Start run keeps its first marker and an
     * End run keeps its last, which gives the widest range. For example, S100, S200, E300, E400
     * becomes S100, E400. index drops once per removal, so it keeps pointing at the current frame.
     */
    private void removeUnpairedSkips() {
        SkipFrameEvent.Type prevType = null;
        int index = 0;
        int currentGroupStart = 0;

        while (index < skipFrames.size()) {
            SkipFrameEvent frame = skipFrames.get(index);

            int toRemove = 0;
            int lastSkipIndex = index;

            if (frame.type != prevType && prevType != null) {
                toRemove = index - currentGroupStart - 1;
                lastSkipIndex = index - 1;
            } else if (index == skipFrames.size() - 1) {
                toRemove = index - currentGroupStart;
            }

            // keep the first Start and the last End of each run of equal types
            for (int i = 0; i < toRemove; ++i) {
                if (prevType == SkipFrameEvent.Type.Start) {
                    skipFrames.remove(lastSkipIndex);
                    --lastSkipIndex;
                } else {
                    skipFrames.remove(currentGroupStart);
                }

                --index;
            }

            if (frame.type != prevType) {
                prevType = frame.type;
                currentGroupStart = index;
            }

            ++index;
        }
    }

    /**
     * For example, S100, E100, S200, E300 becomes S200, E300. i stays where it is after a removal,
     * so the next pair is checked from the same position.
     */
    private void mergeEmptyRanges() {
        int i = 0;

        while (i < skipFrames.size()) {
            if (skipFrames.get(i).type != SkipFrameEvent.Type.Start ||
                    i + 1 >= skipFrames.size() ||
                    skipFrames.get(i + 1).type != SkipFrameEvent.Type.End) {
                ++i;
                continue;
            }

            // we have single Start/End pair - now let's check timestamps, if they are equal
            // we should remove this pair and continue

            if (skipFrames.get(i).timestamp == skipFrames.get(i + 1).timestamp) {
                skipFrames.remove(i);
                skipFrames.remove(i);
                continue;
            }

            i += 2;
        }
    }
}
