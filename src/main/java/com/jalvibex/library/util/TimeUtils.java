/*
 * Long comparison, an overlap test on closed intervals, and UTC ISO 8601 timestamp text with
 * milliseconds.
 */
package com.jalvibex.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    /** True when [start1, end1] and [start2, end2] share at least one instant. */
    public static boolean overlaps(long start1, long end1, long start2, long end2) {
        // The ends count, so [0, 10] and [10, 20] overlap while [0, 9] and [10, 20] don't.
        return start1 <= end2 && start2 <= end1;
    }

    /** ISO 8601 in UTC, with milliseconds. */
    public static String formatTimestamp(long timestampMs) {
        // A new formatter is made per call, since SimpleDateFormat isn't thread-safe; for example,
        // 1500 ms ends in "T00:00:01.500Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestampMs));
    }
}
