/*
 * java.util.List view over a native sequence of CEventData. Reads and writes go straight to
 * cdetectorlibJNI, and adds and removals raise modCount so that AbstractList iterators see those
 * changes.
 */
package com.gallevo.sdk.cdetectorlib;

import java.util.AbstractList;
import java.util.RandomAccess;

public class CEventDataList extends AbstractList implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CEventDataList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CEventDataList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void clear() {
    cdetectorlibJNI.CEventDataList_clear(swigCPtr, this);
  }

  protected void finalize() {
    synchronized (this) {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_CEventDataList(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
  }

  /**
   * The element is wrapped without ownership, so finalizing the wrapper frees nothing.
   */
  public Object get(int index) {
    return new CEventData(cdetectorlibJNI.CEventDataList_doGet(swigCPtr, this, index), false);
  }

  public boolean isEmpty() {
    return cdetectorlibJNI.CEventDataList_isEmpty(swigCPtr, this);
  }

  /**
   * The removed element comes back as an owning wrapper, which frees it when finalized.
   */
  public Object remove(int index) {
    modCount++;
    return new CEventData(cdetectorlibJNI.CEventDataList_doRemove(swigCPtr, this, index), true);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    cdetectorlibJNI.CEventDataList_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  /**
   * The cast throws ClassCastException for anything that is not a CEventData; the returned
   * previous value is wrapped as owning.
   */
  public Object set(int index, Object e) {
    CEventData value = (CEventData)e;
    return new CEventData(cdetectorlibJNI.CEventDataList_doSet(swigCPtr, this, index, CEventData.getCPtr(value), value), true);
  }

  /**
   * The size is read from the native side on every call.
   */
  public int size() {
    return cdetectorlibJNI.CEventDataList_doSize(swigCPtr, this);
  }

  /**
   * The same native append as add(Object), but typed; it always returns true.
   */
  public boolean appendData(CEventData data) {
    modCount++;
    cdetectorlibJNI.CEventDataList_doAdd__SWIG_0(swigCPtr, this, CEventData.getCPtr(data), data);
    return true;
  }

  public CEventDataList() {
    this(cdetectorlibJNI.new_CEventDataList__SWIG_0(), true);
  }

  public boolean add(Object e) {
    CEventData data = (CEventData)e;
    modCount++;
    cdetectorlibJNI.CEventDataList_doAdd__SWIG_0(swigCPtr, this, CEventData.getCPtr(data), data);
    return true;
  }

  /**
   * Inserts at index through the second native add entry point.
   */
  public void add(int index, Object e) {
    CEventData data = (CEventData)e;
    modCount++;
    cdetectorlibJNI.CEventDataList_doAdd__SWIG_1(swigCPtr, this, index, CEventData.getCPtr(data), data);
  }

}
