/*
 * Exposes a native logging sink whose four log methods pass a tag and message, together with this
 * Java object, to native code. The no-argument constructor creates the native object and then
 * connects it to this instance. Ownership of the native object can be moved to or from the Java
 * side, and delete frees it at most once.
 */
package com.gallevo.sdk.cdetectorlib;

public class CLoggerSinkIf {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected CLoggerSinkIf(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CLoggerSinkIf obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * The handle is zeroed after the first call, so later calls from finalize or
   * swigDirectorDisconnect do nothing. The native object is freed only while this wrapper owns it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CLoggerSinkIf(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  public CLoggerSinkIf() {
    this(cdetectorlibJNI.new_CLoggerSinkIf(), true);
    // Must follow this(...), because the connect call needs the handle that the delegated
    // constructor has just stored in swigCPtr.
    cdetectorlibJNI.CLoggerSinkIf_director_connect(this, swigCPtr, true, true);
  }

  protected void swigDirectorDisconnect() {
    // Ownership is cleared first, so the following delete only drops the handle and never frees
    // the native object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // With the flag cleared, neither delete nor finalize will free the native object afterwards.
    swigCMemOwn = false;
    cdetectorlibJNI.CLoggerSinkIf_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    cdetectorlibJNI.CLoggerSinkIf_change_ownership(this, swigCPtr, true);
  }

  public void logDebug(String tag, String message) {
    cdetectorlibJNI.CLoggerSinkIf_logDebug(swigCPtr, this, tag, message);
  }

  public void logError(String tag, String message) {
    cdetectorlibJNI.CLoggerSinkIf_logError(swigCPtr, this, tag, message);
  }

  public void logInfo(String tag, String message) {
    cdetectorlibJNI.CLoggerSinkIf_logInfo(swigCPtr, this, tag, message);
  }

  public void logWarn(String tag, String message) {
    cdetectorlibJNI.CLoggerSinkIf_logWarn(swigCPtr, this, tag, message);
  }

}
