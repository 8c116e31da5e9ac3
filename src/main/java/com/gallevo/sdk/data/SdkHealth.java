/*
 * Snapshot of SDK and device status: setup and connectivity flags, several state objects, and
 * battery and bucket counters. All of them are public mutable fields set by callers, since no
 * constructor here fills them. equals, hashCode and toString each cover every field, the
 * deprecated mobile-data flag included, and uploadSizeBytes reports a fixed size.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.engine.DetectionModeState;
import com.gallevo.sdk.engine.LocationPermission;
import com.gallevo.sdk.engine.LocationServiceState;

/**
 * This class represents the state of the SDK. Examples of such states are
 * location permission state {@link LocationPermission}, Drive Detection Mode {@link
 * DetectionModeState}, battery level, etc.
 */
public class SdkHealth extends DataPoint {
  public boolean isSetup;

  public DetectionModeState driveDetectionMode;

  public LocationPermission locationPermission;

  /**
   * activityPermission and backgroundRestriction reuse the LocationPermission type for their state
   * values.
   */
  public LocationPermission activityPermission;

  public LocationPermission backgroundRestriction;

  public LocationServiceState locationService;

  public boolean isBatterySaver;

  @Deprecated
  public boolean isMobileDataEnabled;

  public boolean isWifiScanning;

  public boolean isAirplaneMode;

  /**
   * No range is enforced on batteryLevel or bucketStatus here; they are stored, compared and
   * hashed as given.
   */
  public int batteryLevel;

  public int bucketStatus;

  public boolean isNetworkReachable;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof, unlike the getClass() check in SdkLog and PhoneScreenTap, lets a subclass
    // instance compare equal to an SdkHealth with matching fields.
    if (!(o instanceof SdkHealth)) return false;
    if (!super.equals(o)) return false;

    SdkHealth that = (SdkHealth) o;

    if (isSetup != that.isSetup) return false;
    if (isBatterySaver != that.isBatterySaver) return false;
    if (isMobileDataEnabled != that.isMobileDataEnabled) return false;
    if (isWifiScanning != that.isWifiScanning) return false;
    if (isAirplaneMode != that.isAirplaneMode) return false;
    if (batteryLevel != that.batteryLevel) return false;
    if (bucketStatus != that.bucketStatus) return false;
    if (isNetworkReachable != that.isNetworkReachable) return false;
    // State objects are compared by reference with !=, and two nulls count as equal, matching the
    // null-to-0 handling in hashCode.
    if (driveDetectionMode != that.driveDetectionMode) return false;
    if (locationPermission != that.locationPermission) return false;
    if (activityPermission != that.activityPermission) return false;
    if (backgroundRestriction != that.backgroundRestriction) return false;
    return locationService == that.locationService;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (isSetup ? 1 : 0);
    // Null states hash as 0, so a partly filled snapshot can still be hashed.
    result = 31 * result + (driveDetectionMode != null ? driveDetectionMode.hashCode() : 0);
    result = 31 * result + (locationPermission != null ? locationPermission.hashCode() : 0);
    result = 31 * result + (activityPermission != null ? activityPermission.hashCode() : 0);
    result = 31 * result + (backgroundRestriction != null ? backgroundRestriction.hashCode() : 0);
    result = 31 * result + (locationService != null ? locationService.hashCode() : 0);
    result = 31 * result + (isBatterySaver ? 1 : 0);
    result = 31 * result + (isMobileDataEnabled ? 1 : 0);
    result = 31 * result + (isWifiScanning ? 1 : 0);
    result = 31 * result + (isAirplaneMode ? 1 : 0);
    result = 31 * result + batteryLevel;
    result = 31 * result + bucketStatus;
    result = 31 * result + (isNetworkReachable ? 1 : 0);
    return result;
  }

  @Override
  public int uploadSizeBytes() {
    // Fixed 36-byte estimate, whatever the field values.
    return 36;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("SdkHealth{");
    sb.append("isSetup=").append(isSetup);
    sb.append(", driveDetectionMode=").append(driveDetectionMode);
    sb.append(", locationPermission=").append(locationPermission);
    sb.append(", activityPermission=").append(activityPermission);
    sb.append(", backgroundRestriction=").append(backgroundRestriction);
    sb.append(", locationService=").append(locationService);
    sb.append(", isBatterySaver=").append(isBatterySaver);
    sb.append(", isMobileDataEnabled=").append(isMobileDataEnabled);
    sb.append(", isWifiScanning=").append(isWifiScanning);
    sb.append(", isAirplaneMode=").append(isAirplaneMode);
    sb.append(", batteryLevel=").append(batteryLevel);
    sb.append(", bucketStatus=").append(bucketStatus);
    sb.append(", isNetworkReachable=").append(isNetworkReachable);
    // timestamp is the only inherited field printed.
    sb.append(", timestamp=").append(timestamp);
    sb.append('}');
    return sb.toString();
  }
}
