/*
 * Orders two longs without the overflow that subtracting them would risk.
 */
package com.jalvibex.library.util;

public final class CompareUtils {

    private CompareUtils() {
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }
}
