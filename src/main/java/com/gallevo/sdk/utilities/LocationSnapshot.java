/*
 * Pairs a GPS fix with a timestamp; -200 lies outside any valid coordinate.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;

public class LocationSnapshot {
  public GPS gps;
  public long timestamp;

  public double distance = -1;
  public double latitude = -200.0;
  public double longitude = -200.0;
}
