/*
 * Passes each acceleration sample to three per-axis stop-segment trackers and combines their
 * current segments into one LocationWindow that all three axes share. addSample stores the
 * combined window only when its reference timestamp is more than 15 s before the sample, while
 * commitRange stores it without that wait. getRange returns the last stored window and returns
 * null until one has been stored.
 */
package com.gallevo.sdk.engine;

/**
 * Intersects the stop segments of the x, y and z acceleration axes.
 */
public class SegmentDetector {

  private StopSegmentTracker xWindow = new StopSegmentTracker();
  private StopSegmentTracker yWindow = new StopSegmentTracker();
  private StopSegmentTracker zWindow = new StopSegmentTracker();

  private LocationWindow referenceRange;

  public void addSample(long timestamp, double xAcceleration, double yAcceleration,
                        double zAcceleration) {
    xWindow.update(timestamp, xAcceleration);
    yWindow.update(timestamp, yAcceleration);
    zWindow.update(timestamp, zAcceleration);

    LocationWindow range = intersect(xWindow.getStopSegment(),
        yWindow.getStopSegment(),
        zWindow.getStopSegment());

    // Only keep a range that ended more than 15 seconds before this sample.
    if (range != null && timestamp - range.referenceTimestamp > 15000L) {
      referenceRange = range;
    }
  }

  public void commitRange() {
    LocationWindow range = intersect(xWindow.getStopSegment(),
        yWindow.getStopSegment(),
        zWindow.getStopSegment());
    if (range != null) {
      referenceRange = range;
    }
  }

  /**
   * Takes the latest of the three latestTimestamp values and the earliest reference timestamp; x
   * (100, 500), y (200, 400) and z (150, 450) give (200, 400), while a y latest of 600 gives null.
   * The parameters hide the tracker fields of the same names.
   */
  private LocationWindow intersect(LocationWindow xWindow,
                                   LocationWindow yWindow,
                                   LocationWindow zWindow) {
    // Any axis without a segment means no shared range.
    if (xWindow == null || yWindow == null || zWindow == null) {
      return null;
    } else {
      final long latestTimestamp = Math.max(Math.max(xWindow.latestTimestamp,
          yWindow.latestTimestamp),
          zWindow.latestTimestamp);
      final long referenceTimestamp = Math.min(Math.min(xWindow.referenceTimestamp,
          yWindow.referenceTimestamp),
          zWindow.referenceTimestamp);
      LocationWindow range = new LocationWindow();
      range.latestTimestamp = latestTimestamp;
      range.referenceTimestamp = referenceTimestamp;
      return (latestTimestamp > referenceTimestamp) ? null : range;
    }
  }

  public LocationWindow getRange() {
    return referenceRange;
  }
}
