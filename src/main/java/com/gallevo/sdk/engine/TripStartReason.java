/*
 * Lists the reasons a trip can start. Each reason is tied to a fixed int from -1 to 13 that
 * getValue exposes and fromValue maps back.
 */
package com.gallevo.sdk.engine;

public enum TripStartReason implements IntValued {
  Invalid(-1),

  Manual(0),

  Auto(1),

  GoogleActivity(2),

  NoActivityDisplacement(3),

  NoPowerLocationDisplacement(4),

  GeofenceBreach(5),

  SignificantLocation(6),

  InvalidGeofence(7),

  HighPowerLocationDisplacement(8),

  GeofenceEntryBreach(9),

  AppleActivity(10),

  AppleVisit(11),

  Bluetooth(12),

  Beacon(13);


  /**
   * Fixed number for each reason. fromValue lists each one by hand for lookups to succeed.
   */
  public final int value;

  TripStartReason(int value) {
    this.value = value;
  }

  /**
   * Switches on the number. Anything outside -1 to 13, such as 14, returns null, so callers need a
   * null check.
   */
  public static TripStartReason fromValue(int value) {
    switch (value) {
      case -1: return Invalid;
      case 0: return Manual;
      case 1: return Auto;
      case 2: return GoogleActivity;
      case 3: return NoActivityDisplacement;
      case 4: return NoPowerLocationDisplacement;
      case 5: return GeofenceBreach;
      case 6: return SignificantLocation;
      case 7: return InvalidGeofence;
      case 8: return HighPowerLocationDisplacement;
      case 9: return GeofenceEntryBreach;
      case 10: return AppleActivity;
      case 11: return AppleVisit;
      case 12: return Bluetooth;
      case 13: return Beacon;
      default: return null;
    }
  }

  @Override
  public int getValue() {
    return value;
  }
}
