package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.engine.MovingMedian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Batch speed pipeline: GPS points pass an accuracy and spacing filter, then fused windowed speeds
 * and raw speeds are median-filtered and merged into one LocationSnapshot per kept point.
 */
@Deprecated
public class GpsSampleProcessor {
  private static final double MAX_SPEED_THRESHOLD = 70.0;
  private static final int MIN_WINDOW_SIZE = 7;
  private List<GPS> gpsList;

  public GpsSampleProcessor(List<GPS> gpsList) {
    this.gpsList = gpsList;
  }
  /**
   * Computes speed samples
   */

  public List<LocationSnapshot> computeSamples() {
    List<GPS> localGpsList = gpsList;

    // Filter GPS points before computing windowed speeds.
    ArrayList<GPS> validGps = new ArrayList<GPS>();
    GPS lastValidGps = null;

    for(GPS gps: localGpsList) {
      // Points with horizontal accuracy above 65 are dropped before any spacing check, so they
      // never become lastValidGps.
      if (gps.horizontalAccuracy > 65) {
        continue;
      }
      // A point less than 500 ms after the last kept point is dropped; spacing is measured against
      // kept points only, not against every input point.
      if (lastValidGps != null && (gps.timestamp - lastValidGps.timestamp) < 500L) {
        continue;
      }

      lastValidGps = gps;
      validGps.add(gps);
    }

    // Create windowed speed data.
    ArrayList<Double> windowedSpeed = new ArrayList<Double>();
    // Each kept point gets exactly one windowed speed, so windowedSpeed, rawSpeed and validGps all
    // end up the same length.
    for (int i = 0; i < validGps.size(); i++) {
      ArrayList<Double> speeds = new ArrayList<Double>();

      // Adjacent speeds.
      speeds.add(pairSpeed(i, i + 1, validGps));
      speeds.add(pairSpeed(i - 1, i, validGps));
      speeds.add(pairSpeed(i, i + 2, validGps));
      // Pairs that fall off either end of the list return 0 from pairSpeed, so speeds near the
      // ends are pulled toward 0 in the median.
      speeds.add(pairSpeed(i - 2, i, validGps));

      // Crossed speeds.
      speeds.add(pairSpeed(i - 1, i + 1, validGps));
      speeds.add(pairSpeed(i - 2, i + 1, validGps));
      speeds.add(pairSpeed(i - 1, i + 2, validGps));

      // Wide speeds.
      speeds.add(pairSpeed(i - 3, i, validGps));
      speeds.add(pairSpeed(i, i + 3, validGps));
      speeds.add(pairSpeed(i - 2, i + 2, validGps));


      // A zero time gap gives -1 from pairSpeed, which never trips this check but can lower the
      // median.
      if (((double) Collections.max(speeds)) > MAX_SPEED_THRESHOLD) {
        // If at least one speed calculation gives us a speed > max speed threshold, then choosing default speed.
        windowedSpeed.add(-1.0);
      } else {
        windowedSpeed.add(MovingMedian.median(speeds));
      }
    }

    // Applying median filter.
    List<Double> windowedSpeedFiltered = windowedSpeed;

    // Filtering runs only when there are at least 7 values; shorter lists stay unfiltered.
    if (windowedSpeed.size() >= MIN_WINDOW_SIZE) {
      MovingMedian window = new MovingMedian(7);
      windowedSpeedFiltered = window.smooth(windowedSpeed);
    }

    // Create raw speed data.
    ArrayList<Double> rawSpeed = new ArrayList<Double>();
    for (GPS gps: validGps) {
      // Written as a negated <= so NaN raw speeds are also replaced by -1.
      if (!(gps.rawSpeed <= MAX_SPEED_THRESHOLD)) {
        rawSpeed.add(-1.0);
      } else {
        rawSpeed.add(gps.rawSpeed);
      }
    }

    // Applying median filter.
    List<Double> rawSpeedFiltered = rawSpeed;

    if (rawSpeed.size() >= 3) {
      MovingMedian window = new MovingMedian(3);
      rawSpeedFiltered = window.smooth(rawSpeed);
    }

    // Create lat, lon data.
    ArrayList<Double> latitude = new ArrayList<Double>();
    ArrayList<Double> longitude = new ArrayList<Double>();
    for (GPS gps: validGps) {
      latitude.add(gps.latitude);
      longitude.add(gps.longitude);
    }
    // Applying median filter.
    MovingMedian window = new MovingMedian(5);
    List<Double> latitudeFiltered = window.smooth(latitude);
    List<Double> longitudeFiltered = window.smooth(longitude);

    // Setting up final samples.
    ArrayList<LocationSnapshot> samples = new ArrayList<>();
    // A -1 raw speed marks the sample as unusable, and the windowed speed is taken instead; that
    // may itself be -1.
    for (int i = 0; i < rawSpeedFiltered.size(); i++) {
      double distance = rawSpeedFiltered.get(i) < 0.0 ? windowedSpeedFiltered.get(i) :
          rawSpeedFiltered.get(i);

      LocationSnapshot sample = new LocationSnapshot();
      sample.distance = distance;
      sample.timestamp = validGps.get(i).timestamp;
      sample.latitude = latitudeFiltered.get(i);
      sample.longitude = longitudeFiltered.get(i);
      samples.add(sample);
    }

    return samples;
  }

  /**
   * Computes the speed between two points.
   *
   * @param i first point index
   * @param j last point index
   * @param gpsList list of GPS points
   * @return speed between two points, 0 if an index is out of range, -1 if no time passed
   */
  private static double pairSpeed(int i, int j, List<GPS> gpsList) {
    double speed = 0.0;

    // Out-of-range indexes give 0 rather than throwing, so callers may pass i-3 .. i+3 freely.
    if (Math.min(i, j) >= 0 && Math.max(i, j) < gpsList.size()) {
      GPS e1 = gpsList.get(i);
      GPS e2 = gpsList.get(j);

      double dist = SdkUtils.haversineDistance(e1.latitude, e1.longitude,
          e2.latitude, e2.longitude);
      // Math.abs makes the result independent of the order of i and j; timestamps are in
      // milliseconds.
      double timeSec = Math.abs(e2.timestamp - e1.timestamp) /
          1000.0;

      speed = timeSec > 0.0 ? dist / timeSec : -1.0;
    }

    return speed;
  }

  /**
   * Computes based on GPS speed samples. To be precise computes 99 percentile. For ex: if no
   * of samples is 100 then, it will return speed corresponding to the the 99 speed value
   * when all 100 speed values are arranged in increasing order.
   */
  public double percentile99Speed() {
    List<LocationSnapshot> samples = computeSamples();
    // This is the same list, not a copy, so the samples are sorted in place.
    List<LocationSnapshot> sortedSamples = samples;

    double percentile99thSpeedMetersPerSec = -1.0;
    if (samples.size() > 0) {
      Collections.sort(sortedSamples, new Comparator<LocationSnapshot>() {
        @Override
        public int compare(LocationSnapshot lhs, LocationSnapshot rhs) {
          return lhs.distance < rhs.distance ? -1 : (lhs.distance == rhs.distance ? 0 : 1);
        }
      });

      // Example: 100 samples give index 99, the largest; 50 samples give index 49, also the
      // largest. The index is always below size, so it is in range.
      int index = (int) (sortedSamples.size() * 99.0 / 100.0);
      percentile99thSpeedMetersPerSec = sortedSamples.get(index).distance;
    }

    return percentile99thSpeedMetersPerSec;
  }
}
