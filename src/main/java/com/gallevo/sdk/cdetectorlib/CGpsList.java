/*
 * java.util.List of CGps readings stored natively. CDataSourceIf.getGps returns one as an owning
 * list, and each operation forwards swigCPtr to cdetectorlibJNI.
 */
package com.gallevo.sdk.cdetectorlib;

import java.util.AbstractList;
import java.util.RandomAccess;

public class CGpsList extends AbstractList implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CGpsList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CGpsList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void clear() {
    cdetectorlibJNI.CGpsList_clear(swigCPtr, this);
  }

  /**
   * Frees the native list only when owned, then zeroes the handle, so repeated calls do nothing.
   */
  protected void finalize() {
    synchronized (this) {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_CGpsList(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
  }

  /**
   * Returns a non-owning CGps view of the element at index.
   */
  public Object get(int index) {
    return new CGps(cdetectorlibJNI.CGpsList_doGet(swigCPtr, this, index), false);
  }

  public boolean isEmpty() {
    return cdetectorlibJNI.CGpsList_isEmpty(swigCPtr, this);
  }

  /**
   * The removed reading is returned as an owning CGps.
   */
  public Object remove(int index) {
    modCount++;
    return new CGps(cdetectorlibJNI.CGpsList_doRemove(swigCPtr, this, index), true);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    cdetectorlibJNI.CGpsList_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  /**
   * The cast to CGps throws ClassCastException for other types; the previous element comes back as
   * owned.
   */
  public Object set(int index, Object e) {
    CGps value = (CGps)e;
    return new CGps(cdetectorlibJNI.CGpsList_doSet(swigCPtr, this, index, CGps.getCPtr(value), value), true);
  }

  public int size() {
    return cdetectorlibJNI.CGpsList_doSize(swigCPtr, this);
  }

  /**
   * Typed form of add(Object), sharing its native call and its constant true result.
   */
  public boolean appendGps(CGps gps) {
    modCount++;
    cdetectorlibJNI.CGpsList_doAdd__SWIG_0(swigCPtr, this, CGps.getCPtr(gps), gps);
    return true;
  }

  public CGpsList() {
    this(cdetectorlibJNI.new_CGpsList__SWIG_0(), true);
  }

  public boolean add(Object e) {
    CGps gps = (CGps)e;
    modCount++;
    cdetectorlibJNI.CGpsList_doAdd__SWIG_0(swigCPtr, this, CGps.getCPtr(gps), gps);
    return true;
  }

  /**
   * Forwards n to CGpsList_reserve without changing modCount.
   */
  public void reserve(long n) {
    cdetectorlibJNI.CGpsList_reserve(swigCPtr, this, n);
  }

}
