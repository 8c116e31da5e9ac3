/*
 * Wraps one optional string of per-trip features as a DataPoint, with equals and hashCode
 * extending the base versions by that single field.
 */
package com.gallevo.sdk.data;

/**
 * Additional information of a trip.
 */
public class TripAdditionalInfo extends DataPoint {
  
  /**
   * Features computed for the trip, for DVP.
   */
  public String tripFeaturesForDvp;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TripAdditionalInfo)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    TripAdditionalInfo that = (TripAdditionalInfo) o;

    // Null-safe: two null values match.
    return tripFeaturesForDvp != null
        ? tripFeaturesForDvp.equals(that.tripFeaturesForDvp)
        : that.tripFeaturesForDvp == null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (tripFeaturesForDvp != null ? tripFeaturesForDvp.hashCode() : 0);
    return result;
  }

  /**
   * Reports zero upload size regardless of the string's length.
   */
  @Override
  public int uploadSizeBytes() {
    return 0;
  }
}
