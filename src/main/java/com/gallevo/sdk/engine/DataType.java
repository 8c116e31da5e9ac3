/*
 * Defines the fixed set of data type codes. Each constant carries an integer code, which getValue
 * returns to IntValued callers. fromValue maps a code back to its constant.
 */
package com.gallevo.sdk.engine;

/**
 * List of different data types
 */
public enum DataType implements IntValued {
  Trip(1),

  Event(2),

  Battery(3),

  Motion(4),

  GPS(5),

  GeoFence(6),

  Driver(7),

  ClientSnapshot(8),

  RecognizedActivity(9),

  ClientApplicationSettings(10),

  AccidentMotion(11),

  RawAccelerometer(12),

  RawGravity(13),

  AccidentRawAccelerometer(14),

  AccidentRawGravity(15),

  SdkLog(16),

  TripSummary(17),

  AccidentSummary(18),

  SpeedBand(19),

  SdkMetric(20),

  TripFeedback(21),

  EventFeedback(22),

  SpeedLimitQueryPoint(23),

  Fare(24),

  TripTrailPoint(25),

  InsurancePeriodEvent(26),

  PhoneScreenTap(27),

  /**
   * Codes jump from 27 to 31 here, so 28 through 30 belong to no constant.
   */
  CPUData(31),

  Barometer(32),

  ProcessedDebugData(33),

  SdkHealth(34);

  /**
   * Wire code of this constant, shared by the public field and getValue; fromValue must be kept in
   * step by hand when constants are added.
   */
  public final int value;

  DataType(int value) {
    this.value = value;
  }

  /**
   * Linear switch over every declared code; returns null rather than throwing for any unknown
   * code, such as 0, negatives, 28 to 30 or anything above 34, so callers must null-check.
   */
  public static DataType fromValue(int value) {
    switch (value) {
      case 1:
        return Trip;
      case 2:
        return Event;
      case 3:
        return Battery;
      case 4:
        return Motion;
      case 5:
        return GPS;
      case 6:
        return GeoFence;
      case 7:
        return Driver;
      case 8:
        return ClientSnapshot;
      case 9:
        return RecognizedActivity;
      case 10:
        return ClientApplicationSettings;
      case 11:
        return AccidentMotion;
      case 12:
        return RawAccelerometer;
      case 13:
        return RawGravity;
      case 14:
        return AccidentRawAccelerometer;
      case 15:
        return AccidentRawGravity;
      case 16:
        return SdkLog;
      case 17:
        return TripSummary;
      case 18:
        return AccidentSummary;
      case 19:
        return SpeedBand;
      case 20:
        return SdkMetric;
      case 21:
        return TripFeedback;
      case 22:
        return EventFeedback;
      case 23:
        return SpeedLimitQueryPoint;
      case 24:
        return Fare;
      case 25:
        return TripTrailPoint;
      case 26:
        return InsurancePeriodEvent;
      case 27:
        return PhoneScreenTap;
      case 31:
        return CPUData;
      case 32:
        return Barometer;
      case 33:
        return ProcessedDebugData;
      case 34:
        return SdkHealth;
      default:
        return null;
    }
  }

  @Override
  public int getValue() {
    return value;
  }
}
