package com.gallevo.sdk;

import com.gallevo.sdk.utilities.SdkLogger;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup settings for the SDK. The key, driver id and detection mode must be non-null; region
 * defaults to US and driver attributes default to empty.
 */
public class GallevoConfiguration {

  private String sdkKey;
  private String driverId;
  private GallevoDriveDetectionMode driveDetectionMode;
  private GallevoRegion region;
  private GallevoDriverAttributes driverAttributes;
  private boolean implementsMultipleAccidentCallbacks;
  private boolean enabledBluetoothDriveStart;

  public GallevoConfiguration(String sdkKey, String driverId) {
    this(sdkKey, driverId, GallevoDriveDetectionMode.AUTO_ON);
  }

  public GallevoConfiguration(String sdkKey, String driverId, GallevoDriveDetectionMode
      driveDetectionMode) {
    this.region = GallevoRegion.US;
    this.driverAttributes = new GallevoDriverAttributes();
    this.implementsMultipleAccidentCallbacks = false;
    this.enabledBluetoothDriveStart = false;

    Objects.requireNonNull(sdkKey, "sdkKey  must not be null");
    Objects.requireNonNull(driverId, "driverId  must not be null");
    Objects.requireNonNull(driveDetectionMode, "driveDetectionMode  must not be null");
    this.sdkKey = sdkKey;
    this.driverId = driverId;
    this.driveDetectionMode = driveDetectionMode;
  }

  /**
   * Unlike setRegion, this constructor rejects a null region.
   */
  public GallevoConfiguration(String sdkKey, String driverId, GallevoDriveDetectionMode
    driveDetectionMode, GallevoRegion region) {
    this.implementsMultipleAccidentCallbacks = false;
    this.enabledBluetoothDriveStart = false;

    Objects.requireNonNull(sdkKey, "sdkKey  must not be null");
    Objects.requireNonNull(driverId, "driverId  must not be null");
    Objects.requireNonNull(driveDetectionMode, "driveDetectionMode must not be null");
    Objects.requireNonNull(region, "region must not be null");

    this.sdkKey = sdkKey;
    this.driverId = driverId;
    this.driveDetectionMode = driveDetectionMode;
    this.region = region;
    this.driverAttributes = new GallevoDriverAttributes();
  }

  /**
   * This API is used to get the value of the gallevo SDK key assigned to your application.
   */
  public String getSdkKey() { return sdkKey; }

  /**
   * This API is used to get the driver identification assigned by you for a driver.
   */
  public String getDriverId() { return driverId; }

  /**
   * This API is used to get the driver attributes set using {@link #setDriverAttributes}.
   */
  public GallevoDriverAttributes getDriverAttributes() {
    return driverAttributes;
  }

  /**
   * This API is used to set the region. By default {@link GallevoRegion#US} will be used.
   */
  public void setRegion(GallevoRegion place) { this.region = place; }

  /**
   * This API is used to get the value of the drive detection mode.
   */
  public GallevoDriveDetectionMode getGallevoDriveDetectionMode() {
    return this.driveDetectionMode;
  }

  /**
   * This API is used to set gallevo drive detection mode.
   */
  public void setDriveDetectionMode(GallevoDriveDetectionMode mode)
  {
    this.driveDetectionMode = mode;
  }

  /**
   * This API is used to get the value of the region.
   */
  public GallevoRegion getRegion() {
    return region;
  }

  /**
   * This API is used to set the driver attributes. A null value is replaced by empty attributes.
   */
  public void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
    this.driverAttributes = driverAttributes == null ? new GallevoDriverAttributes() : driverAttributes;
  }

  public void setImplementsMultipleAccidentCallbacks(boolean implementsMultipleAccidentCallbacks) {
    this.implementsMultipleAccidentCallbacks = implementsMultipleAccidentCallbacks;
  }

  /**
   * This API is used to get the value of implementsMultipleAccidentCallbacks boolean.
   */
  public boolean getImplementsMultipleAccidentCallbacks() {
    return implementsMultipleAccidentCallbacks;
  }

  public void setEnabledBluetoothDriveStart(boolean enabledBluetoothDriveStart) {
    this.enabledBluetoothDriveStart = enabledBluetoothDriveStart;
  }

  /**
   * This API is used to get the value of enabledBluetoothDriveStart boolean.
   */
  public boolean getEnabledBluetoothDriveStart() {
    return this.enabledBluetoothDriveStart;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GallevoConfiguration that = (GallevoConfiguration) o;

    if (this.implementsMultipleAccidentCallbacks
        != that.implementsMultipleAccidentCallbacks) return false;
    if (this.enabledBluetoothDriveStart != that.enabledBluetoothDriveStart) return false;
    if (sdkKey != null ? !sdkKey.equals(that.sdkKey) : that.sdkKey != null) return false;
    if (driverId != null ? !driverId.equals(that.driverId) : that.driverId != null) return false;
    // Region and detection mode are enums, so comparing them by reference is enough.
    if (region != that.region) return false;
    if (driverAttributes != null ?
                !driverAttributes.equals(that.driverAttributes)
              : that.driverAttributes != null) {
      return false;
    }
    return driveDetectionMode == that.driveDetectionMode;
  }

  /**
   * Returns null if building the JSON fails. Region is stored as its int value and detection mode
   * as its enum name, which matches what the JSON constructor reads back.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("sdkKey", sdkKey);
      json.put("driverId", driverId);
      json.put("driveDetectionMode", driveDetectionMode.name());
      json.put("driverAttributes", driverAttributes.toJson());
      json.put("region", region.getValue());
      json.put("implementsMultipleAccidentCallbacks", implementsMultipleAccidentCallbacks);
      json.put("enabledBluetoothDriveStart", enabledBluetoothDriveStart);
      return json;
    } catch(JSONException e) {
      SdkLogger.debug("GallevoConfiguration", "toJson",
          "GallevoConfiguration.toJson() error: %s", e.getMessage());
      return null;
    }
  }

  /**
   * Inverse of toJson. The key, driver id, detection mode and attributes are required, and valueOf
   * throws on an unknown mode name. The remaining fields keep their defaults when absent: US
   * region and false flags.
   */
  public GallevoConfiguration(JSONObject config) throws JSONException {
    this.region = GallevoRegion.US;
    this.sdkKey = config.getString("sdkKey");
    this.driverId = config.getString("driverId");
    this.driveDetectionMode = GallevoDriveDetectionMode.valueOf(
        config.getString("driveDetectionMode"));
    this.driverAttributes = new GallevoDriverAttributes(config.getJSONObject("driverAttributes"));

    if (config.has("region")) {
      int regionValue = config.getInt("region");
      this.region = GallevoRegion.findByValue(regionValue);
    }

    if (config.has("implementsMultipleAccidentCallbacks")) {
      this.implementsMultipleAccidentCallbacks =
          config.getBoolean("implementsMultipleAccidentCallbacks");
    }

    if (config.has("enabledBluetoothDriveStart")) {
      this.enabledBluetoothDriveStart = config.getBoolean("enabledBluetoothDriveStart");
    }
  }

  /**
   * Uses the same fields as equals, so equal configurations always produce the same hash.
   */
  @Override
  public int hashCode() {
    int result = sdkKey != null ? sdkKey.hashCode() : 0;
    result = 31 * result + (driverId != null ? driverId.hashCode() : 0);
    result = 31 * result + (region != null ? region.hashCode() : 0);
    result = 31 * result + (driverAttributes != null ? driverAttributes.hashCode() : 0);
    result = 31 * result + (driveDetectionMode != null ? driveDetectionMode.hashCode() : 0);
    result = 31 * result + (implementsMultipleAccidentCallbacks ? 1 : 0);
    result = 31 * result + (enabledBluetoothDriveStart ? 1 : 0);
    return result;
  }
}
