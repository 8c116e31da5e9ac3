/*
 * Describes one finished drive and moves it between Android components as a Parcelable: times,
 * type, speeds, phone position, waypoints, events, score, event ratings, warnings, tags and
 * optional user mode, insurance period and vehicle type. The protected Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and AnalyzedDriveInfo reuses both through
 * inheritance. Enums travel as their constant names. Nullable enums are written as a null string
 * and read back as null. equals and hashCode cover the same set of fields. toString prints counts
 * rather than full lists for the larger collections.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Contains metadata about drive.
 */
public class DriveInfo implements Parcelable {

  /** Drive identifier associated with the drive */
  public String driveId;

  /** The time in epoch millis when the drive was started. */
  public long startTimeMillis;

  /** The time in epoch millis when the drive was finished. */
  public long endTimeMillis;

  /** Type of the drive. */
  public GallevoDriveType driveType;

  /** User mode of the driver; may be null. */
  public GallevoUserMode userMode;

  /** The distance in meters driven in the drive. */
  public double distanceMeters = 0;

  /** Average speed of the vehicle during the drive. Defaults to -1. */
  public double averageSpeed = -1;

  /** Maximum speed of the vehicle in the drive. Defaults to -1. */
  public double maxSpeed = -1;

  /** Position of the phone in the car (e.g. in a car holder) */
  public PhonePosition phonePosition = PhonePosition.UNKNOWN;

  /**
   * Waypoints of the drive. See {@link LocationPointWithTimestamp} for details.
   */
  public ArrayList<LocationPointWithTimestamp> waypoints = new ArrayList<>();

  /** Tracking identifier associated with the drive. */
  public String trackingId;

  /** Session identifier. */
  public String sessionId;

  /** List of events in the drive */
  public ArrayList<GallevoEvent> events = new ArrayList<>();

  /** Insurance period of this drive; may be null. */
  public GallevoInsurancePeriod insurancePeriod;

  /**
   * Drive score for the current drive.
   */
  public DriveScore score = new DriveScore();

  /**
   * Event ratings for the drive.
   */
  public GallevoEventRatings eventRatings = new GallevoEventRatings();

  /**
   * Vehicle type associated with this drive; may be null.
   */
  public GallevoVehicleType vehicleType;

  /**
   * List of warnings with drive.
   */
  public ArrayList<Warning> warnings = new ArrayList<>();

  /**
   * List of tags set with the drive.
   */
  public ArrayList<GallevoTagInfo> tags = new ArrayList<>();

  /**
   * Leaves driveType and driveId null while collections start empty and score, eventRatings and
   * phonePosition have defaults; driveType and driveId must be set before writeToParcel, equals or
   * hashCode, which dereference them.
   */
  public DriveInfo() {}

  /**
   * Protected so a subclass can rebuild its inherited state from the same parcel; the read order
   * must track writeToParcel exactly, and any field a subclass adds has to come after these.
   */
  protected DriveInfo(Parcel in) {
    this.driveId = in.readString();
    this.startTimeMillis = in.readLong();
    this.endTimeMillis = in.readLong();
    // driveType is read as a required name, so valueOf fails on any string that is not one of its
    // constants.
    this.driveType = GallevoDriveType.valueOf(in.readString());
    String userMode = in.readString();
    // userMode may be absent: a null string maps back to null instead of reaching valueOf.
    this.userMode = userMode == null ? null : GallevoUserMode.valueOf(userMode);
    this.distanceMeters = in.readDouble();
    this.averageSpeed = in.readDouble();
    this.maxSpeed = in.readDouble();
    this.phonePosition = PhonePosition.valueOf(in.readString());
    this.trackingId = in.readString();
    this.sessionId = in.readString();
    // Field initializers have already created the lists, so readTypedList fills those instances
    // using each element type's CREATOR, in the order writeTypedList stored them.
    in.readTypedList(this.waypoints, LocationPointWithTimestamp.CREATOR);
    in.readTypedList(this.events, GallevoEvent.CREATOR);
    // Replaces the default DriveScore created by the field initializer with the parceled one.
    this.score = in.readParcelable(DriveScore.class.getClassLoader());
    String insurancePeriod = in.readString();
    if (insurancePeriod != null) {
      this.insurancePeriod = GallevoInsurancePeriod.valueOf(insurancePeriod);
    }
    this.eventRatings = in.readParcelable(GallevoEventRatings.class.getClassLoader());
    in.readTypedList(this.warnings, Warning.CREATOR);
    in.readTypedList(this.tags, GallevoTagInfo.CREATOR);
    String vehicleType = in.readString();
    // Null-tolerant like userMode and insurancePeriod: a null string means no vehicle type was
    // written.
    this.vehicleType = vehicleType != null ? GallevoVehicleType.valueOf(vehicleType) : null;
  }

  //region Parcelable implementation

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(this.driveId);
    parcel.writeLong(this.startTimeMillis);
    parcel.writeLong(this.endTimeMillis);
    // driveType and phonePosition are written with name() and no null check, so both must be
    // non-null when parceling.
    parcel.writeString(this.driveType.name());
    parcel.writeString(this.userMode == null ? null : this.userMode.name());
    parcel.writeDouble(this.distanceMeters);
    parcel.writeDouble(this.averageSpeed);
    parcel.writeDouble(this.maxSpeed);
    parcel.writeString(this.phonePosition.name());
    parcel.writeString(this.trackingId);
    parcel.writeString(this.sessionId);
    parcel.writeTypedList(this.waypoints);
    parcel.writeTypedList(this.events);
    // The same flags are passed down so nested parcelables are written under the same conditions
    // as this object.
    parcel.writeParcelable(this.score, i);
    parcel.writeString(this.insurancePeriod == null ? null : this.insurancePeriod.name());
    parcel.writeParcelable(this.eventRatings, i);
    parcel.writeTypedList(this.warnings);
    parcel.writeTypedList(this.tags);
    parcel.writeString(this.vehicleType != null ? this.vehicleType.name() : null);
  }

  public static final Creator<DriveInfo> CREATOR = new Creator() {
    @Override
    public DriveInfo createFromParcel(Parcel source) {
      return new DriveInfo(source);
    }

    @Override
    public DriveInfo[] newArray(int size) {
      return new DriveInfo[size];
    }
  };

  //endregion

  //region Overridden Object methods

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DriveInfo driveInfo = (DriveInfo) o;

    // Primitive fields are compared first, then identifiers, enums by identity, and lists with
    // List.equals, which is element-wise and order-sensitive: the same waypoints in a different
    // order are not equal.
    if (startTimeMillis != driveInfo.startTimeMillis) return false;
    if (endTimeMillis != driveInfo.endTimeMillis) return false;
    if (Double.compare(driveInfo.distanceMeters, distanceMeters) != 0) return false;
    if (Double.compare(driveInfo.averageSpeed, averageSpeed) != 0) return false;
    if (Double.compare(driveInfo.maxSpeed, maxSpeed) != 0) return false;
    if (!driveId.equals(driveInfo.driveId)) return false;
    if (driveType != driveInfo.driveType) return false;
    if (userMode != driveInfo.userMode) return false;
    if (phonePosition != driveInfo.phonePosition) return false;
    if (!waypoints.equals(driveInfo.waypoints)) return false;
    if (trackingId != null ? !trackingId.equals(driveInfo.trackingId) : driveInfo.trackingId != null)
      return false;
    if (sessionId != null ? !sessionId.equals(driveInfo.sessionId) : driveInfo.sessionId != null)
      return false;
    if (insurancePeriod != driveInfo.insurancePeriod) return false;
    if (!events.equals(driveInfo.events)) return false;
    if (!score.equals(driveInfo.score)) return false;
    if (!eventRatings.equals(driveInfo.eventRatings)) return false;
    if (!warnings.equals(driveInfo.warnings)) return false;
    if (!tags.equals(driveInfo.tags)) return false;

    return vehicleType == driveInfo.vehicleType;

  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    // Each term is multiplied by 31 before the next is added, so the result depends on field
    // order; nullable fields add 0 when absent.
    result = driveId.hashCode();
    result = 31 * result + (int) (startTimeMillis ^ (startTimeMillis >>> 32));
    result = 31 * result + (int) (endTimeMillis ^ (endTimeMillis >>> 32));
    result = 31 * result + driveType.hashCode();
    result = 31 * result + (userMode != null ? userMode.hashCode() : 0);
    temp = Double.doubleToLongBits(distanceMeters);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(averageSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(maxSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + phonePosition.hashCode();
    result = 31 * result + waypoints.hashCode();
    result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
    result = 31 * result + events.hashCode();
    result = 31 * result + score.hashCode();
    result = 31 * result + eventRatings.hashCode();
    result = 31 * result + warnings.hashCode();
    result = 31 * result + tags.hashCode();
    result = 31 * result + (vehicleType != null ? vehicleType.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Waypoints, events and tags appear only as counts and the score only as its gallevoScore
    // field, while event ratings and warnings are printed in full.
    return "DriveInfo{" +
        "driveId='" + driveId + '\'' +
        ", startTimeMillis=" + startTimeMillis +
        ", endTimeMillis=" + endTimeMillis +
        ", driveType=" + driveType +
        ", vehicleType=" + vehicleType +
        ", userMode=" + userMode +
        ", distanceMeters=" + distanceMeters +
        ", averageSpeed=" + averageSpeed +
        ", maxSpeed=" + maxSpeed +
        ", waypoints=" + waypoints.size() +
        ", trackingId='" + trackingId + '\'' +
        ", sessionId='" + sessionId + '\'' +
        ", events=" + events.size() +
        ", insurancePeriod=" + insurancePeriod +
        ", score=" + score.gallevoScore +
        ", event ratings=" + eventRatings.toString() +
        ", warnings=" + warnings.toString() +
        ", tags=" + tags.size() +
        '}';
  }

  //endregion

  /**
   * Represents issues which can happen in the processing of a drive.
   */
  public enum Warning implements Parcelable {
    /**
     * Warnings are parceled by constant name, so a stored name must match one of the constants
     * when read back.
     */
    UnexpectedTripDuration;

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      // The CREATOR below turns this name back into the constant with valueOf, which throws
      // IllegalArgumentException for an unknown name.
      parcel.writeString(this.name());
    }

    public static final Creator<Warning> CREATOR = new Creator() {
      @Override
      public Warning createFromParcel(Parcel source) {
        return Warning.valueOf(source.readString());
      }

      @Override
      public Warning[] newArray(int size) {
        return new Warning[size];
      }
    };

  }
}
