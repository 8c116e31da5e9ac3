/*
 * Builds native CGps values from GPS readings, either from the ten raw fields or from a GPS
 * object, and hands them to the CGps constructor in one fixed order.
 */
package com.gallevo.sdk.cpp;

import com.gallevo.sdk.cdetectorlib.CGps;
import com.gallevo.sdk.data.GPS;

public class GpsAdapter extends CGps {
  public GpsAdapter(
          double latitude,
          double longitude,
          int altitude,
          double rawSpeed,
          int heading,
          int course,
          int horizontalAccuracy,
          int verticalAccuracy,
          long timestamp,
          double estimatedSpeed) {
    super(latitude, longitude, altitude, rawSpeed, heading, course, horizontalAccuracy,
            verticalAccuracy, timestamp, estimatedSpeed);
  }

  /**
   * Delegates to the field constructor. Several fields share a type, so swapping two arguments
   * would still compile, and the order must match the parameter list exactly.
   */
  public GpsAdapter(GPS gps) {
    this(
            gps.latitude,
            gps.longitude,
            gps.altitude,
            gps.rawSpeed,
            gps.heading,
            gps.course,
            gps.horizontalAccuracy,
            gps.verticalAccuracy,
            gps.timestamp,
            gps.estimatedSpeed);
  }
}
