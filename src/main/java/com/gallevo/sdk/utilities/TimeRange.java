/*
 * An immutable pair of bounds, set once by the constructor with no check on their order.
 */
package com.gallevo.sdk.utilities;

/**
 * A span of time in epoch milliseconds, start and end included.
 */
public class TimeRange {
    public final long start;
    public final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
