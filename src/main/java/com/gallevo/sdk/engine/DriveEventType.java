/*
 * Maps each driving event kind to a fixed integer code and back. Codes run from 0 to 19 and from
 * 100 to 113 with a gap between them, and fromValue is the inverse of the value field, returning
 * null for any unlisted code.
 */
package com.gallevo.sdk.engine;

/** Type of driving event */
public enum DriveEventType implements IntValued {
  /** Reported by the user */
  UserReported(0),

  AggressiveAcceleration(1),

  HardBrake(2),

  HardLeftTurn(3),

  HardRightTurn(4),

  HardUTurn(5),

  AggressiveLaneChange(6),

  /** Phone usage while driving */
  PhoneUse(7),

  MeteredTrip(8),

  /** Driving over the speed limit */
  OverSpeeding(9),

  DataCollectionState(10),

  Tailgating(11),

  Accident(12),

  NearAccident(13),

  Debug(14),

  MissingTripSection(15),

  DeviceInMount(16),

  PhoneTap(17),

  HardTurn(18),

  StopSignViolation(19),

  /**
   * LaneChange starts the second code range at 100; the values 20 to 99 belong to no member.
   */
  LaneChange(100),

  RumbleStrip(101),

  ForcedBrake(102),

  StopSign(103),

  EntryRamp(104),

  ExitRamp(105),

  Distraction(106),

  MildAcceleration(107),

  MildBrake(108),

  PhoneUseByDriver(109),

  MildLeftTurn(110),

  MildRightTurn(111),

  PhoneDrop(112),

  Crash(113);


  /** The integer value of this enum member. */
  public final int value;

  DriveEventType(int value) {
    this.value = value;
  }

  /**
   * Finds the member associated with {@code value} if one exists, {@code null}
   * otherwise.
   */
  public static DriveEventType fromValue(int value) {
    // Explicit switch over every code. For example, 107 gives MildAcceleration, while 20 or 99
    // fall to the default and give null, so callers must handle null.
    switch (value) {
      case 0: return UserReported;
      case 1: return AggressiveAcceleration;
      case 2: return HardBrake;
      case 3: return HardLeftTurn;
      case 4: return HardRightTurn;
      case 5: return HardUTurn;
      case 6: return AggressiveLaneChange;
      case 7: return PhoneUse;
      case 8: return MeteredTrip;
      case 9: return OverSpeeding;
      case 10: return DataCollectionState;
      case 11: return Tailgating;
      case 12: return Accident;
      case 13: return NearAccident;
      case 14: return Debug;
      case 15: return MissingTripSection;
      case 16: return DeviceInMount;
      case 17: return PhoneTap;
      case 18: return HardTurn;
      case 19: return StopSignViolation;
      case 100: return LaneChange;
      case 101: return RumbleStrip;
      case 102: return ForcedBrake;
      case 103: return StopSign;
      case 104: return EntryRamp;
      case 105: return ExitRamp;
      case 106: return Distraction;
      case 107: return MildAcceleration;
      case 108: return MildBrake;
      case 109: return PhoneUseByDriver;
      case 110: return MildLeftTurn;
      case 111: return MildRightTurn;
      case 112: return PhoneDrop;
      case 113: return Crash;
      default: return null;
    }
  }

  @Override
  public int getValue() {
    // Returns the same code as the public value field, as required by IntValued.
    return value;
  }
}
