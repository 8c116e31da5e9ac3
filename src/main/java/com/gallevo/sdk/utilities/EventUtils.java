/*
 * Converts drive events between the SDK's own types and the native detector library's types,
 * decides per event type whether this device can run its detector, and builds test accident
 * events. isSupportedOnDevice sends each DriveEventType either to a detector's own check or to
 * DeviceInfo sensor flags; Accident uses hasRequiredSensors instead. toCEvent and fromCEvent carry
 * an Event's fields across, mapping the type through toCEventType and toEventType and the severity
 * through Level values. Ratings pass from the native rating to the engine Rating and then to the
 * public star rating, with NA or NOT_AVAILABLE as the fallback at each step.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoStarRating;
import com.gallevo.sdk.cdetectorlib.CCollisionEvent;
import com.gallevo.sdk.cdetectorlib.CEvent;
import com.gallevo.sdk.cdetectorlib.EventType;
import com.gallevo.sdk.cdetectorlib.Level;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DeviceInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.engine.DriveEventType;
import com.gallevo.sdk.engine.PhoneScreenTapDetector;
import com.gallevo.sdk.engine.PhoneUseDetector;
import com.gallevo.sdk.engine.HardBrakeDetector;
import com.gallevo.sdk.engine.Rating;
import com.gallevo.sdk.engine.SpeedingDetector;
import com.gallevo.sdk.engine.GallevoImpl2;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUtils {
  public static final String[] supportedEventNames = new String[]{
      "sdk_hard_brake_v1",
      "sdk_phoneuse_v1",
      "sdk_speeding_v1",
      "sdk_phone_tap_v1"};

  /**
   * Filled from the native library when the class is initialized, so the first use of EventUtils
   * already calls into JNI; isMappedDetector compares ids against these two entries.
   */
  public static final String[] jniEventNames = new String[]{
      cdetectorlibJNI.s870f0a4(),
      cdetectorlibJNI.s54a9424()};

  /** True for the native detectors, which rate speeding against the posted speed limits. */
  public static boolean isMappedDetector(String eventDetectorId) {
    // Exact, case-sensitive match through String.equals on a fresh list view of the array.
    return java.util.Arrays.asList(jniEventNames).contains(eventDetectorId);
  }

  /**
   * Returns whether the detector for this type can run here and logs the answer for each handled
   * type. NearAccident and any other unlisted type return false at once, without logging. A null
   * type throws NullPointerException at the switch.
   */
  public static boolean isSupportedOnDevice(DriveEventType type, DeviceInfo deviceInfo,
                                            Context context) {
    boolean isSupported = false;

    switch (type) {
      case PhoneUse:
        isSupported = PhoneUseDetector.isEligible(deviceInfo);
        break;
      case HardBrake:
        isSupported = HardBrakeDetector.isReliable(deviceInfo);
        break;
      case Accident:
        // Checks sensors through the system SensorManager, not the DeviceInfo flags used by the
        // other cases.
        isSupported = hasRequiredSensors(context);
        break;
      case DeviceInMount:
        isSupported = deviceInfo.isAccelerometerAvailable()
            && deviceInfo.isGpsAvailable()
            && deviceInfo.isGyroscopeAvailable();
        break;
      case StopSignViolation:
        isSupported = deviceInfo.isGpsAvailable();
        break;
      case HardTurn:
        isSupported = deviceInfo.isGpsAvailable()
            && deviceInfo.isGyroscopeAvailable()
            && deviceInfo.isAccelerometerAvailable()
            && deviceInfo.isMagnetometerAvailable();
        break;
      case OverSpeeding:
        isSupported = SpeedingDetector.isComplete(deviceInfo);
        break;
      case AggressiveAcceleration:
        isSupported = deviceInfo.isAccelerometerAvailable()
                && deviceInfo.isGpsAvailable();
        break;
      case PhoneTap:
        isSupported = PhoneScreenTapDetector.isSupportedOnDevice(context);
        break;
      default:
        // Other event types are not supported and are not logged.
        return false;
    }

    SdkLogger.debug("EventManagerUtil", "isSupportedOnDevice",
        type.name() + " isSupported on device: " + String.valueOf(isSupported));

    return isSupported;
  }

  /**
   * Maps the ten listed types one to one, renaming NearAccident to NearCollision and Accident to
   * Collision. Any other value gives null, which toCEvent then passes into the CEvent constructor.
   */
  public static EventType toCEventType(DriveEventType eventType) {
    switch (eventType) {
      case PhoneUse:return EventType.PhoneUse;
      case HardBrake:return EventType.HardBrake;
      case NearAccident:return EventType.NearCollision;
      case Accident:return EventType.Collision;
      case HardTurn: return EventType.HardTurn;
      case DeviceInMount: return EventType.DeviceInMount;
      case AggressiveAcceleration: return EventType.AggressiveAcceleration;
      case StopSignViolation: return EventType.StopSignViolation;
      case PhoneTap: return EventType.PhoneTap;
      case OverSpeeding: return EventType.OverSpeeding;
    }
    return null;
  }

  /**
   * Inverse of toCEventType over the same ten values. An unlisted EventType gives null, which
   * fromCEvent hands on to Event.Builder as the event type.
   */
  public static DriveEventType toEventType(EventType eventType) {
    switch (eventType) {
      case HardBrake: return DriveEventType.HardBrake;
      case HardTurn: return DriveEventType.HardTurn;
      case PhoneUse: return DriveEventType.PhoneUse;
      case Collision: return DriveEventType.Accident;
      case NearCollision: return DriveEventType.NearAccident;
      case DeviceInMount: return DriveEventType.DeviceInMount;
      case AggressiveAcceleration: return DriveEventType.AggressiveAcceleration;
      case PhoneTap: return DriveEventType.PhoneTap;
      case OverSpeeding: return DriveEventType.OverSpeeding;
      case StopSignViolation: return DriveEventType.StopSignViolation;
    }
    return null;
  }

  /**
   * Any Level other than LOW and HIGH falls through to LOW. A null level throws at the switch.
   */
  public static GallevoAccidentConfidence toAccidentConfidence(Level level) {
    switch (level) {
      case LOW: return GallevoAccidentConfidence.LOW;
      // Only HIGH gives high confidence.
      case HIGH: return GallevoAccidentConfidence.HIGH;
    }
    return GallevoAccidentConfidence.LOW;
  }

  /**
   * Severity is stored on Event as Level.getValue() by fromCEvent and turned back into a Level
   * with Level.fromValue here, so the two methods round-trip it.
   */
  public static CEvent toCEvent(Event event) {
    return new CEvent(toCEventType(event.eventType),event.eventDetectorId,
        event.timestamp, event.timestampEnd, event.latitudeStart,
        event.longitudeStart, event.latitudeEnd, event.longitudeEnd,
        Level.fromValue(event.severity), event.data);
  }

  /**
   * isAccuracy is not carried by CEvent, so the caller supplies it. Every other CEvent field is
   * copied onto the builder.
   */
  public static Event fromCEvent(CEvent cEvent, boolean isAccurate) {
    DriveEventType eventType = toEventType(cEvent.getEventType());
    String id = cEvent.getEventDetectorId();
    return new Event.Builder(eventType, id, cEvent.getTimestamp(), isAccurate)
        .setData(cEvent.getData())
        .setSeverity(cEvent.getSeverity().getValue())
        .setStartLocation(cEvent.getLatitudeStart(), cEvent.getLongitudeStart())
        .setEndLocation(cEvent.getLatitudeEnd(), cEvent.getLongitudeEnd())
        .setTimestampEnd(cEvent.getTimestampEnd())
        .build();
  }

  public static CCollisionEvent toCollisionEvent(Event event) {
    return new CCollisionEvent(toCEvent(event));
  }

  /**
   * Decodes the stored severity the same way as toCEvent. Only a NearAccident whose level maps to
   * HIGH qualifies.
   */
  public static boolean isHighConfidenceNearAccident(Event event) {
    return event.eventType == DriveEventType.NearAccident &&
        toAccidentConfidence(Level.fromValue(event.severity)) == GallevoAccidentConfidence.HIGH;
  }

  /**
   * Requires both an accelerometer and a magnetometer. The accelerometer's maximum range must also
   * be at least 19.6 in the sensor's units: a range of 19.6 passes and 19.5 fails. Because the
   * test is written as a negated >=, a NaN range also fails.
   */
  public static boolean hasRequiredSensors(Context context) {
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null ||
      sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null ||
      !(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER).getMaximumRange() >= 19.6)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Builds an Accident event with detector id "mock_collision" whose start and end both sit at the
   * given location. Severity is HIGH only for HIGH confidence and LOW for anything else. The
   * accidentId uses the current SDK instance's driver id, so a current GallevoImpl2 instance must
   * exist. If the JSON put fails, the data string is left empty.
   */
  public static Event createMockAccidentEvent(long elapsedRealTimeMs,
                                              GallevoAccidentConfidence mockLevel,
                                              LocationPoint location) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("accidentId", hashAccidentId(
          elapsedRealTimeMs,
          GallevoImpl2.getCurrentInstance().getPreferences().getDriverId()));
    } catch (JSONException e) {
      SdkLogger.debug("EventManagerUtil", "getFakeAccidentEvent", "Cannot add accident id to fake event");
      jsonObject = null;
    }

    String data = jsonObject == null ? "" : jsonObject.toString();
    Event event = new Event.Builder(DriveEventType.Accident, "mock_collision", elapsedRealTimeMs, true)
        .setSeverity((mockLevel == GallevoAccidentConfidence.HIGH) ? Level.HIGH.getValue() : Level.LOW.getValue())
        .setStartLocation(location.latitude, location.longitude)
        .setEndLocation(location.latitude, location.longitude)
        .setData(data)
        .build();

    return event;
  }

  /**
   * XORs the Long hash of the time with the id's String hash and prints the int in decimal. For
   * example, time 5 and an id hashing to 3 give 5 ^ 3 = 6, returned as "6". Different inputs can
   * produce the same id. A null id throws.
   */
  public static String hashAccidentId(long elapsedRealTimeMs, String id) {
    return Integer.toString(((Long) elapsedRealTimeMs).hashCode() ^ id.hashCode());
  }

  /**
   * Maps each native rating to the engine Rating with the same name. An unlisted value also ends
   * as NA.
   */
  public static Rating toRatingLevel(com.gallevo.sdk.cdetectorlib.Rating rating) {
    if (rating == null) { // Happens while converting empty optional values.
      return Rating.NA;
    }

    switch (rating) {
      case NA: return Rating.NA;
      case ONE: return Rating.ONE;
      case TWO: return Rating.TWO;
      case THREE: return Rating.THREE;
      case FOUR: return Rating.FOUR;
      case FIVE: return Rating.FIVE;
    }

    return Rating.NA;
  }

  /**
   * Maps NA to NOT_AVAILABLE and each star count to its match. Unlike toRatingLevel, a null rating
   * throws at the switch.
   */
  public static GallevoStarRating toStarRating(Rating rating) {
    switch (rating) {
      case NA: return GallevoStarRating.NOT_AVAILABLE;
      case ONE: return GallevoStarRating.ONE;
      case TWO: return GallevoStarRating.TWO;
      case THREE: return GallevoStarRating.THREE;
      case FOUR: return GallevoStarRating.FOUR;
      case FIVE: return GallevoStarRating.FIVE;
    }

    return GallevoStarRating.NOT_AVAILABLE;
  }
}
