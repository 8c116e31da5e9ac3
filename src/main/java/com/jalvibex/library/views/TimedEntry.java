/*
 * A value with a fixed timestamp. In a list ordered oldest first, each entry is active from its
 * own timestamp until the next entry's, and the last one until now. collectInRange gathers the
 * values active in a time range.
 */
package com.jalvibex.library.views;

import java.util.ArrayList;
import java.util.List;

import com.jalvibex.library.util.TimeUtils;

public class TimedEntry<T> implements ListTrimmer {
    public final T value;
    public final long timestamp;

    TimedEntry(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public static <T> List<T> collectInRange(List<? extends TimedEntry<T>> data, long rangeStart, long rangeEnd, boolean forced) {
        List<T> result = new ArrayList<T>();

        // Collect data where timestamps matching the given range
        for (int i = data.size() - 1; i > 0; i--) {
            // Walks the pairs from newest to oldest, so the result is newest first, and stops at
            // the first non-overlapping pair that began before rangeStart.
            TimedEntry prev = data.get(i - 1);
            TimedEntry current = data.get(i);

            if (TimeUtils.overlaps(prev.timestamp, current.timestamp, rangeStart, rangeEnd)) {
                result.add((T) prev.value);
            } else if (prev.timestamp < rangeStart) {
                // Ignore the older data outside the range
                break;
            }
        }

        if (data.size() > 0) {
            // The last entry stays active until the current time
            TimedEntry lastEntry = data.get(data.size() - 1);

            // The last entry is appended after the loop, so it follows the older values; forced
            // adds it without checking the range.
            if (forced || TimeUtils.overlaps(lastEntry.timestamp, lastEntry.timestamp, rangeStart, rangeEnd)) {
                result.add((T) lastEntry.value);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "CoordinatesInfo{" +
                "Coordinates=" + value +
                ", Timestamp=" + timestamp +
                '}';
    }
}
