/*
 * Models one recorded trip as a DataPoint, with public fields for timing, device, distance, speed,
 * turn and vehicle details that callers set directly, since there are no setters. The copy
 * constructor duplicates every field declared here plus the inherited timestamp. equals and
 * hashCode cover that same set of fields on top of the DataPoint results. asMapForUpload starts
 * from the base map, adds an autoStart flag taken from isAutoStart and drops keys for six fields.
 * uploadSizeBytes reports a fixed size rather than one measured from the contents.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.engine.TripPeriod;
import com.gallevo.sdk.engine.MountType;
import com.gallevo.sdk.engine.TripStartReason;
import com.gallevo.sdk.engine.TransportMode2;
import com.gallevo.sdk.engine.VehicleType;

import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the information of a trip.
 */
public class Trip extends DataPoint {

  /**
   * Still copied, compared and hashed like tripTypeV2, so both must match for two trips to be
   * equal.
   */
  @Deprecated
  public String tripType;
  public TransportMode2 tripTypeV2;
  public TripPeriod insurancePeriod;
  public long timestampEnd;
  public long tripEndDecisionTimestamp;

  /**
   * Timezone ID, defaulting to the device's timezone. For example: America/Los_Angeles
   */
  public String timezone = TimeZone.getDefault().getID();
  public String deviceMode;
  public String deviceType;
  public String deviceVersion;
  public String buildNumber;
  public double driveTime;
  public double distance;
  /**
   * pgrDistance, mountFraction, averageSpeed and maxSpeed start at -1.0 rather than Java's 0.0
   * default, so a trip that never had them set still differs, in equals and hashCode, from one
   * that recorded zero.
   */
  public double pgrDistance = -1.0;
  public double mountFraction = -1.0;
  /**
   * Starts at MountType.Unknown rather than null, and hashCode dereferences this field directly,
   * so it is expected to stay non-null.
   */
  public MountType phonePosition = MountType.Unknown;
  public double averageSpeed = -1.0;
  public double maxSpeed = -1.0;
  public int accelerometerFrequency;
  public double minDriveSpeedMPS;
  public int maxIdleTimeSeconds;
  public String tripEndReason;
  public TripStartReason tripStartReason;
  public boolean isValid = true;
  /**
   * Null until assigned; its key is removed before upload, yet it still takes part in equals and
   * hashCode.
   */
  public TripState state;
  public String trackingId;
  public String sessionId;
  /**
   * Starts at 2 and is carried over by the copy constructor; like state, it is stripped from the
   * upload map but still compared in equals.
   */
  public int version = 2;
  public int playServicesVersion;
  public int numLeftTurns;
  public int numRightTurns;
  public VehicleType vehicleType;
  public boolean isDedicatedVehicleType;

  public long nonIdleTimeMillis;

  /**
   * ISO country code for the country where the trip was recorded.
   */
  public String countryCode;

  /**
   * The two values that state can hold; a new Trip leaves state null, which is neither.
   */
  public enum TripState {
    ENDED,
    ANALYZED
  }

  public Trip() {
  }

  /**
  * Copy constructor.
  * @param trip trip instance.
  */
  public Trip(Trip trip) {
    // Copies only timestamp from the base class, plus each field declared here; object fields are
    // assigned, so both trips share the same object references.
    timestamp = trip.timestamp;
    insurancePeriod = trip.insurancePeriod;
    trackingId = trip.trackingId;
    sessionId = trip.sessionId;
    tripType = trip.tripType;
    tripTypeV2 = trip.tripTypeV2;
    timestampEnd = trip.timestampEnd;
    tripEndDecisionTimestamp =  trip.tripEndDecisionTimestamp;
    // Overwrites the default-timezone initializer, so the copy keeps the source's zone even if the
    // device zone has changed since.
    timezone = trip.timezone;
    deviceMode = trip.deviceMode;
    deviceType = trip.deviceType;
    deviceVersion = trip.deviceVersion;
    buildNumber = trip.buildNumber;
    driveTime = trip.driveTime;
    distance = trip.distance;
    averageSpeed = trip.averageSpeed;
    maxSpeed = trip.maxSpeed;
    accelerometerFrequency = trip.accelerometerFrequency;
    minDriveSpeedMPS = trip.minDriveSpeedMPS;
    maxIdleTimeSeconds = trip.maxIdleTimeSeconds;
    tripEndReason = trip.tripEndReason;
    tripStartReason = trip.tripStartReason;
    isValid = trip.isValid;
    state = trip.state;
    nonIdleTimeMillis = trip.nonIdleTimeMillis;
    countryCode = trip.countryCode;
    version = trip.version;
    playServicesVersion = trip.playServicesVersion;
    numLeftTurns = trip.numLeftTurns;
    numRightTurns = trip.numRightTurns;
    pgrDistance = trip.pgrDistance;
    mountFraction = trip.mountFraction;
    phonePosition = trip.phonePosition;
    isDedicatedVehicleType = trip.isDedicatedVehicleType;
    vehicleType = trip.vehicleType;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    // Starts from the base class map and edits that same map before returning it.
    Map<String, Object> params = super.asMapForUpload();
    // Adds a derived key that no field backs: it is true unless tripStartReason is Manual, so a
    // null reason uploads as true.
    params.put("autoStart", isAutoStart());
    // These properties are not uploaded.
    params.remove("state");
    params.remove("version");
    params.remove("tripEndDecisionTimestamp");
    params.remove("minDriveSpeedMPS");
    params.remove("isDedicatedVehicleType");
    params.remove("vehicleType");
    return params;
  }

  /**
   * Accepts any Trip instance, subclasses included, and requires DataPoint.equals to agree before
   * checking the fields declared here, primitives first and object fields after.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof Trip)) {
      return false;
    }

    if (!super.equals(o)) {
      return false;
    }

    Trip trip = (Trip) o;

    if (timestampEnd != trip.timestampEnd) {
      return false;
    }
    if (tripEndDecisionTimestamp != trip.tripEndDecisionTimestamp) {
      return false;
    }
    // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0, which
    // matches the doubleToLongBits hashing below.
    if (Double.compare(trip.driveTime, driveTime) != 0) {
      return false;
    }
    if (Double.compare(trip.distance, distance) != 0) {
      return false;
    }
    if (Double.compare(trip.averageSpeed, averageSpeed) != 0) {
      return false;
    }
    if (Double.compare(trip.maxSpeed, maxSpeed) != 0) {
      return false;
    }
    if (accelerometerFrequency != trip.accelerometerFrequency) {
      return false;
    }
    if (Double.compare(trip.minDriveSpeedMPS, minDriveSpeedMPS) != 0) {
      return false;
    }
    if (maxIdleTimeSeconds != trip.maxIdleTimeSeconds) {
      return false;
    }
    if (isValid != trip.isValid) {
      return false;
    }
    if (nonIdleTimeMillis != trip.nonIdleTimeMillis) {
      return false;
    }
    if (version != trip.version) {
      return false;
    }
    if (playServicesVersion != trip.playServicesVersion) {
      return false;
    }
    if (numLeftTurns != trip.numLeftTurns) {
      return false;
    }
    if (numRightTurns != trip.numRightTurns) {
      return false;
    }
    if (Double.compare(trip.pgrDistance, pgrDistance) != 0) {
      return false;
    }
    if (Double.compare(trip.mountFraction, mountFraction) != 0) {
      return false;
    }
    if (isDedicatedVehicleType != trip.isDedicatedVehicleType) {
      return false;
    }

    // Null-safe string match: two nulls are equal, but a null and a non-null are not.
    if (trackingId != null ? !trackingId.equals(trip.trackingId) : trip.trackingId != null) {
      return false;
    }
    if (sessionId != null ? !sessionId.equals(trip.sessionId) : trip.sessionId != null) {
      return false;
    }
    // Compared by reference with !=, not with equals().
    if (insurancePeriod != trip.insurancePeriod) {
      return false;
    }
    if (tripType != null ? !tripType.equals(trip.tripType) : trip.tripType != null) {
      return false;
    }
    if (tripTypeV2 != trip.tripTypeV2) {
      return false;
    }
    if (timezone != null ? !timezone.equals(trip.timezone) : trip.timezone != null) {
      return false;
    }
    if (deviceMode != null ? !deviceMode.equals(trip.deviceMode) : trip.deviceMode != null) {
      return false;
    }
    if (deviceType != null ? !deviceType.equals(trip.deviceType) : trip.deviceType != null) {
      return false;
    }
    if (deviceVersion != null
        ? !deviceVersion.equals(trip.deviceVersion)
        : trip.deviceVersion != null) {
      return false;
    }
    if (buildNumber != null ? !buildNumber.equals(trip.buildNumber) : trip.buildNumber != null) {
      return false;
    }
    if (tripEndReason != null ? !tripEndReason.equals(trip.tripEndReason) : trip.tripEndReason != null) {
      return false;
    }
    if (tripStartReason != trip.tripStartReason) {
      return false;
    }
    if (vehicleType != trip.vehicleType) {
      return false;
    }

    if (state != trip.state) {
      return false;
    }
    if (countryCode != null ? !countryCode.equals(trip.countryCode) : trip.countryCode != null) {
      return false;
    }
    // The last check, reached only when every earlier field matched.
    return phonePosition == trip.phonePosition;
  }

  /**
   * Folds each field into the DataPoint hash with the usual multiply-by-31 step, covering the same
   * fields equals compares so that equal trips hash alike; null object fields contribute 0.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    long temp;
    result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
    result = 31 * result + (tripType != null ? tripType.hashCode() : 0);
    result = 31 * result + (tripTypeV2 != null ? tripTypeV2.hashCode() : 0);
    // A long is reduced to an int by XORing its high and low halves, so a timestampEnd of
    // 4294967298 (0x100000002) gives 1 XOR 2 = 3.
    result = 31 * result + (int) (timestampEnd ^ (timestampEnd >>> 32));
    result = 31 * result + (int) (tripEndDecisionTimestamp ^ (tripEndDecisionTimestamp >>> 32));
    result = 31 * result + (timezone != null ? timezone.hashCode() : 0);
    result = 31 * result + (deviceMode != null ? deviceMode.hashCode() : 0);
    result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
    result = 31 * result + (deviceVersion != null ? deviceVersion.hashCode() : 0);
    result = 31 * result + (buildNumber != null ? buildNumber.hashCode() : 0);
    // Doubles are hashed through their bit patterns, reusing temp, which agrees with the
    // Double.compare checks in equals.
    temp = Double.doubleToLongBits(driveTime);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(distance);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(averageSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(maxSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + accelerometerFrequency;
    temp = Double.doubleToLongBits(minDriveSpeedMPS);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + maxIdleTimeSeconds;
    result = 31 * result + (tripEndReason != null ? tripEndReason.hashCode() : 0);
    result = 31 * result + (tripStartReason != null ? tripStartReason.hashCode() : 0);
    // Booleans contribute 1 or 0.
    result = 31 * result + (isValid ? 1 : 0);
    result = 31 * result + (state != null ? state.hashCode() : 0);
    result = 31 * result + (int) (nonIdleTimeMillis ^ (nonIdleTimeMillis >>> 32));
    result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
    result = 31 * result + version;
    result = 31 * result + playServicesVersion;
    result = 31 * result + numLeftTurns;
    result = 31 * result + numRightTurns;
    temp = Double.doubleToLongBits(pgrDistance);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(mountFraction);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + phonePosition.hashCode();
    result = 31 * result + (isDedicatedVehicleType ? 1 : 0);
    result = 31 * result + (vehicleType != null ? vehicleType.hashCode() : 0);
    return result;
  }

  /**
   * @return a boolean indicating whether the trip was started automatically
   * (i.e. the tripStartReason is not Manual)
   */
  public boolean isAutoStart() {
    // Any reason other than Manual counts as automatic, null included, so a trip with no recorded
    // start reason reports true.
    return tripStartReason != TripStartReason.Manual;
  }

  /**
   * A fixed estimate of 208 bytes whatever the field contents, so long strings do not raise it.
   */
  @Override
  public int uploadSizeBytes() {
    return 200 + 8;
  }
}
