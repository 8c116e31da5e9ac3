/*
 * Native record pairing a detector id with a CEventList of events, reached through swigCPtr and
 * freed by finalize only when owned.
 */
package com.gallevo.sdk.cdetectorlib;

public class CEventData {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CEventData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CEventData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Returns null for a zero pointer; otherwise the list is wrapped without ownership, so
   * finalizing that wrapper never frees the native list.
   */
  public CEventList getEvents() {
    long cPtr = cdetectorlibJNI.sf79cf82_events_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CEventList(cPtr, false);
  }

  protected void finalize() {
    synchronized (this) {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_sf79cf82(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
  }

  public void setEventDetectorId(String value) {
    cdetectorlibJNI.sf79cf82_eventDetectorId_set(swigCPtr, this, value);
  }

  public String getEventDetectorId() {
    return cdetectorlibJNI.sf79cf82_eventDetectorId_get(swigCPtr, this);
  }

  public CEventData() {
    this(cdetectorlibJNI.new_sf79cf82(), true);
  }

  /**
   * A null list is passed as handle 0 through CEventList.getCPtr.
   */
  public void setEvents(CEventList value) {
    cdetectorlibJNI.sf79cf82_events_set(swigCPtr, this, CEventList.getCPtr(value), value);
  }

}
