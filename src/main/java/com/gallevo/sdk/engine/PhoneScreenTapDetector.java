/*
 * Groups screen taps made while moving into tap sessions, storing one PhoneTap event per session
 * whose span is at least 3000. GPS fixes feed a location window and track speed, plus when the
 * device became still during a session. Taps open or extend a session. The motion, GPS, tap and
 * flush callbacks each check whether the open session should end, which happens 10000 after the
 * last tap or after more than 15000 of stillness. A session is closed at its last tap time.
 */
package com.gallevo.sdk.engine;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.SdkLogger;

public class PhoneScreenTapDetector extends SortedSensorBuffer {
  /**
   * Recent GPS fixes that supply the start and end locations of a tap.
   */
  private LocationWindow tapState;
  /**
   * Holds -1 until the first GPS fix, and since -1 is at most 5.0 while stillSince is null, taps
   * before any fix are ignored.
   */
  private double lastSpeed;
  /**
   * Set when a fix below 5.0 arrives during an open session, and cleared by a faster fix or when
   * the session ends.
   */
  private Long stillSince;

  /**
   * Time of the first tap of the currently active tap.
   */
  private Long tapStart;
  /**
   * Null whenever tapStart is null; both are set together and reset together.
   */
  private Long lastTapTime;
  private GPS tapLocation;

  protected PhoneScreenTapDetector(DataStore dataStore, long timestampSec, boolean debug) {
    super(dataStore, timestampSec, debug);
    lastSpeed = -1;
    tapState = new LocationWindow();
  }

  public static boolean isSupportedOnDevice(Context context) {
    if (PermissionUtils.isAtLeastApi23()) {
      if (!Settings.canDrawOverlays(context)) {
        SdkLogger.debug("PhoneScreenTapDetector", "isSupportedOnDevice", "No permission to draw overlay on device above API 22");
        return false;
      }
    } else {
      if (!PermissionUtils.hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
        SdkLogger.debug("PhoneScreenTapDetector", "isSupportedOnDevice", "No permission to draw overlay on device below API 23");
        return false;
      }
    }
    return true;
  }

  /**
   * Example: with lastTapTime 20000 and timestamp 30500 the gap is 10500 > 10000, so the session
   * ends. Otherwise it ends only after more than 15000 of stillness.
   */
  private boolean shouldEndTap(long timestamp) {
    if (lastTapTime == null) {
      return false;
    }

    if (timestamp - lastTapTime > 10000L) {
      return true;
    }

    return stillSince != null
        && (timestamp - stillSince > 15000L);
  }

  private void endTap(long timestamp) {
    if (stillSince != null) {
      // A session never ends later than the moment stillness began.
      timestamp = Math.min(stillSince, timestamp);
    }

    // Example: tapStart 1000 ending at 5000 spans 4000 and is stored, while ending at 3500 spans
    // 2500 and is dropped. The state below is reset in both cases.
    if (timestamp - tapStart >= 3000L) {
      storeEvent(
          new Event.Builder(DriveEventType.PhoneTap, "sdk_phone_tap_v1",
                  tapStart, detecting)
              .setTimestampEnd(timestamp)
              .setStartLocation(tapState.latestGps.latitude, tapState.latestGps.longitude)
              .setEndLocation(tapLocation.latitude, tapLocation.longitude)
              .build());
    }

    // Resets
    tapStart = null;
    lastTapTime = null;
    stillSince = null;
    // Feeds the latest reference fix back into the window, which was frozen while the session was
    // open.
    tapState.update(tapState.referenceGps);
  }

  @Override
  public void onMotionReady(Motion motion) {
    // Try to end currently active tap.
    if (tapStart != null && shouldEndTap(motion.timestamp)) {
      // The session ends at its last tap, not at the time the end was detected.
      endTap(lastTapTime);
    }
  }

  @Override
  public void onGpsReady(GPS gps) {
    // Update the window only if there is no currently active tap.
    if (tapStart == null) {
      // Freezing the window during a session keeps the start location from before the first tap.
      tapState.update(gps);
    }

    if (tapStart != null) {
      // Stillness is tracked only while a session is open, and any fix at or above 5.0 clears it.
      if (gps.estimatedSpeed < 5.0) {
        if (stillSince == null) {
          stillSince = gps.timestamp;
        }
      } else {
        stillSince = null;
      }

      // Try to end currently active tap.
      if (shouldEndTap(gps.timestamp)) {
        endTap(lastTapTime);
      }
    }

    lastSpeed = gps.estimatedSpeed;
    tapState.referenceTimestamp = gps.timestamp;
    // The reference fix updates on every GPS reading, so each tap takes the latest fix as
    // tapLocation.
    tapState.referenceGps = gps;
  }

  public static boolean isEventEnabled(Context context, SdkConfig sdkConfig) {
    for (EnabledEventDetector detector : ConfigLoader.getEventDetectors(context, sdkConfig)) {
      if ("sdk_phone_tap_v1".equals(detector.eventDetectorId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onFlushed(long timestamp) {
    // Nothing is ended if no session is open or the flush predates it. Otherwise the end time is
    // capped at the last tap.
    if (tapStart == null || timestamp < tapStart) {
      return;
    }
    endTap((timestamp > lastTapTime) ? lastTapTime : timestamp);
  }

  @Override
  public void onTapReady(PhoneScreenTap phoneScreenTap) {
    // Try to end currently active tap.
    if (tapStart != null && shouldEndTap(phoneScreenTap.timestamp)) {
      endTap(lastTapTime);
    }

    // Ignore the tap while the phone is slow and no still period is being tracked.
    boolean phoneCurrentlyStill =
        lastSpeed <= 5.0
            && stillSince == null;
    // stillSince is only set inside a session, so slow taps cannot open a new session but can
    // extend a session where stillness is being tracked.
    if (phoneCurrentlyStill) {
      return;
    }

    // If tap has not been started yet, set it.
    if (tapStart == null) {
      tapStart = phoneScreenTap.timestamp;
    }

    lastTapTime = phoneScreenTap.timestamp;
    // The latest fix becomes the session's end location.
    tapLocation = tapState.referenceGps;
  }
}
