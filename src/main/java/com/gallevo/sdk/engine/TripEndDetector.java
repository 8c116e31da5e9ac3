/*
 * Decides whether a trip has ended by feeding GPS fixes to a TripValidDetector and a
 * GpsStopTracker between start() and stop(). processGps updates the end flag only when the
 * detector returns a non-null verdict. stop() stores the detector's final verdict before
 * discarding it.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.SdkLogger;

public class TripEndDetector {

  /**
   * Starts true, and start() sets it back to true, until a verdict says otherwise.
   */
  private boolean tripEnded = true;

  private boolean started;
  private TripValidDetector stopDetector;
  private GpsStopTracker speedEstimator;

  public void start(long timestamp) {
    stopDetector = new TripValidDetector();
    stopDetector.start(timestamp);
    speedEstimator = new GpsStopTracker();
    speedEstimator.start(timestamp);
    started = true;

    tripEnded = true;
  }

  public boolean isTripEnded() {
    return tripEnded;
  }

  public void stop() {
    if (!started) {
      return;
    }
    tripEnded = stopDetector.finish();
    stopDetector = null;
    speedEstimator.reset();
    started = false;
  }

  public void processGps(GPS gps) {
    if (!started) {
      SdkLogger.debug("TripEndDetector", "processGPS",
                      "TripEndDetector.processGPS() called when not started");
      return;
    }

    // A null result means no verdict yet, so the previous value is kept.
    Boolean stopped = stopDetector.onLocation(gps);
    if (stopped != null) {
      tripEnded = stopped;
    }
    speedEstimator.update(gps);
  }

  /**
   * Returns whether the tracker sees no stop; must not be called before start().
   */
  public boolean isMoving() {
    return !speedEstimator.isStopped();
  }
}
