/*
 * Java peer of a native data source. The constructor creates the native object and connects this
 * instance to it, and getGps and getMotion request records between two timestamps, returning lists
 * that own their native storage. Ownership of the native object can be released or taken back, and
 * that flag decides whether delete frees it.
 */
package com.gallevo.sdk.cdetectorlib;

public class CDataSourceIf {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CDataSourceIf(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CDataSourceIf obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Synchronized and repeatable: after the first call swigCPtr is 0, so later calls, including the
   * one from finalize, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CDataSourceIf(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public CGpsList getGps(long startTime, long endTime, boolean walkForward, int maxNumGpsRecords) {
    return new CGpsList(cdetectorlibJNI.CDataSourceIf_getGps(swigCPtr, this, startTime, endTime, walkForward, maxNumGpsRecords), true);
  }

  public CMotionList getMotion(long startTime, long endTime, boolean walkForward, int maxNumMotionRecords) {
    return new CMotionList(cdetectorlibJNI.CDataSourceIf_getMotion(swigCPtr, this, startTime, endTime, walkForward, maxNumMotionRecords), true);
  }

  /**
   * Clearing ownership first means delete only zeroes the handle and frees nothing.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    cdetectorlibJNI.CDataSourceIf_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    cdetectorlibJNI.CDataSourceIf_change_ownership(this, swigCPtr, true);
  }

  public CDataSourceIf() {
    this(cdetectorlibJNI.new_CDataSourceIf(), true);
    // Must run after this(...), because that call is what sets swigCPtr.
    cdetectorlibJNI.CDataSourceIf_director_connect(this, swigCPtr, true, true);
  }

}
