/*
 * Compares two waypoints by their millisecond timestamps, for sorting in ascending time order.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.LocationPointWithTimestamp;

import java.util.Comparator;

/**
 * Orders the waypoints of a drive by time.
 */
public class WaypointComparator implements Comparator<LocationPointWithTimestamp> {
  @Override
  public int compare(LocationPointWithTimestamp lhs, LocationPointWithTimestamp rhs) {
    // Long.compare avoids the overflow that subtracting two long timestamps and casting the result
    // to int could give; equal times compare as 0.
    return Long.compare(lhs.timestampMillis, rhs.timestampMillis);
  }
}
