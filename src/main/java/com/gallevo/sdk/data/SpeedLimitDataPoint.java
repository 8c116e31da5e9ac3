/*
 * Carries a raw speed-limit byte payload with a timestamp. Its upload size is the payload length
 * plus 8 bytes.
 */
package com.gallevo.sdk.data;

public class SpeedLimitDataPoint extends DataPoint {
  public byte[] speedLimitData;

  @Override
  public int uploadSizeBytes() {
    // A null payload counts as 0 bytes, giving 8; a 100-byte payload gives 108.
    return (speedLimitData != null ? speedLimitData.length : 0) + 8 /* timestamp */;
  }

  public SpeedLimitDataPoint() {

  }

  public SpeedLimitDataPoint(long timestamp, byte[] speedLimitData) {
    this.timestamp = timestamp;
    this.speedLimitData = speedLimitData;
  }
}
