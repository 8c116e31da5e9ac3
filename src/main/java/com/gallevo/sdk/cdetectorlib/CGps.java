/*
 * A single native GPS reading held through swigCPtr. It is created either empty or from ten
 * fields, and finalize frees it only when owned.
 */
package com.gallevo.sdk.cdetectorlib;

public class CGps {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CGps(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CGps obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    synchronized (this) {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_s353170c(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
  }

  public CGps() {
    this(cdetectorlibJNI.new_s353170c__SWIG_0(), true);
  }

  /**
   * The arguments go to the native constructor in this order; altitude, bearing, satellites,
   * accuracy and applySmoothing are ints, while timestamp is a long.
   */
  public CGps(double latitude, double longitude, int altitude, double speed, int bearing, int satellites, int accuracy, int applySmoothing, long timestamp, double horizontalAccuracy) {
    this(cdetectorlibJNI.new_s353170c__SWIG_2(latitude, longitude, altitude, speed, bearing, satellites, accuracy, applySmoothing, timestamp, horizontalAccuracy), true);
  }

}
