/*
 * Holds a trip's per-category driving scores, each paired with a Rating, plus one overall score,
 * as a DataPoint. Instances are built empty or through the all-arguments constructor, which also
 * sets the inherited timestamp. equals and hashCode extend the base versions with all eleven
 * fields. toString prints those fields with the timestamp, and uploadSizeBytes returns a fixed 76.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.engine.Rating;

/**
 * This class aims to hold the information of a trip's insight.
 */
public class TripInsight extends DataPoint {
  public double rapidAccelerationScore;
  public Rating rapidAccelerationRating;
  public double hardBrakeScore;
  public Rating hardBrakeRating;
  public double hardTurnScore;
  public Rating hardTurnRating;
  public double phoneUseScore;
  public Rating phoneUseRating;
  public double overSpeedingScore;
  public Rating overSpeedingRating;
  public double gallevoScore;

  /**
   * Leaves every score at 0.0 and every Rating null.
   */
  public TripInsight() {
    // Default empty constructor
  }

  /**
   * Requires the exact same class, so a subclass instance never equals a plain TripInsight, unlike
   * the instanceof check in Trip; DataPoint.equals must then agree before the scores and ratings
   * are compared.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    final TripInsight that = (TripInsight) o;

    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, in step with
    // hashCode.
    if (Double.compare(that.rapidAccelerationScore, rapidAccelerationScore) != 0) {
      return false;
    }
    if (Double.compare(that.phoneUseScore, phoneUseScore) != 0) {
      return false;
    }
    if (Double.compare(that.hardBrakeScore, hardBrakeScore) != 0) {
      return false;
    }
    if (Double.compare(that.overSpeedingScore, overSpeedingScore) != 0) {
      return false;
    }
    if (Double.compare(that.hardTurnScore, hardTurnScore) != 0) {
      return false;
    }
    if (Double.compare(that.gallevoScore, gallevoScore) != 0) {
      return false;
    }
    // Ratings are compared by reference.
    if (phoneUseRating != that.phoneUseRating) {
      return false;
    }
    if (rapidAccelerationRating != that.rapidAccelerationRating) {
      return false;
    }
    if (hardBrakeRating != that.hardBrakeRating) {
      return false;
    }
    if (overSpeedingRating != that.overSpeedingRating) {
      return false;
    }
    return hardTurnRating == that.hardTurnRating;
  }

  /**
   * Mixes in the scores as bit patterns, then the ratings with null as 0, multiplying by 31 at
   * each step; the order differs from the field declarations but covers the same eleven fields
   * that equals checks.
   */
  @Override
  public int hashCode() {
    int result;
    long temp;
    result = super.hashCode();
    temp = Double.doubleToLongBits(rapidAccelerationScore);
    // XORs the high and low 32 bits of the double's bit pattern: 1.0 has bits 0x3FF0000000000000,
    // which gives 0x3FF00000.
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(phoneUseScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(hardBrakeScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(overSpeedingScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(hardTurnScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(gallevoScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (phoneUseRating != null ? phoneUseRating.hashCode() : 0);
    result = 31 * result + (rapidAccelerationRating != null ? rapidAccelerationRating.hashCode() : 0);
    result = 31 * result + (hardBrakeRating != null ? hardBrakeRating.hashCode() : 0);
    result = 31 * result + (overSpeedingRating != null ? overSpeedingRating.hashCode() : 0);
    result = 31 * result + (hardTurnRating != null ? hardTurnRating.hashCode() : 0);
    return result;
  }

  /**
   * Prints only the timestamp from the base class alongside the eleven insight fields; null
   * ratings print as "null".
   */
  @Override
  public String toString() {
    return "TripInsight: " +
      "timestamp: " + timestamp +
      ", rapidAccelerationScore = " + rapidAccelerationScore +
      ", rapidAccelerationRating = " + rapidAccelerationRating +
      ", hardBrakeScore = " + hardBrakeScore +
      ", hardBrakeRating = " + hardBrakeRating +
      ", hardTurnScore = " + hardTurnScore +
      ", hardTurnRating = " + hardTurnRating +
      ", phoneUseScore = " + phoneUseScore +
      ", phoneUseRating = " + phoneUseRating + 
      ", overSpeedingScore = " + overSpeedingScore +
      ", overSpeedingRating = " + overSpeedingRating +
      ", gallevoScore = " + gallevoScore;
  }

  /**
   * Sets every insight field plus the inherited timestamp, which the empty constructor leaves
   * untouched.
   */
  public TripInsight(
    final double rapidAccelerationScore,
    final Rating rapidAccelerationRating,
    final double hardBrakeScore,
    final Rating hardBrakeRating,
    final double hardTurnScore,
    final Rating hardTurnRating,
    final double phoneUseScore,
    final Rating phoneUseRating,
    final double overSpeedingScore,
    final Rating overSpeedingRating,
    final double gallevoScore,
    final long timestamp) {

    this.rapidAccelerationScore = rapidAccelerationScore;
    this.rapidAccelerationRating = rapidAccelerationRating;
    this.hardBrakeScore = hardBrakeScore;
    this.hardBrakeRating = hardBrakeRating;
    this.hardTurnScore = hardTurnScore;
    this.hardTurnRating = hardTurnRating;
    this.phoneUseScore = phoneUseScore;
    this.phoneUseRating = phoneUseRating;
    this.overSpeedingScore = overSpeedingScore;
    this.overSpeedingRating = overSpeedingRating;
    this.gallevoScore = gallevoScore;
    this.timestamp = timestamp;
  }

  /**
   * A fixed 76-byte estimate, independent of the field values.
   */
  @Override
  public int uploadSizeBytes() {
    return 72 + 4;
  }
}
