/*
 * Feeds GPS points to a StationaryDetector built by start and caches its stationary verdict for
 * isStopped; reset leaves the last verdict in place.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.GPS;

public class GpsStopTracker {
  private StationaryDetector tracker;
  private boolean stopped;

  public void start(long stoppedTimeout) {
    tracker = new StationaryDetector(stoppedTimeout);
  }

  public void reset() {
    tracker = null;
  }

  /**
   * Needs start first and no reset since, because tracker is null otherwise.
   */
  public void update(GPS gps) {
    tracker.addGpsPoint(gps);
    stopped = tracker.isStationary();
  }

  public boolean isStopped() {
    return stopped;
  }
}
