/*
 * Holds five star ratings, one per driving-event category, each starting as NOT_AVAILABLE.
 * writeToParcel writes the five constant names in a fixed order, and the private Parcel
 * constructor reads them back in that same order through valueOf; equals, hashCode and toString
 * cover the same five fields.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GallevoEventRatings holds a {@link GallevoStarRating} for each of several kinds of
 * driving events. Ratings default to {@link GallevoStarRating#NOT_AVAILABLE}.
 */
public class GallevoEventRatings implements Parcelable {
  /**
   * Because of these defaults, a freshly constructed instance can be parcelled without further
   * setup.
   */
  public GallevoStarRating aggressiveAccelerationRating = GallevoStarRating.NOT_AVAILABLE;
  public GallevoStarRating hardBrakeRating = GallevoStarRating.NOT_AVAILABLE;
  public GallevoStarRating speedingRating = GallevoStarRating.NOT_AVAILABLE;
  public GallevoStarRating hardTurnRating = GallevoStarRating.NOT_AVAILABLE;
  public GallevoStarRating phoneHandlingRating = GallevoStarRating.NOT_AVAILABLE;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GallevoEventRatings that = (GallevoEventRatings) o;

    // Identity comparison is exact for enum constants and also handles null fields.
    if (aggressiveAccelerationRating != that.aggressiveAccelerationRating)
      return false;
    if (hardBrakeRating != that.hardBrakeRating) return false;
    if (speedingRating != that.speedingRating) return false;
    if (hardTurnRating != that.hardTurnRating) return false;
    return phoneHandlingRating == that.phoneHandlingRating;

  }

  @Override
  public int hashCode() {
    // Null fields hash as 0 here; parcelling, by contrast, needs every field non-null because it
    // calls name().
    int result = aggressiveAccelerationRating != null ? aggressiveAccelerationRating.hashCode() : 0;
    result = 31 * result + (hardBrakeRating != null ? hardBrakeRating.hashCode() : 0);
    result = 31 * result + (speedingRating != null ? speedingRating.hashCode() : 0);
    result = 31 * result + (hardTurnRating != null ? hardTurnRating.hashCode() : 0);
    result = 31 * result + (phoneHandlingRating != null ? phoneHandlingRating.hashCode() : 0);
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Example: with all defaults this yields "AggressiveAcceleration Rating=NOT_AVAILABLE,
    // HardBrake Rating=NOT_AVAILABLE, ..." through PhoneHandling.
    return "AggressiveAcceleration Rating=" + aggressiveAccelerationRating + ", " +
        "HardBrake Rating=" + hardBrakeRating + ", " +
        "Speeding Rating=" + speedingRating + ", " +
        "HardTurn Rating=" + hardTurnRating + ", " +
        "PhoneHandling Rating=" + phoneHandlingRating;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The field order here is the contract with the Parcel constructor; a new rating must be added
    // at the same position on both sides.
    out.writeString(aggressiveAccelerationRating.name());
    out.writeString(hardBrakeRating.name());
    out.writeString(speedingRating.name());
    out.writeString(hardTurnRating.name());
    out.writeString(phoneHandlingRating.name());
  }

  /**
   * Android requires this field to rebuild instances from a Parcel.
   */
  public static final Parcelable.Creator<GallevoEventRatings> CREATOR =
      new Parcelable.Creator<GallevoEventRatings>() {
        public GallevoEventRatings createFromParcel(Parcel in) {
          return new GallevoEventRatings(in);
        }

        public GallevoEventRatings[] newArray(int size) {
          return new GallevoEventRatings[size];
        }
      };

  /**
   * Keeps every rating at its NOT_AVAILABLE default.
   */
  public GallevoEventRatings() {
  }

  private GallevoEventRatings(Parcel in) {
    // valueOf throws IllegalArgumentException if a name read from the parcel matches no constant.
    this.aggressiveAccelerationRating = GallevoStarRating.valueOf(in.readString());
    this.hardBrakeRating = GallevoStarRating.valueOf(in.readString());
    this.speedingRating = GallevoStarRating.valueOf(in.readString());
    this.hardTurnRating = GallevoStarRating.valueOf(in.readString());
    this.phoneHandlingRating = GallevoStarRating.valueOf(in.readString());
  }

}
