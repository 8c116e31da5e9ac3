/*
 * Mutable holder for one timestamped position fix with its quality and speed.
 */
package com.gallevo.sdk.data;

public class LocationSample {
  public long timestamp;
  public double latitude;
  public double longitude;
  public int quality;
  public double speed;
}
