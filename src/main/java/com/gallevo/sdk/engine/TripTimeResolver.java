/*
 * Picks a trip time for a data type's upload and returns -1 when there is no network, no data
 * type, or when the wifi and charging conditions are not met. Debug-only types use the debug
 * value. For GPS or motion with a non-negative feedback value, on charging plus wifi, the larger
 * of the two is used. Other types use the SDK clock's current time.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.utilities.SdkClock;

import java.util.EnumSet;
import java.util.Set;

/**
 * This class resolves the trip time given the `LocationState` and the 'TripState'
 */
final class TripTimeResolver {

  /**
   * Only these types can have the feedback value raise the debug value.
   */
  private static final Set<DataType> SENSOR_TYPES = EnumSet.of(DataType.GPS, DataType.Motion);

  static long resolveTripTime(DataTypeUploadConfig currentState, LocationState state) {
    long tripTime = -1;
    if (state.networkConnected && currentState.dataType != null) {
      if (currentState.onlyOnDebugUpload) {
        final long debugValue = state.debugValue;
        final Long feedbackValue = state.feedbackValue;
        // only report on debugUpload ignoring their preferences
        if (SENSOR_TYPES.contains(currentState.dataType) && feedbackValue >= 0L) {
          if (state.charging && state.wifiConnected) {
            tripTime = Math.max(feedbackValue, debugValue);
          } else {
            tripTime = debugValue;
          }
        } else {
          tripTime = debugValue;
        }
      } else {
        if (isEventActive(currentState.onlyOnWifi, currentState.onlyWhenCharging, state)) {
          tripTime = SdkClock.getCurrentTime();
        }
      }
    }

    return tripTime;
  }

  /**
   * Each flag that is set narrows the result, and with neither set it is true; for example,
   * wifi-only and connected gives true whatever the charging state.
   */
  static boolean isEventActive(boolean onlyOnWifi, boolean onlyWhenCharging, LocationState state) {
    boolean isActive = true;
    if (onlyOnWifi) {
      isActive = state.wifiConnected;
    }

    if (onlyWhenCharging) {
      isActive = isActive && state.charging;
    }

    return isActive;
  }
}
