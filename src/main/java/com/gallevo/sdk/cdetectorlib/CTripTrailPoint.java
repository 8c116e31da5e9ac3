/*
 * Java handle on one native trip trail point: latitude, longitude, course, timestamp and a
 * speed-limit mark. Each getter reads the matching native field through JNI using the stored
 * pointer. The native point is freed in finalize only when owned.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripTrailPoint {
  private transient long nativePtr;
  protected transient boolean ownsMemory;

  protected CTripTrailPoint(long cPtr, boolean cMemoryOwn) {
    ownsMemory = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(CTripTrailPoint obj) {
    // Returns 0 for null, which lets a caller such as saveTripTrailPoint pass a missing point as a
    // null native pointer.
    return (obj == null) ? 0 : obj.nativePtr;
  }

  synchronized protected void finalize() {
    // Frees the native point once; the pointer is zeroed even when it is not owned.
    if (nativePtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        cdetectorlibJNI.delete_sbed6706(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public double getLatitude() {
    return cdetectorlibJNI.sbed6706_latitude_get(nativePtr, this);
  }

  public double getLongitude() {
    return cdetectorlibJNI.sbed6706_longitude_get(nativePtr, this);
  }

  public boolean isSpeedLimitMark() {
    return cdetectorlibJNI.sbed6706_speedLimitMark_get(nativePtr, this);
  }

  public short getCourse() {
    return cdetectorlibJNI.sbed6706_course_get(nativePtr, this);
  }

  public long getTimestamp() {
    return cdetectorlibJNI.sbed6706_timestamp_get(nativePtr, this);
  }

  public CTripTrailPoint() {
    // Creates a default native point that this wrapper owns.
    this(cdetectorlibJNI.new_sbed6706(), true);
  }

}
