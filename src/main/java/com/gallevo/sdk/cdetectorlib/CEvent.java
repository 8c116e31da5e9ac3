/*
 * Java handle for a native event record holding a type, detector id, start and end timestamps,
 * start and end coordinates, a severity and a data string. Each accessor forwards swigCPtr to a
 * matching cdetectorlibJNI call. EventType and Level cross as ints through getValue and come back
 * through fromValue. Objects built by the public constructors own their record; those wrapped by
 * CEventList.get do not.
 */
package com.gallevo.sdk.cdetectorlib;

public class CEvent {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives 0 for null, so callers can pass a missing event as a zero handle.
   */
  protected static long getCPtr(CEvent obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void setEventDetectorId(String value) {
    cdetectorlibJNI.sd54a3d9_eventDetectorId_set(swigCPtr, this, value);
  }

  /**
   * The stored int is turned back into an EventType through EventType.fromValue.
   */
  public EventType getEventType() {
    return EventType.fromValue(cdetectorlibJNI.sd54a3d9_eventType_get(swigCPtr, this));
  }

  public void setLongitudeStart(double value) {
    cdetectorlibJNI.sd54a3d9_longitudeStart_set(swigCPtr, this, value);
  }

  public double getLatitudeStart() {
    return cdetectorlibJNI.sd54a3d9_latitudeStart_get(swigCPtr, this);
  }

  public double getLongitudeEnd() {
    return cdetectorlibJNI.sd54a3d9_longitudeEnd_get(swigCPtr, this);
  }

  /**
   * Runs under the instance lock; the native record is deleted only when owned, and the handle is
   * zeroed either way, so a second run does nothing.
   */
  protected void finalize() {
    synchronized (this) {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_sd54a3d9(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
  }

  public double getLongitudeStart() {
    return cdetectorlibJNI.sd54a3d9_longitudeStart_get(swigCPtr, this);
  }

  /**
   * The stored int is turned back into a Level through Level.fromValue.
   */
  public Level getSeverity() {
    return Level.fromValue(cdetectorlibJNI.sd54a3d9_severity_get(swigCPtr, this));
  }

  public long getTimestamp() {
    return cdetectorlibJNI.sd54a3d9_timestamp_get(swigCPtr, this);
  }

  public long getTimestampEnd() {
    return cdetectorlibJNI.sd54a3d9_timestampEnd_get(swigCPtr, this);
  }

  public void setEventType(EventType value) {
    cdetectorlibJNI.sd54a3d9_eventType_set(swigCPtr, this, value.getValue());
  }

  public String getEventDetectorId() {
    return cdetectorlibJNI.sd54a3d9_eventDetectorId_get(swigCPtr, this);
  }

  public void setLongitudeEnd(double value) {
    cdetectorlibJNI.sd54a3d9_longitudeEnd_set(swigCPtr, this, value);
  }

  public double getLatitudeEnd() {
    return cdetectorlibJNI.sd54a3d9_latitudeEnd_get(swigCPtr, this);
  }

  public void setTimestamp(long value) {
    cdetectorlibJNI.sd54a3d9_timestamp_set(swigCPtr, this, value);
  }

  public void setTimestampEnd(long value) {
    cdetectorlibJNI.sd54a3d9_timestampEnd_set(swigCPtr, this, value);
  }

  /**
   * Creates an empty native record that this object owns.
   */
  public CEvent() {
    this(cdetectorlibJNI.new_sd54a3d9__SWIG_0(), true);
  }

  public void setLatitudeEnd(double value) {
    cdetectorlibJNI.sd54a3d9_latitudeEnd_set(swigCPtr, this, value);
  }

  public void setLatitudeStart(double value) {
    cdetectorlibJNI.sd54a3d9_latitudeStart_set(swigCPtr, this, value);
  }

  /**
   * Both enums are converted with getValue before the call, so a null eventType or severity throws
   * NullPointerException here.
   */
  public CEvent(EventType eventType, String eventDetectorId, long timestamp, long timestampEnd, double latitudeStart, double longitudeStart, double latitudeEnd, double longitudeEnd, Level severity, String data) {
    this(cdetectorlibJNI.new_sd54a3d9__SWIG_1(eventType.getValue(), eventDetectorId, timestamp, timestampEnd, latitudeStart, longitudeStart, latitudeEnd, longitudeEnd, severity.getValue(), data), true);
  }

  public void setSeverity(Level value) {
    cdetectorlibJNI.sd54a3d9_severity_set(swigCPtr, this, value.getValue());
  }

  public void setData(String value) {
    cdetectorlibJNI.sd54a3d9_data_set(swigCPtr, this, value);
  }

  public String getData() {
    return cdetectorlibJNI.sd54a3d9_data_get(swigCPtr, this);
  }

}
