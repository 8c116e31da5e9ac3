/*
 * Gives entries a timestamp, and trims the oldest entries of a RectHistory or a list while always
 * keeping one.
 */
package com.jalvibex.library.views;

import java.util.List;

interface ListTrimmer {

    long getTimestamp();

    class TimestampedHelper {
        static void trimOlderThan(RectHistory rectHistory, long trim_time) {
            long now = System.currentTimeMillis();

            // Never remove last element!
            while (rectHistory.getFrames().size() > 1
                    && rectHistory.getFrames().get(1).getTimestamp() < now - trim_time) {
                // The head stays active until its successor begins. With now 10000 and trim_time
                // 3000, the timestamps [1000,5000,8000] lose 1000 because 5000 is before 7000, and
                // trimming stops because 8000 is not.
                rectHistory.removeAt(0);
            }
        }

        static void trimOlderThan(List<? extends ListTrimmer> list, long trim_time) {
            long now = System.currentTimeMillis();

            // Never remove last element!
            while (list.size() > 1 && list.get(1).getTimestamp() < now - trim_time) {
                list.remove(0);
            }
        }
    }
}
