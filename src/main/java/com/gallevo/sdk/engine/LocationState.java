package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Locale;

import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Represents the state of the device that is potentially interesting to the SDK.
 */
public class LocationState {
  /** Does the device have WiFi connectivity. */
  boolean wifiConnected;

  /** Does the device have any connectivity or not. */
  public boolean networkConnected;

  /** Is device charging. */
  boolean charging;

  /** Stored debug timestamp, or -1 if none. */
  long debugValue = -1;

  /**
   * Stored feedback timestamp, or -1 if none or if raw data upload on feedback is off.
   */
  long feedbackValue = -1;

  /**
   * Snapshot of connectivity, charging and stored timestamps; -1 marks an absent timestamp.
   */
  static LocationState capture(Context context, UploadSdkConfig uploadSdkConfig) {
    LocationState state = new LocationState();
    state.wifiConnected = SdkUtils.isUnmeteredNetwork(context);
    state.networkConnected = SdkUtils.isNetworkConnected(context);

    GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
    Long debugTimestamp = preferences.getDebugTimestamp();
    state.debugValue = (debugTimestamp == null) ? -1 : debugTimestamp;

    // Reads the sticky battery broadcast to find out whether the device is plugged in.
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // A null receiver returns the sticky battery intent without registering anything; this code
    // dereferences the result without a null check.
    Intent batteryStatus = context.registerReceiver(null, ifilter);
    if (Intent.ACTION_BATTERY_CHANGED.equals(batteryStatus.getAction())) {
      int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      // Only USB and AC count as charging; any other plug type, or the -1 default, counts as not
      // charging.
      state.charging = (plugged == BatteryManager.BATTERY_PLUGGED_USB
          || plugged == BatteryManager.BATTERY_PLUGGED_AC);
    } else if (Intent.ACTION_POWER_CONNECTED.equals(batteryStatus.getAction())) {
      state.charging = true;
    } else {
      state.charging = false;
    }

    // Identity comparison with Boolean.TRUE, so a null config value counts as off.
    boolean rawUploadOn = uploadSdkConfig.uploadRawDataOnFeedback == Boolean.TRUE;
    Long feedbackTimestamp = null;
    // With raw upload off, the stored feedback timestamp is ignored and feedbackValue stays -1.
    if (rawUploadOn) {
      feedbackTimestamp = preferences.getFeedbackTimestamp();
    }
    state.feedbackValue =
        (feedbackTimestamp == null)
            ? -1
            : feedbackTimestamp;

    SdkLogger.debug("LocationState", "getState", "Device state %s", state.toString());
    return state;
  }

  @Override
  public String toString() {
    return String.format(
        Locale.US,
        "%s, %s, %s, %s, %s",
        (networkConnected ? "n/w" : "no n/w"),
        (wifiConnected ? "wifi" : "no wifi"),
        (charging ? "charging" : "no charging"),
        (debugValue >= 0 ? "debug " + debugValue : " no debug"),
        (feedbackValue >= 0 ? "feedback " + feedbackValue : " no feedback"));
  }
}
