/*
 * Holds a snapshot of a drive still in progress and moves it between Android components as a
 * Parcelable. Speed starts at -1 and distance at 0 until they are set. writeToParcel and the
 * private Parcel constructor go through the same eight fields in the same order. The insurance
 * period is the only enum here and may be null: it travels as its constant name, or as a null
 * string when absent. equals and hashCode use all eight fields, comparing doubles by their exact
 * bits.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains metadata about active drive in progress.
 */
public class ActiveDriveInfo implements Parcelable {

  /** Drive identifier associated with the drive */
  public String driveId;

  /** The time in epoch millis when the drive was started. */
  public long startTimeMillis;

  /** Current speed. Defaults to -1. */
  public double currentSpeed = -1;

  /** Cumulative driving distance in meters. */
  public double distanceMeters = 0;

  /** Current location. */
  public LocationPoint currentLocation;

  /** Tracking identifier associated with the drive. */
  public String trackingId;

  /** Session identifier. */
  public String sessionId;

  /** Insurance period of this drive; may be null. */
  public GallevoInsurancePeriod insurancePeriod;

  public ActiveDriveInfo() {}

  /**
   * Mirrors writeToParcel field by field; the two must change together or later fields read the
   * wrong bytes.
   */
  private ActiveDriveInfo (Parcel in) {
    this.driveId = in.readString();
    this.startTimeMillis = in.readLong();
    this.currentSpeed = in.readDouble();
    this.distanceMeters = in.readDouble();
    this.currentLocation = in.readParcelable(LocationPoint.class.getClassLoader());
    this.trackingId = in.readString();
    this.sessionId = in.readString();
    // A null string here means no insurance period was written; the field then keeps its default
    // null instead of reaching valueOf, which would reject it.
    String insurancePeriod = in.readString();

    if (insurancePeriod != null) {
      this.insurancePeriod = GallevoInsurancePeriod.valueOf(insurancePeriod);
    }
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
    parcel.writeDouble(this.currentSpeed);
    parcel.writeDouble(this.distanceMeters);
    parcel.writeParcelable(this.currentLocation, i);
    parcel.writeString(this.trackingId);
    parcel.writeString(this.sessionId);
    // Writes the constant name, or null when absent, so the read side can tell the two cases
    // apart.
    parcel.writeString(this.insurancePeriod == null ? null : this.insurancePeriod.name());
  }

  public static final Creator<ActiveDriveInfo> CREATOR = new Creator() {
    @Override
    public ActiveDriveInfo createFromParcel(Parcel source) {
      return new ActiveDriveInfo(source);
    }

    @Override
    public ActiveDriveInfo[] newArray(int size) {
      return new ActiveDriveInfo[size];
    }
  };

  //endregion

  //region Overridden Object methods

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ActiveDriveInfo that = (ActiveDriveInfo) o;

    if (startTimeMillis != that.startTimeMillis) return false;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches the
    // doubleToLongBits values used in hashCode.
    if (Double.compare(that.currentSpeed, currentSpeed) != 0) return false;
    if (Double.compare(that.distanceMeters, distanceMeters) != 0) return false;
    // driveId is dereferenced without a null check here and in hashCode, so it must be set before
    // either method is called.
    if (!driveId.equals(that.driveId)) return false;
    if (currentLocation != null ? !currentLocation.equals(that.currentLocation) : that.currentLocation != null)
      return false;
    if (trackingId != null ? !trackingId.equals(that.trackingId) : that.trackingId != null)
      return false;
    if (insurancePeriod != null ? !insurancePeriod.equals(that.insurancePeriod) : that.insurancePeriod != null)
      return false;

    return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;

  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    result = driveId.hashCode();
    result = 31 * result + (int) (startTimeMillis ^ (startTimeMillis >>> 32));
    // Hashes the bit pattern of the double and folds its two halves, so the default speed of -1
    // hashes the same way on every instance.
    temp = Double.doubleToLongBits(currentSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(distanceMeters);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (currentLocation != null ? currentLocation.hashCode() : 0);
    result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
    return result;
  }

  //endregion

}
