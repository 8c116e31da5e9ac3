/*
 * Detects stretches of phone use during a drive from motion and GPS data. onMotion turns gyroscope
 * readings into short-window standard deviations and averages them over a longer window. It feeds
 * those averages to a SegmentDetector and, whenever a new valid segment appears, records it as a
 * trip with rotation statistics taken from buffered orientation quaternions. onTimer closes the
 * last segment and compares the summed segment time with the elapsed drive time against a
 * threshold chosen by duration. Only when that ratio is low does it re-read stored Motion and GPS
 * data per trip to drop stable holds and split the rest into moving stretches, each stored as a
 * PhoneUse event.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.DeviceInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.TimeConstants;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SlidingWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhoneUseDetector extends DetectionStateBase {

  // Phone use detection needs gyroscope, GPS and accelerometer data.
  public static Boolean isEligible(DeviceInfo info) {
    return info.isGyroscopeAvailable() &&
            info.isGpsAvailable() &&
            info.isAccelerometerAvailable();
  }

  /**
   * The instance initializers run after the base constructor and before this body, so the windows
   * and lists already exist here.
   */
  public PhoneUseDetector(long bootTimeMs, DataStore dataSink, boolean isDetecting) {
    super(dataSink, bootTimeMs, isDetecting);

    SdkLogger.debugDefault("Starting phoneuse detector");
    int unusedZero = TimeConstants.ZERO;
  }

  /**
   * GPS fixes are not used live, because onTimer queries them from the data store instead.
   */
  @Override
  public void onGps(GPS gps) {

  }

  /**
   * Per-segment rotation summary from computeStats, holding the mean rotation angle, the mean axis
   * dot product between consecutive rotations, and the mean dot product between successive large
   * rotations.
   */
  private static class TripStats {
    double averageRate;

    double rateSpread;

    double turnRate;
  }

  /**
   * One orientation reading with its motion timestamp, buffered in samples until a segment is
   * closed.
   */
  private static class OrientationSample {
    long timestamp;
    Quaternion quaternion;
  }

  /**
   * A detected segment paired with the statistics computed from the samples that fall inside it.
   */
  private static class Trip2 {
    LocationWindow segment;
    TripStats stats;
  }

  /**
   * Raw gyroscope values per axis, holding windowSize points.
   */
  private SlidingWindow<Double> gyroXWindow;
  private SlidingWindow<Double> gyroYWindow;
  private SlidingWindow<Double> gyroZWindow;

  /**
   * Per-axis standard deviations of the short windows, averaged over longWindowSize points before
   * reaching the segment detector.
   */
  private SlidingWindow<Double> stdDevXWindow;
  private SlidingWindow<Double> stdDevYWindow;
  private SlidingWindow<Double> stdDevZWindow;

  private int windowSize = 5;
  private int longWindowSize = 10;

  private SegmentDetector segmentDetector;

  /**
   * trips holds accepted segments in time order, and segments collects the phone-use stretches
   * that onTimer turns into events.
   */
  private List<Trip2> trips;
  private List<LocationWindow> segments;

  {
    gyroXWindow = new SlidingWindow<Double>(windowSize, Double.class);
    gyroYWindow = new SlidingWindow<Double>(windowSize, Double.class);
    gyroZWindow = new SlidingWindow<Double>(windowSize, Double.class);

    stdDevXWindow = new SlidingWindow<Double>(longWindowSize, Double.class);
    stdDevYWindow = new SlidingWindow<Double>(longWindowSize, Double.class);
    stdDevZWindow = new SlidingWindow<Double>(longWindowSize, Double.class);

    segmentDetector = new SegmentDetector();

    trips = new ArrayList<Trip2>();
    segments = new ArrayList<LocationWindow>();
  }

  private List<OrientationSample> samples = null;

  {
    samples = new ArrayList<OrientationSample>();
  }

  /**
   * Slides over the samples three at a time and keeps only triples whose timestamps all lie in the
   * segment, from latestTimestamp to referenceTimestamp. Each triple gives two consecutive
   * rotations, and rotations larger than 0.175 count as turns. With fewer than three samples the
   * loop never runs and all statistics are 0.
   */
  private TripStats computeStats(LocationWindow segment) {
    int rotCount = 0;
    double sumAvgRate = 0.0;
    double sumRateSpread = 0.0;

    int nTurns = 0;
    double sumTurnRate = 0.0;

    double[] prevRot = null;

    for (int i = 0; i < samples.size() - 2; ++i) {
      OrientationSample s0 = samples.get(i+0);
      OrientationSample s1 = samples.get(i+1);
      OrientationSample s2 = samples.get(i+2);
      if (s0.timestamp >= segment.latestTimestamp
              && s0.timestamp <= segment.referenceTimestamp) {
        if (s1.timestamp >= segment.latestTimestamp
                && s1.timestamp <= segment.referenceTimestamp) {
          if (s2.timestamp >= segment.latestTimestamp
                  && s2.timestamp <= segment.referenceTimestamp) {
            double[] rot0 = rotationBetween(s0.quaternion, s1.quaternion);
            double[] rot1 = rotationBetween(s1.quaternion, s2.quaternion);

            ++rotCount;

            sumAvgRate += rot0[0];

            double rateSpread = Math.abs(calcRotationDistance(rot0, rot1));
            sumRateSpread += rateSpread;

            // The first turn adds to the count but not to the sum, e.g. three turns with distances
            // 0.4 and 0.6 between them give a turnRate of (0.4 + 0.6) / 3, about 0.333.
            if (rot0[0] > 0.175) {
              if (prevRot == null) {
                ++nTurns;
              } else {
                double turnRate = Math.abs(calcRotationDistance(prevRot, rot0));

                sumTurnRate += turnRate;

                ++nTurns;
              }

              prevRot = rot0;
            }
          }
        }
      }
    }

    TripStats stats = new TripStats();

    stats.averageRate = rotCount == 0 ? 0.0 : sumAvgRate / rotCount;
    stats.rateSpread = rotCount == 0 ? 0.0 : sumRateSpread / rotCount;

    stats.turnRate = nTurns == 0 ? 0.0 : sumTurnRate / nTurns;

    return stats;
  }

  /**
   * A segment is rejected when it is null or reversed, or when it starts before the last recorded
   * trip ends. A range returned again by getRange therefore fails unless it has zero length.
   */
  private boolean isSegmentValid(LocationWindow segment) {
    if (segment == null || segment.referenceTimestamp < segment.latestTimestamp) {
      return false;
    }

    if (trips.isEmpty() ||
            trips.get(trips.size() - 1).segment.referenceTimestamp <= segment.latestTimestamp) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public synchronized void onMotion(Motion motion) {
    // Readings whose three angles are all exactly 0 are skipped entirely, so they fill no window.
    if (motion == null || (0.0 == motion.roll
            && 0.0 == motion.pitch && 0.0 == motion.yaw)) {
      return;
    }

    gyroXWindow.add(motion.gyroscopeX);
    gyroYWindow.add(motion.gyroscopeY);
    gyroZWindow.add(motion.gyroscopeZ);

    if (gyroXWindow.getPoints().size() < windowSize) {
      return;
    }

    double stdDevX = stdDev(gyroXWindow.getPoints());
    double stdDevY = stdDev(gyroYWindow.getPoints());
    double stdDevZ = stdDev(gyroZWindow.getPoints());

    stdDevXWindow.add(stdDevX);
    stdDevYWindow.add(stdDevY);
    stdDevZWindow.add(stdDevZ);

    if (stdDevXWindow.getPoints().size() < longWindowSize) {
      return;
    }

    double avgStdDevX = SdkHelpers.average(stdDevXWindow.getPoints());
    double avgStdDevY = SdkHelpers.average(stdDevYWindow.getPoints());
    double avgStdDevZ = SdkHelpers.average(stdDevZWindow.getPoints());

    // Reaches the detector only once both windows report full point lists.
    segmentDetector.addSample(motion.timestamp, avgStdDevX, avgStdDevY, avgStdDevZ);

    LocationWindow segment = segmentDetector.getRange();

    Quaternion orientation = new Quaternion(motion.quaternionW,
            motion.quaternionX, motion.quaternionY, motion.quaternionZ);

    OrientationSample sample = new OrientationSample();
    sample.quaternion = orientation;
    sample.timestamp = motion.timestamp;

    // The statistics use samples buffered before this reading, and clearing afterwards lets the
    // current reading start the next buffer.
    if (isSegmentValid(segment)) {
      Trip2 trip = new Trip2();

      trip.segment = segment;
      trip.stats = computeStats(segment);

      trips.add(trip);

      samples.clear();
    }

    // Buffering begins only when all three averaged deviations exceed 0.2, and after that it takes
    // every reading with a nonzero quaternion until the buffer is cleared.
    if (!samples.isEmpty() ||
            (avgStdDevX > 0.2 && avgStdDevY > 0.2 && avgStdDevZ > 0.2)) {
      if (sample.quaternion.isNonZero()) {
        samples.add(sample);
      }
    }
  }

  /**
   * Returns the dot product of the axis parts (indices 1 to 3) only when both rotation angles are
   * positive, and 0 otherwise. For example, axes (1,0,0) and (0.6,0.8,0) give 0.6.
   */
  private double calcRotationDistance(double[] q0, double[] q1) {
    double sumProjectionDot = 0.0;

    if (q0[0] > 0.0 && q1[0] > 0.0) {
      sumProjectionDot +=
              (q0[1] * q1[1] + q0[2] * q1[2]);

      double zDot = q0[3] * q1[3];
      sumProjectionDot += zDot;
    }

    return sumProjectionDot;
  }

  /**
   * Takes the relative rotation as q1 times the conjugate of normalized q0, with angle 2 acos(w)
   * and axis equal to the vector part divided by sin(angle/2). For an identity rotation the axis
   * divides by zero, but the angle is 0, so calcRotationDistance ignores it.
   */
  private double[] rotationBetween(Quaternion q0, Quaternion q1) {
    Quaternion q0n = q0.normalize();
    Quaternion q01 = q1.multiply(new Quaternion(q0n.getW(), -q0n.getX(), -q0n.getY(), -q0n.getZ()));

    double angle = 2.0 * Math.acos(q01.getW());

    double sin = Math.sin(angle / 2.0);

    double a = q01.getX() / sin;
    double b = q01.getY() / sin;
    double c = q01.getZ() / sin;

    return new double[] { angle, a, b, c };
  }

  /**
   * Sample standard deviation from the sum and sum of squares with an n - 1 divisor, returning -1
   * below windowSize points. For example, 1 to 5 give (55 - 45) / 4 = 2.5 and a square root of
   * about 1.581.
   */
  private double stdDev(LinkedList<Double> dataPoints) {
    if (dataPoints == null || dataPoints.size() < windowSize) {
      return -1;
    }

    double sum = 0.0;
    double sum2 = 0.0;

    for ( int i = 0; i < dataPoints.size(); i++){
      sum += dataPoints.get(i);
      sum2 += dataPoints.get(i) * dataPoints.get(i);
    }

    int totalCount = dataPoints.size();

    return Math.sqrt((sum2 - sum * sum / totalCount) / (totalCount - 1));
  }

  @Override
  public void onTimer(long timestamp) {
    // Committing first lets the range still being built count as a final trip.
    segmentDetector.commitRange();

    LocationWindow segment = segmentDetector.getRange();

    if (isSegmentValid(segment)) {
      Trip2 trip = new Trip2();

      trip.segment = segment;
      trip.stats = computeStats(segment);

      trips.add(trip);
    }

    samples.clear();

    if (trips == null || trips.isEmpty()) {
      return;
    }

    double totalKnownDuration = 0;
    double tripDuration;
    double phoneUseRatio;
    boolean isPhoneUse = false;
    if (trips != null && !trips.isEmpty()) {

      for (Trip2 trip: trips) {
        LocationWindow segmenter = trip.segment;
        double segmentDuration = segmenter.referenceTimestamp - segmenter.latestTimestamp;
        totalKnownDuration += segmentDuration;
      }

      // startTime here is the inherited field, and the local of the same name further down exists
      // only inside the trip loop.
      tripDuration = timestamp - startTime;
      phoneUseRatio = totalKnownDuration / tripDuration;

      double thresholdWithDriving = 0;

      // With a negative duration the threshold check is skipped, so phone use stays false.
      if (tripDuration < 0) {
        new IllegalStateException("tripDuration negative. start:" + startTime + " end:" + timestamp);
      } else {
        // Picks a threshold by ten-minute bucket, e.g. 25 minutes (1500000 ms) gives index 2 and
        // threshold 0.416917, so a ratio of 0.3 flags phone use. Drives of 170 minutes or more use
        // 0.2067597.
        int tableIndex = (int) Math.floor(tripDuration / ((double) 600000)); //10 min segments
        if (tableIndex < thresholdTable.length) {
          thresholdWithDriving = thresholdTable[tableIndex];
        } else {
          thresholdWithDriving = 0.2067597;
        }

        if (phoneUseRatio < thresholdWithDriving) {
          isPhoneUse = true;
        }

      }
    }

    if (isPhoneUse) {

      ArrayList<Double> rollAngles = new ArrayList<Double>();
      ArrayList<Double> pitchAngles = new ArrayList<Double>();

      for (int i = 0; i < trips.size(); i++) {
        Trip2 trip = trips.get(i);
        LocationWindow segmenter = trip.segment;

        DatastoreIterator<Motion> motionIt = new DatastoreIterator<Motion>(dataSink, Motion.class,
                segmenter.latestTimestamp - WINDOW_LOOKBACK_MS, segmenter.referenceTimestamp, WINDOW_LOOKBACK_MS);

        rollAngles.clear();
        pitchAngles.clear();

        // Accumulate roll and pitch angles and track the range of their rates
        int nEntries = 0;
        int lagWidth = 10;
        double angleRoll = 0.0;
        double anglePitch = 0.0;
        double anglePrevRoll = 0.0;
        double anglePrevPitch = 0.0;
        double minRollRate = Double.POSITIVE_INFINITY;
        double maxRollRate = Double.NEGATIVE_INFINITY;
        double minPitchRate = Double.POSITIVE_INFINITY;
        double maxPitchRate = Double.NEGATIVE_INFINITY;

        double maxDeltaRange = Double.NEGATIVE_INFINITY;

        while (motionIt.hasNext()) {
          Motion m = motionIt.next();

          // Convert to degrees
          double roll = m.roll * 180.0/Math.PI;
          double pitch = m.pitch * 180.0/Math.PI;

          // Accumulates unwrapped angles, e.g. going from 179 to -179 degrees adds +2 instead of
          // -358. Because the previous angle starts at 0, the first reading adds its own folded
          // value.
          angleRoll += addWrappedAngle(roll - anglePrevRoll, 0.0);
          anglePitch += addWrappedAngle(pitch - anglePrevPitch, 0.0);

          rollAngles.add(angleRoll);
          pitchAngles.add(anglePitch);

          // Rates are taken relative to the angles lagWidth samples earlier
          double angleLagRoll = 0.0;
          double angleLagPitch = 0.0;
          // At the tenth entry the lag lookup was skipped, so that rate is measured from 0.0. From
          // the eleventh entry on, it is the change over the last ten entries divided by ten.
          if (nEntries >= lagWidth) {
            angleLagRoll = rollAngles.get(nEntries - lagWidth);
            angleLagPitch = pitchAngles.get(nEntries - lagWidth);
          }

          nEntries += 1;

          if (nEntries >= lagWidth) {
            double rollRate = (angleRoll - angleLagRoll)/ Double.valueOf(lagWidth);
            double pitchRate = (anglePitch - angleLagPitch)/ Double.valueOf(lagWidth);

            maxRollRate = Math.max(maxRollRate, rollRate);
            minRollRate = Math.min(minRollRate, rollRate);

            maxPitchRate = Math.max(maxPitchRate, pitchRate);
            minPitchRate = Math.min(minPitchRate, pitchRate);
          }

          anglePrevPitch = pitch;
          anglePrevRoll = roll;
        }

        // With fewer than ten entries the extremes stay infinite, the delta is negative infinity,
        // and the trip is skipped below.
        double maxPitchDelta = maxPitchRate - minPitchRate;
        double maxRollDelta = maxRollRate - minRollRate;

        maxDeltaRange = Math.max(maxRollDelta, maxPitchDelta);

        // Equivalent to turnRate below 0.94 and either rateSpread below 0.69 or averageRate at
        // least 0.1.
        boolean highRotation = !(trip.stats.turnRate >= 0.94
                || !(trip.stats.rateSpread < 0.69) && !(trip.stats.averageRate >= 0.1));

        DatastoreIterator<Motion> accIt1 = new DatastoreIterator<Motion>(dataSink, Motion.class,
                segmenter.latestTimestamp - WINDOW_LOOKBACK_MS, segmenter.referenceTimestamp,
                WINDOW_LOOKBACK_MS);

        // True for segments longer than 203000 ms whose iterator reports more than one motion, or
        // when no motion is stored at all.
        boolean suspectedMount = (((segmenter.referenceTimestamp - segmenter.latestTimestamp) > 203000)
                && accIt1.size() > 1) || !accIt1.hasNext();

        boolean stableHold;
        if (suspectedMount) {
          stableHold = true;
        } else {
          ArrayList<Double> gyroAngleXList = new ArrayList<Double>();
          ArrayList<Double> gyroAnglYList = new ArrayList<Double>();
          ArrayList<Double> gyroAnglZList = new ArrayList<Double>();

          double sumX = 0;
          double sumX2 = 0;

          double sumY = 0;
          double sumY2 = 0;

          double sumZ = 0;
          double sumZ2 = 0;

          // sampleCount, like the sums, covers only in-segment samples.
          double sampleCount = 0;
          while (accIt1.hasNext()) {

            Motion motion = accIt1.next();

            if (motion.timestamp >= segmenter.latestTimestamp
                    && motion.timestamp <= segmenter.referenceTimestamp) {
              sampleCount += 1;
              gyroAngleXList.add(motion.gyroscopeX);
              gyroAnglYList.add(motion.gyroscopeY);
              gyroAnglZList.add(motion.gyroscopeZ);

              double valX = motion.gyroscopeX;
              double valY = motion.gyroscopeY;
              double valZ = motion.gyroscopeZ;

              sumX += valX;
              sumY += valY;
              sumZ += valZ;

              sumX2 += valX * valX;
              sumY2 += valY * valY;
              sumZ2 += valZ * valZ;
            }

          }

          double sdX = Math.sqrt((sumX2 - ((sumX * sumX)/sampleCount)) / (sampleCount - 1));
          double sdY = Math.sqrt((sumY2 - ((sumY * sumY)/sampleCount)) / (sampleCount - 1));
          double sdZ = Math.sqrt((sumZ2 - ((sumZ * sumZ)/sampleCount)) / (sampleCount - 1));

          // Any axis deviation above its own limit, or a 90th percentile above 1.85 on any axis,
          // marks the trip as stableHold, and the trip is then skipped.
          if (sdX > 1.32 || sdY > 1.75 || sdZ > 1.36) {
            stableHold = true;
          } else {
            double percentileX = percentile(gyroAngleXList, 90.0d);
            double percentileY = percentile(gyroAnglYList, 90.0d);
            double percentileZ = percentile(gyroAnglZList, 90.0d);

            stableHold = percentileX > 1.85 || percentileY > 1.85 || percentileZ > 1.85;
          }
        }

        // Only trips with a large rate range, highRotation and no stableHold continue, and a NaN
        // range also skips the trip.
        if (!(maxDeltaRange >= 28.5) || highRotation == false || stableHold) {
          continue;
        }

        // Split the segment into moving stretches using GPS speed
        DataStore dataStore = dataSink;
        long startTime = segmenter.latestTimestamp;
        long endTime = segmenter.referenceTimestamp;

        LocationWindow segmentGpsWindow = null;
        LocationWindow segmentStoppedWindow = null;

        boolean firstItem = true;

        List<GPS> gpsList = dataStore.query(GPS.class, startTime, endTime, -1);

        // segmentGpsWindow is the stretch currently moving above speed 5.0, and
        // segmentStoppedWindow is a stretch that slowed and may resume. A fast fix within 15000 ms
        // of the stopped stretch's last fast fix continues it. For example, fast at 0 s, slow at 5
        // s and fast at 12 s form one stretch ending at 12 s.
        for (GPS gps : gpsList) {
          if (gps.rawSpeed > 5.0) {
            if (segmentGpsWindow == null && segmentStoppedWindow == null) {
              segmentGpsWindow = new LocationWindow();
              segmentGpsWindow.update(gps);
              // If the very first fix is fast, the stretch starts at the segment start rather than
              // at the fix.
              segmentGpsWindow.latestTimestamp = firstItem ? segmenter.latestTimestamp : gps.timestamp;
            } else {
              if (segmentGpsWindow == null) {
                long gap = gps.timestamp - segmentStoppedWindow.referenceTimestamp;
                if (gap > 15000L) {
                  recordSegment(segmentStoppedWindow);
                  segmentStoppedWindow = new LocationWindow();
                  segmentStoppedWindow.update(gps);
                }

                segmentGpsWindow = segmentStoppedWindow;
                segmentStoppedWindow = null;
              }
            }

            segmentGpsWindow.referenceTimestamp = gps.timestamp;
            segmentGpsWindow.referenceGps = gps;
          } else {
            if (segmentGpsWindow == null && segmentStoppedWindow != null) {
              long gap = gps.timestamp - segmentStoppedWindow.referenceTimestamp;
              if (gap > 15000L) {
                recordSegment(segmentStoppedWindow);
                segmentStoppedWindow = null;
              }
            } else if (segmentGpsWindow != null) {
              // The stretch keeps the time of its last fast fix as its end while it waits to
              // resume.
              segmentStoppedWindow = segmentGpsWindow;
              segmentGpsWindow = null;
            }
          }

          firstItem = false;
        }

        // A stretch still moving at the end runs to the segment end, while otherwise the stopped
        // stretch (or null) is recorded.
        if (segmentGpsWindow != null) {
          segmentGpsWindow.referenceTimestamp = segmenter.referenceTimestamp;
        } else {
          segmentGpsWindow = segmentStoppedWindow;
        }

        recordSegment(segmentGpsWindow);
      }

      // Each stretch needs both latestGps and referenceGps set, because they supply the event's
      // start and end coordinates.
      for (LocationWindow phoneUseSegment: segments) {
        Event event = new Event.Builder(DriveEventType.PhoneUse, "sdk_phoneuse_v1",
                phoneUseSegment.latestTimestamp, detecting)
                .setTimestampEnd(phoneUseSegment.referenceTimestamp)
                .setStartLocation(phoneUseSegment.latestGps.latitude, phoneUseSegment.latestGps.longitude)
                .setEndLocation(phoneUseSegment.referenceGps.latitude,  phoneUseSegment.referenceGps.longitude)
                .build();
        storeEvent(event);
      }

    }
  }

  /**
   * Null stretches and those of 3000 ms or less are dropped.
   */
  private void recordSegment(LocationWindow segment) {
    if (segment != null) {
      if (segment.referenceTimestamp - segment.latestTimestamp > 3000L) {
        segments.add(segment);
      }
    }
  }

  /**
   * Sorts the caller's list in place and needs it to be non-empty. For example, 20 values at 90
   * give index 18, the 19th smallest.
   */
  private double percentile(List<Double> values, double percentile) {
    Collections.sort(values);
    int index = (int) Math.floor(values.size() * percentile / 100.0);
    return values.get(index);
  }

  /**
   * Folds the change by one full turn into the range -180 to 180, e.g. 350 becomes -10, and a
   * change beyond ±540 stays out of that range.
   */
  private double addWrappedAngle(double change, double previous) {
    if (change < -180) change += 360;
    else if (change > 180) change -= 360;
    return previous + change;
  }

  /**
   * Stored motion is queried from this long before each segment start.
   */
  private final static int WINDOW_LOOKBACK_MS = 1000 * 2; // 2000 ms

  /**
   * Indexed by floor(elapsed ms / 600000), so entry 16 covers 160 to 170 minutes.
   */
  private static double[] thresholdTable = { // Sampled every 10 min
          0.5459491,
          0.4730827,
          0.416917,
          0.3807970,
          0.3584156,
          0.3030378,
          0.2804689,
          0.287893,
          0.281131,
          0.2714341,
          0.2558540,
          0.2269352,
          0.2171674,
          0.2248798,
          0.2038208,
          0.2255760,
          0.2220471 // 160 min
  };

}
