/*
 * Holds the details of one detected accident and moves them between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the same eight fields
 * in the same order: drive id, timestamp, location, tracking id, session id, confidence name,
 * accident id, confidence number. equals and hashCode use those same eight fields, so two copies
 * made by a parcel round trip compare equal.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains metadata about accident.
 */
public class AccidentInfo implements Parcelable {

  /** Accident Id */
  public String accidentId;

  /** The time of the accident. */
  public long timestampMillis;

  /** Location of the accident. */
  public LocationPoint location;

  /** Tracking identifier associated with the drive. */
  public String trackingId;

  /** Session identifier. */
  public String sessionId;

  /** Confidence Level */
  public GallevoAccidentConfidence confidence;

  /** Drive identifier associated with the drive on which accident happens */
  public String driveId;

  /** Confidence number for the accident. */
  public int confidenceNumber;

  public AccidentInfo() {}

  /**
   * Reads fields in exactly the order writeToParcel wrote them; moving one read without moving the
   * matching write shifts every later value into the wrong field.
   */
  private AccidentInfo (Parcel in) {
    this.driveId = in.readString();
    this.timestampMillis = in.readLong();
    this.location = in.readParcelable(LocationPoint.class.getClassLoader());
    this.trackingId = in.readString();
    this.sessionId = in.readString();
    // Confidence travels as its enum constant name and is rebuilt with valueOf, so a name that is
    // not one of the constants throws IllegalArgumentException here.
    this.confidence = GallevoAccidentConfidence.valueOf(in.readString());
    this.accidentId = in.readString();
    this.confidenceNumber = in.readInt();
  }

  //region Parcelable implementation

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(this.driveId);
    parcel.writeLong(this.timestampMillis);
    // writeParcelable also records the class of location, which is why the read side passes
    // LocationPoint's class loader.
    parcel.writeParcelable(this.location, i);
    parcel.writeString(this.trackingId);
    parcel.writeString(this.sessionId);
    // Confidence must be set before writing, because name() is called on it directly.
    parcel.writeString(this.confidence.name());
    parcel.writeString(this.accidentId);
    parcel.writeInt(this.confidenceNumber);
  }

  public static final Creator<AccidentInfo> CREATOR = new Creator() {
    @Override
    public AccidentInfo createFromParcel(Parcel source) {
      return new AccidentInfo(source);
    }

    @Override
    public AccidentInfo[] newArray(int size) {
      return new AccidentInfo[size];
    }
  };

  //endregion

  //region Overridden Object methods

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AccidentInfo that = (AccidentInfo) o;

    if (timestampMillis != that.timestampMillis) return false;
    if (confidenceNumber != that.confidenceNumber) return false;
    if (driveId != null ? !driveId.equals(that.driveId) : that.driveId != null) return false;
    if (location != null ? !location.equals(that.location) : that.location != null) return false;
    if (trackingId != null ? !trackingId.equals(that.trackingId) : that.trackingId != null)
      return false;
    if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null)
      return false;
    if (confidence != that.confidence) return false;
    return accidentId != null ? accidentId.equals(that.accidentId) : that.accidentId == null;
  }

  @Override
  public int hashCode() {
    int result = driveId != null ? driveId.hashCode() : 0;
    // Folds the 64-bit time into an int by xoring its high and low halves; for 4294967301 (2^32 +
    // 5) that gives 4294967300, which becomes 4 once cast to int.
    result = 31 * result + (int) (timestampMillis ^ (timestampMillis >>> 32));
    result = 31 * result + (location != null ? location.hashCode() : 0);
    result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (confidence != null ? confidence.hashCode() : 0);
    result = 31 * result + (accidentId != null ? accidentId.hashCode() : 0);
    result = 31 * result + confidenceNumber;
    return result;
  }

  //endregion
}
