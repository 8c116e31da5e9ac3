/*
 * Wraps one native collision event reached through the handle in swigCPtr; every getter and setter
 * passes that handle and this object to cdetectorlibJNI, so the values live only on the native
 * side. Instances are built from a CEvent, and toEvent goes back the other way by returning a new
 * CEvent that owns its native object.
 */
package com.gallevo.sdk.cdetectorlib;

public class CCollisionEvent {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * cMemoryOwn decides whether finalize later calls delete_CCollisionEvent for this handle.
   */
  protected CCollisionEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public void setCallbackType(CallbackType value) {
    cdetectorlibJNI.CCollisionEvent_callbackType_set(swigCPtr, this, value.getSwigValue());
  }

  public double getBrakeDistanceAtImpact() {
    return cdetectorlibJNI.CCollisionEvent_brakeDistanceAtImpact_get(swigCPtr, this);
  }

  public CallbackType getCallbackType() {
    return CallbackType.fromSwigValue(cdetectorlibJNI.CCollisionEvent_callbackType_get(swigCPtr, this));
  }

  public short getConfidence() {
    return cdetectorlibJNI.CCollisionEvent_confidence_get(swigCPtr, this);
  }

  public double getDecelerationRateAtImpact() {
    return cdetectorlibJNI.CCollisionEvent_decelerationRateAtImpact_get(swigCPtr, this);
  }

  public int getHeadingNearImpact() {
    return cdetectorlibJNI.CCollisionEvent_headingNearImpact_get(swigCPtr, this);
  }

  /**
   * Runs under the instance lock, clears ownership before the delete call and zeroes the handle,
   * so a second run frees nothing.
   */
  protected void finalize() {
    synchronized (this) {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_CCollisionEvent(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
  }

  public double getMaxGForceNearImpact() {
    return cdetectorlibJNI.CCollisionEvent_maxGForceNearImpact_get(swigCPtr, this);
  }

  public double getSpeedAtImpact() {
    return cdetectorlibJNI.CCollisionEvent_speedAtImpact_get(swigCPtr, this);
  }

  public boolean isValidCollisionEvent() {
    return cdetectorlibJNI.CCollisionEvent_isValidCollisionEvent(swigCPtr, this);
  }

  public CEvent toEvent() {
    return new CEvent(cdetectorlibJNI.CCollisionEvent_toEvent(swigCPtr, this), true);
  }

  public void setConfidence(short value) {
    cdetectorlibJNI.CCollisionEvent_confidence_set(swigCPtr, this, value);
  }

  public boolean isAirbagDeployedAtImpact() {
    return cdetectorlibJNI.CCollisionEvent_airbagDeployedAtImpact_get(swigCPtr, this);
  }

  /**
   * The event's handle comes from CEvent.getCPtr, which gives 0 for a null event; the new object
   * owns its native side.
   */
  public CCollisionEvent(CEvent event) {
    this(cdetectorlibJNI.new_CCollisionEvent(CEvent.getCPtr(event), event), true);
  }

  public enum CallbackType {
    UNKNOWN,
    FIRST,
    SECOND,
    THIRD;

    public final int getSwigValue() {
      return swigValue;
    }

    /**
     * The fast path indexes by value: fromSwigValue(2) reads swigValues[2], which is SECOND with
     * value 2, and returns it. A value such as 7 fails the range check, matches nothing in the
     * scan and throws IllegalArgumentException.
     */
    public static CallbackType fromSwigValue(int swigValue) {
      CallbackType[] swigValues = CallbackType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (CallbackType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CallbackType.class + " with value " + swigValue);
    }

    /**
     * Each constant takes the next counter value in declaration order, so UNKNOWN is 0, FIRST 1,
     * SECOND 2 and THIRD 3.
     */
    private CallbackType() {
      this.swigValue = SwigNext.next++;
    }

    private final int swigValue;

    /**
     * A separate holder is needed because an enum constructor may not read its own enum's
     * non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }
}
