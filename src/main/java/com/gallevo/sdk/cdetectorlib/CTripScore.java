/*
 * Read-only Java view of a native trip score: six categories, each with a double score and a
 * Rating, plus one overall score. Every getter passes the stored native pointer to a JNI accessor.
 * Rating getters convert the returned int through Rating.fromValue, which throws
 * IllegalArgumentException for an unlisted int. The native object is freed only in finalize, and
 * only when this instance owns it.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripScore {
  private transient long nativePtr;
  protected transient boolean ownsMemory;

  protected CTripScore(long cPtr, boolean cMemoryOwn) {
    ownsMemory = cMemoryOwn;
    nativePtr = cPtr;
  }

  public Rating getHardBrakeRating() {
    // For example, a native 3 becomes Rating.THREE and a native -1 becomes Rating.NA.
    return Rating.fromValue(cdetectorlibJNI.s9a4b761_hardBrakeRating_get(nativePtr, this));
  }

  public double getHardBrakeScore() {
    return cdetectorlibJNI.s9a4b761_hardBrakeScore_get(nativePtr, this);
  }

  public Rating getHardTurnRating() {
    return Rating.fromValue(cdetectorlibJNI.s9a4b761_hardTurnRating_get(nativePtr, this));
  }

  public double getHardTurnScore() {
    return cdetectorlibJNI.s9a4b761_hardTurnScore_get(nativePtr, this);
  }

  public Rating getOverspeedingRating() {
    return Rating.fromValue(cdetectorlibJNI.s9a4b761_overspeedingRating_get(nativePtr, this));
  }

  public double getOverspeedingScore() {
    return cdetectorlibJNI.s9a4b761_overspeedingScore_get(nativePtr, this);
  }

  /**
   * Ownership is cleared before the native delete, and the pointer is zeroed either way, so the
   * object is released only once.
   */
  synchronized protected void finalize() {
    if (nativePtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        cdetectorlibJNI.delete_s9a4b761(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public Rating getPhoneUseRating() {
    return Rating.fromValue(cdetectorlibJNI.s9a4b761_phoneUseRating_get(nativePtr, this));
  }

  public double getPhoneUseScore() {
    return cdetectorlibJNI.s9a4b761_phoneUseScore_get(nativePtr, this);
  }

  public Rating getRapidAccelerationRating() {
    return Rating.fromValue(cdetectorlibJNI.s9a4b761_rapidAccelerationRating_get(nativePtr, this));
  }

  public double getRapidAccelerationScore() {
    return cdetectorlibJNI.s9a4b761_rapidAccelerationScore_get(nativePtr, this);
  }

  public double getGallevoScore() {
    // The overall score is read from its own native field; it is not computed here from the
    // category scores.
    return cdetectorlibJNI.s9a4b761_zendriveScore_get(nativePtr, this);
  }

  public CTripScore() {
    // Allocates a fresh native score that this wrapper owns.
    this(cdetectorlibJNI.new_s9a4b761(), true);
  }

}
