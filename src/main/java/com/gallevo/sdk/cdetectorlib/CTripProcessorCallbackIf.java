/*
 * Wraps a native trip-processor callback object through JNI so that turn, walking, event and
 * trail-point notifications can be handled in Java. The no-argument constructor creates and owns
 * the native object, then connects it as a director so native calls can reach this Java instance.
 * Each method forwards the stored native pointer along with this object. The ownership flag
 * decides whether delete or finalize frees the native object, and the release and take methods
 * tell the native side which side owns it.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripProcessorCallbackIf {
  /**
   * Native address of the wrapped object; it is zero once delete has run, so later calls pass a
   * null pointer.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CTripProcessorCallbackIf(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper yields 0, so callers pass a null native pointer instead of throwing.
   */
  protected static long getCPtr(CTripProcessorCallbackIf obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * The synchronized zero check means the native object is freed at most once; the pointer is
   * cleared even when it is not owned.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native delete, so re-entering delete cannot free the
        // object twice.
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CTripProcessorCallbackIf(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  public void leftTurnDetected(String arg0) {
      // If the instance is exactly this class, the normal native entry runs. A subclass uses the
      // explicit entry instead, which runs the native base implementation so a super call does not
      // loop back through the director.
      if (getClass() == CTripProcessorCallbackIf.class) cdetectorlibJNI.CTripProcessorCallbackIf_leftTurnDetected(swigCPtr, this, arg0); else cdetectorlibJNI.CTripProcessorCallbackIf_leftTurnDetectedSwigExplicitCTripProcessorCallbackIf(swigCPtr, this, arg0);
  }

  public void rightTurnDetected(String arg0) {
      if (getClass() == CTripProcessorCallbackIf.class) cdetectorlibJNI.CTripProcessorCallbackIf_rightTurnDetected(swigCPtr, this, arg0); else cdetectorlibJNI.CTripProcessorCallbackIf_rightTurnDetectedSwigExplicitCTripProcessorCallbackIf(swigCPtr, this, arg0);
  }

  public void saveEvent(CEvent event) {
    cdetectorlibJNI.CTripProcessorCallbackIf_saveEvent(swigCPtr, this, CEvent.getCPtr(event), event);
  }

  public void saveTripTrailPoint(CTripTrailPoint point) {
    cdetectorlibJNI.CTripProcessorCallbackIf_saveTripTrailPoint(swigCPtr, this, CTripTrailPoint.getCPtr(point), point);
  }

  protected void swigDirectorDisconnect() {
    // Dropping ownership first makes delete only zero the pointer and leave the native object
    // alive.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    cdetectorlibJNI.CTripProcessorCallbackIf_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    cdetectorlibJNI.CTripProcessorCallbackIf_change_ownership(this, swigCPtr, true);
  }

  public void walkingDetected(long time) {
    cdetectorlibJNI.CTripProcessorCallbackIf_walkingDetected(swigCPtr, this, time);
  }

  public void walkingStopped(long time) {
    cdetectorlibJNI.CTripProcessorCallbackIf_walkingStopped(swigCPtr, this, time);
  }

  public CTripProcessorCallbackIf() {
    this(cdetectorlibJNI.new_CTripProcessorCallbackIf(), true);
    // This must follow this(...), because the connect call needs swigCPtr to be set already.
    cdetectorlibJNI.CTripProcessorCallbackIf_director_connect(this, swigCPtr, true, true);
  }

}
