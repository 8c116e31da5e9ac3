/*
 * Tracks how far a device has spread over a sliding time window of GPS fixes. Each fix's smoothed
 * position goes into a one-minute bucket. When a fix lands past the current bucket, that bucket's
 * mean position is closed and buffered. Once the window has elapsed since startTime, the largest
 * haversine distance between any two buffered means becomes maxDistance. All bucket state is
 * changed only inside the synchronized addPoint.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.List;

public class GpsDistanceTracker {

  private final long startTime;
  private final int windowSeconds;
  private final DataPointBuffer<MinuteBucket> buckets;
  private MinuteBucket currentBucket;

  private double maxDistance = -1;
  private long maxDistanceTime = -1;

  public double getMaxDistance() {
    return maxDistance;
  }

  public long getMaxDistanceTime() {
    return maxDistanceTime;
  }

  /**
   * Example: a 10-minute window and maxDistanceTime 720000 give 120000; the result is -1 until a
   * maximum has been recorded.
   */
  public long getWindowStartTime() {
    if (maxDistanceTime > 0) {
      return maxDistanceTime - windowSeconds * 1000;
    }
    return -1;
  }

  /**
   * windowMinutes 10 gives windowSeconds 600 and a buffer argument of 540.
   */
  public GpsDistanceTracker(long startTime, int windowMinutes) {
    currentBucket = new MinuteBucket(startTime);
    // keep one minute less distances, since we process the current minute as well
    this.windowSeconds = windowMinutes * 60;
    this.buckets = new DataPointBuffer<MinuteBucket>(this.windowSeconds - 60, MinuteBucket.class);
    this.startTime = startTime;
  }

  public synchronized void addPoint(GPS gps) {
    GpsPoint point = new GpsPoint();
    point.latitude = gps.smoothedLatitude;
    point.longitude = gps.smoothedLongitude;
    point.timestamp = gps.timestamp;
    if (!currentBucket.isInRange(point.timestamp)) {
      long nextTimestamp = point.timestamp;
      MinuteBucket toProcess = currentBucket;

      double latSum = 0;
      double lonSum = 0;
      for (GpsPoint currentPoint : toProcess.points) {
        latSum += currentPoint.latitude;
        lonSum += currentPoint.longitude;
      }
      int count = toProcess.points.size();
      if (count > 0) {
        toProcess.avgLatitude = latSum / count;
        toProcess.avgLongitude = lonSum / count;
      }
      // avgLatitude stays -1 when the closed bucket had no points, so empty minutes are not
      // buffered.
      if (currentBucket.avgLatitude != -1 && currentBucket.avgLongitude != -1) {
        buckets.add(currentBucket);
      }

      // Advances in whole minutes: bucket start 0 and a fix at 150000 stop at t 120000, whose
      // bucket covers the fix. A fix earlier than the bucket start leaves t unchanged, and
      // addIfInRange then drops that fix.
      long t = currentBucket.startTime;
      while (t + 60000 < nextTimestamp) {
        t += 60000;
      }

      currentBucket = new MinuteBucket(t);
      // With startTime 0 and a 10-minute window, distances are computed only for fixes after
      // 600000.
      if (point.timestamp > startTime + windowSeconds * 1000) {
        List<MinuteBucket> snapshot = buckets.reversedSnapshot();
        // Stays -1 when fewer than two buckets are buffered, since no pair exists.
        double max = -1;
        // calculate max distance in window with the new minute
        for (int i = 0; i < snapshot.size(); i++) {
          for (int j = i + 1; j < snapshot.size(); j++) {
            MinuteBucket p1 = snapshot.get(i);
            MinuteBucket p2 = snapshot.get(j);
            max = Math.max(max,
                           SdkUtils.haversineDistance(p1.avgLatitude,
                                                      p1.avgLongitude,
                                                      p2.avgLatitude,
                                                      p2.avgLongitude));
          }
        }
        maxDistance = max;
        maxDistanceTime = currentBucket.startTime;
      }
    }
    MinuteBucket.addIfInRange(currentBucket, point);
  }

  /**
   * Covers the half-open range from startTime up to but not including startTime + 60000; -1
   * averages mean the bucket is not yet closed.
   */
  private class MinuteBucket implements com.gallevo.sdk.data.Timestamped {
    long startTime;
    List<GpsPoint> points;
    double avgLatitude = -1;
    double avgLongitude = -1;

    @Override
    public long getTimestamp() {
      return startTime;
    }

    private MinuteBucket(long startTime) {
      this.startTime = startTime;
      this.points = new ArrayList<GpsPoint>();
    }

    private boolean isInRange(long pointTime) {
      return pointTime >= this.startTime && pointTime < this.startTime + 60000;
    }

    static void addIfInRange(MinuteBucket bucket, GpsPoint point) {
      if (bucket.isInRange(point.timestamp)) {
        bucket.points.add(point);
      }
    }
  }

  private class GpsPoint implements com.gallevo.sdk.data.Timestamped {
    double latitude;
    double longitude;
    long timestamp;

    @Override
    public long getTimestamp() {
      return timestamp;
    }
  }
}
