/*
 * java.util.List over a native sequence of CEvent reached through swigCPtr. Element access wraps
 * native handles, and adds and removals raise modCount for the benefit of AbstractList's
 * iterators.
 */
package com.gallevo.sdk.cdetectorlib;

import java.util.AbstractList;
import java.util.RandomAccess;

public class CEventList extends AbstractList implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CEventList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives 0 for null, which lets CEventData.setEvents pass a missing list.
   */
  protected static long getCPtr(CEventList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void clear() {
    cdetectorlibJNI.CEventList_clear(swigCPtr, this);
  }

  protected void finalize() {
    synchronized (this) {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_CEventList(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
  }

  /**
   * Returns a non-owning CEvent, so that wrapper's finalize leaves the native event alone.
   */
  public Object get(int index) {
    return new CEvent(cdetectorlibJNI.CEventList_doGet(swigCPtr, this, index), false);
  }

  public boolean isEmpty() {
    return cdetectorlibJNI.CEventList_isEmpty(swigCPtr, this);
  }

  /**
   * Unlike get, the removed event is wrapped as owning and is freed when that wrapper is
   * finalized.
   */
  public Object remove(int index) {
    modCount++;
    return new CEvent(cdetectorlibJNI.CEventList_doRemove(swigCPtr, this, index), true);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    cdetectorlibJNI.CEventList_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  /**
   * Throws ClassCastException if e is not a CEvent; the replaced event comes back as an owning
   * wrapper.
   */
  public Object set(int index, Object e) {
    CEvent value = (CEvent)e;
    return new CEvent(cdetectorlibJNI.CEventList_doSet(swigCPtr, this, index, CEvent.getCPtr(value), value), true);
  }

  public int size() {
    return cdetectorlibJNI.CEventList_doSize(swigCPtr, this);
  }

  /**
   * Typed twin of add(Object): both call CEventList_doAdd__SWIG_0 and return true.
   */
  public boolean appendEvent(CEvent event) {
    modCount++;
    cdetectorlibJNI.CEventList_doAdd__SWIG_0(swigCPtr, this, CEvent.getCPtr(event), event);
    return true;
  }

  public CEventList() {
    this(cdetectorlibJNI.new_CEventList__SWIG_0(), true);
  }

  public boolean add(Object e) {
    CEvent event = (CEvent)e;
    modCount++;
    cdetectorlibJNI.CEventList_doAdd__SWIG_0(swigCPtr, this, CEvent.getCPtr(event), event);
    return true;
  }

  /**
   * Index-based insert; an argument that is not a CEvent fails the cast before modCount changes.
   */
  public void add(int index, Object e) {
    CEvent event = (CEvent)e;
    modCount++;
    cdetectorlibJNI.CEventList_doAdd__SWIG_1(swigCPtr, this, index, CEvent.getCPtr(event), event);
  }

}
