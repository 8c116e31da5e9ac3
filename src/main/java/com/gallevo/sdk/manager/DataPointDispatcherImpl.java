/*
 * Fans sensor data points out to the active trip, a list of detection listeners and a
 * TripProcessor sink. GPS and high-frequency GPS go to all three in that order: the ActiveTrip
 * first when present, then each listener in list order, then the sink. Motion skips the ActiveTrip
 * and is forwarded only when enabled at construction. Screen taps go only to the first
 * PhoneScreenTapDetector in the list.
 */
package com.gallevo.sdk.manager;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.engine.DetectionStateBase;
import com.gallevo.sdk.engine.PhoneScreenTapDetector;
import com.gallevo.sdk.engine.SensorDataProcessor;

import java.util.List;

public class DataPointDispatcherImpl extends SensorDataProcessor {
  private final List<DetectionStateBase> listeners;
  private final ActiveTrip primaryGpsListener;
  private final TripProcessor dataPointSink;
  private boolean motionForwardingEnabled = false;
  private PhoneScreenTapDetector phoneTapListener = null;

  public DataPointDispatcherImpl(ActiveTrip activeTrip,
                                 TripProcessor dataPointSink,
                                 List<DetectionStateBase> listeners) {
    this.primaryGpsListener = activeTrip;
    this.dataPointSink = dataPointSink;
    this.listeners = listeners;
    // Motion forwarding is decided here and never changes afterwards. It is on when the sink
    // reports motion enabled or when any listener is supplied; for example, a sink with motion off
    // plus one listener still forwards motion.
    motionForwardingEnabled = dataPointSink.isMotionEnabled();

    if (!listeners.isEmpty()) {
      motionForwardingEnabled = true;
      for (int i = 0; i < this.listeners.size(); i += 1) {
        // An empty list, or one with no PhoneScreenTapDetector, leaves phoneTapListener null, so
        // onPhoneTap drops every tap.
        if (this.listeners.get(i) instanceof PhoneScreenTapDetector) {
          phoneTapListener = (PhoneScreenTapDetector) this.listeners.get(i);
          break;
        }
      }
    }
  }

  @Override
  protected void onGps(GPS gps) {
    if (primaryGpsListener != null) {
      primaryGpsListener.onGps(gps);
    }
    for (int i = 0; i < listeners.size(); i += 1) {
      listeners.get(i).onGps(gps);
    }
    dataPointSink.onGps(gps);
  }

  boolean hasPhoneTapListener() {
    return phoneTapListener != null;
  }

  @Override
  protected void onMotion(Motion motion) {
    if (!motionForwardingEnabled) {
      return;
    }
    for (int i = 0; i < listeners.size(); i += 1) {
      listeners.get(i).onMotion(motion);
    }
    dataPointSink.onMotion(motion);
  }

  @Override
  protected void onPhoneTap(PhoneScreenTap screenTap) {
    if (phoneTapListener == null) {
      return;
    }
    phoneTapListener.onScreenTap(screenTap);
  }

  @Override
  protected void onHighFreqGps(HighFreqGps highFreqGps) {
    if (primaryGpsListener != null) {
      primaryGpsListener.onHighFreqGps(highFreqGps);
    }
    for (int i = 0; i < listeners.size(); i += 1) {
      listeners.get(i).onHighFreqGps(highFreqGps);
    }
    dataPointSink.onHighFreqGps(highFreqGps);
  }

  boolean isMotionEnabled() {
    return motionForwardingEnabled;
  }
}
