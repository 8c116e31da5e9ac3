/*
 * Holds one native motion sample. It carries acceleration, gravity and rotation on three axes
 * each, a Z-acceleration zero-out flag and a timestamp, passed to native construction in that
 * order. finalize frees the sample once, and only when this wrapper owns it.
 */
package com.gallevo.sdk.cdetectorlib;

public class CMotion {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CMotion(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  /**
   * Returns 0 for null, so CMotionList and CTripProcessor pass a zero handle when no sample is
   * given.
   */
  protected static long getCPtr(CMotion obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        if (memOwn) {
          memOwn = false;
          cdetectorlibJNI.delete_sa5d1081(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  public CMotion() {
    this(cdetectorlibJNI.new_sa5d1081__SWIG_0(), true);
  }

  public CMotion(double accelerationX, double accelerationY, double accelerationZ, double gravityX, double gravityY, double gravityZ, double rotationX, double rotationY, double rotationZ, boolean zAccelZeroOut, long timestamp) {
    this(cdetectorlibJNI.new_sa5d1081__SWIG_1(accelerationX, accelerationY, accelerationZ, gravityX, gravityY, gravityZ, rotationX, rotationY, rotationZ, zAccelZeroOut, timestamp), true);
  }

}
