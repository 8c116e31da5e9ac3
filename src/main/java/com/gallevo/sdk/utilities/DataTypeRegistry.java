/*
 * Maps between DataPoint classes and DataType values. A static initializer fills two fixed lists,
 * 27 data classes and 16 data types, which callers read through the getters. toDataClass maps by
 * the DataType's ordinal position, while toDataType compares the class object by identity. The two
 * directions are not inverses, since several classes share one type and many listed classes have
 * no type.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.GeofenceBreach;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SdkHealth;
import com.gallevo.sdk.data.SdkLog;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.TagInfo;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.data.GallevoBluetoothDevice;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.engine.DataType;

import java.util.ArrayList;

/*
 * Mapping between data classes and sensor types.
 */
public class DataTypeRegistry {
  /**
   * Assigned in the static block rather than at declaration, so it is not a compile-time constant
   * and other classes read it at run time instead of inlining 0.
   */
  public static final int DEFAULT_INDEX;
  private static ArrayList<Class<? extends DataPoint>> dataClasses;
  private static ArrayList<DataType> dataTypes;

  static {
    DEFAULT_INDEX = 0;
    dataClasses = new ArrayList<>();
    // Order here is insertion order only; nothing in this class ties a position in this list to a
    // position in dataTypes, which has a different length.
    dataClasses.add(ClientSnapshot.class);
    dataClasses.add(Driver.class);
    dataClasses.add(Event.class);
    dataClasses.add(GPS.class);
    dataClasses.add(HighFreqGps.class);
    dataClasses.add(Motion.class);
    dataClasses.add(AccidentMotion.class);
    dataClasses.add(Trip.class);
    dataClasses.add(PartialTrip.class);
    dataClasses.add(RecognizedActivity.class);
    dataClasses.add(AccidentRawAccelerometer.class);
    dataClasses.add(SdkLog.class);
    dataClasses.add(TripTrail.class);
    dataClasses.add(GPSDerivedFeature.class);
    dataClasses.add(TripFeedback.class);
    dataClasses.add(EventFeedback.class);
    dataClasses.add(TripInsight.class);
    dataClasses.add(InsurancePeriodEvent.class);
    dataClasses.add(SpeedLimitDataPoint.class);
    dataClasses.add(PhoneScreenTap.class);
    dataClasses.add(Barometer.class);
    dataClasses.add(TripAdditionalInfo.class);
    dataClasses.add(DetectorInfo.class);
    dataClasses.add(GeofenceBreach.class);
    dataClasses.add(SdkHealth.class);
    dataClasses.add(TagInfo.class);
    dataClasses.add(GallevoBluetoothDevice.class);

    // Omits DataType.Event and DataType.AccidentSummary, though toDataType can return both.
    dataTypes = new ArrayList<>();
    dataTypes.add(DataType.Driver);
    dataTypes.add(DataType.GPS);
    dataTypes.add(DataType.Motion);
    dataTypes.add(DataType.RecognizedActivity);
    dataTypes.add(DataType.TripSummary);
    dataTypes.add(DataType.AccidentRawAccelerometer);
    dataTypes.add(DataType.SdkLog);
    dataTypes.add(DataType.ClientSnapshot);
    dataTypes.add(DataType.TripFeedback);
    dataTypes.add(DataType.EventFeedback);
    dataTypes.add(DataType.InsurancePeriodEvent);
    dataTypes.add(DataType.PhoneScreenTap);
    dataTypes.add(DataType.AccidentMotion);
    dataTypes.add(DataType.Barometer);
    dataTypes.add(DataType.GeoFence);
    dataTypes.add(DataType.SdkHealth);
  }

  /**
   * Returns the shared static list itself, so any change a caller makes is seen by every later
   * caller.
   */
  public static ArrayList<Class<? extends DataPoint>> getDataClasses() {
    return dataClasses;
  }

  public static ArrayList<DataType> getDataTypes() {
    return dataTypes;
  }

  /**
   * The cases are DataType ordinals, so reordering that enum silently changes this mapping.
   * Ordinals 0 and 16 both give TripSummary; unlisted ones give null.
   */
  public static Class<? extends DataPoint> toDataClass(DataType sensorType) {
    // cases are DataType ordinals
    switch (sensorType.ordinal()) {
      case 0:
        return TripSummary.class;
      case 1:
        return Event.class;
      case 3:
        return Motion.class;
      case 4:
        return GPS.class;
      case 5:
        return GeofenceBreach.class;
      case 6:
        return Driver.class;
      case 7:
        return ClientSnapshot.class;
      case 8:
        return RecognizedActivity.class;
      case 10:
        return AccidentMotion.class;
      case 13:
        return AccidentRawAccelerometer.class;
      case 15:
        return SdkLog.class;
      case 16:
        return TripSummary.class;
      case 17:
        // AccidentSummary is not in dataClasses, so this result is a class the registry lists
        // nowhere else.
        return AccidentSummary.class;
      case 20:
        return TripFeedback.class;
      case 21:
        return EventFeedback.class;
      case 25:
        return InsurancePeriodEvent.class;
      case 26:
        return PhoneScreenTap.class;
      case 28:
        return Barometer.class;
      case 30:
        return SdkHealth.class;
      // Reached for ordinals with no case, such as 2, 9 or 11.
      default:
        return null;
    }
  }

  /**
   * Matches with ==, so a subclass of a listed class, or a null argument, falls through to null.
   */
  public static DataType toDataType(Class<? extends DataPoint> classType) {
    if (classType == ClientSnapshot.class) {
      return DataType.ClientSnapshot;
    } else if (classType == Driver.class) {
      return DataType.Driver;
    } else if (classType == Event.class) {
      return DataType.Event;
    } else if (classType == GPS.class || classType == HighFreqGps.class) {
      return DataType.GPS;
    } else if (classType == Motion.class) {
      return DataType.Motion;
    } else if (classType == AccidentMotion.class) {
      return DataType.AccidentMotion;
    } else if (classType == Trip.class ||
               classType == TripSummary.class) {
      return DataType.TripSummary;
    } else if (classType == RecognizedActivity.class) {
      return DataType.RecognizedActivity;
    } else if (classType == AccidentSummary.class) {
      return DataType.AccidentSummary;
    } else if (classType == AccidentRawAccelerometer.class) {
      return DataType.AccidentRawAccelerometer;
    } else if (classType == SdkLog.class) {
      return DataType.SdkLog;
    } else if (classType == TripFeedback.class) {
      return DataType.TripFeedback;
    } else if (classType == EventFeedback.class) {
      return DataType.EventFeedback;
    } else if (classType == InsurancePeriodEvent.class) {
      return DataType.InsurancePeriodEvent;
    } else if (classType == PhoneScreenTap.class) {
      return DataType.PhoneScreenTap;
    } else if (classType == Barometer.class) {
      return DataType.Barometer;
    } else if (classType == GeofenceBreach.class) {
      return DataType.GeoFence;
    } else if (classType == SdkHealth.class) {
      return DataType.SdkHealth;
    } else {
      return null;
    }
  }
}
