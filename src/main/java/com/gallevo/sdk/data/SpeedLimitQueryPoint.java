/*
 * A DataPoint with position, speed and integer bearing; like every DataPoint it is stored as JSON
 * in its own DataStore table.
 */
package com.gallevo.sdk.data;

/**
 * A point of a trip at which the speed limit is asked for: where the car was, how fast it went
 * and its bearing in degrees.
 */
public class SpeedLimitQueryPoint extends DataPoint {
  public double speed;
  public double latitude;
  public double longitude;
  public int bearing;

  @Override
  public int uploadSizeBytes() {
    // timestamp, speed, latitude, longitude (8 bytes each) and bearing (4 bytes)
    return 36;
  }
}
