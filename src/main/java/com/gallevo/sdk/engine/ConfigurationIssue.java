/*
 * Lists configuration problems, each with an explicit int from getValue, running 0 to 11 in
 * declaration order. The number is stored, so reordering the constants leaves it unchanged.
 */
package com.gallevo.sdk.engine;

public enum ConfigurationIssue implements IntValued {
  PowerSaverMode(0),
  BackgroundRestriction(1),
  LocationPermission(2),
  LocationSettings(3),
  WifiScanning(4),
  PlayServicesConnectionError(5),
  ActivityRecognitionPermission(6),
  OverlayPermission(7),
  BatteryOptimization(8),
  OnePlusDeepOptimization(9),
  AirplaneMode(10),
  Bluetooth(11)
;
  public final int value;

  ConfigurationIssue(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
