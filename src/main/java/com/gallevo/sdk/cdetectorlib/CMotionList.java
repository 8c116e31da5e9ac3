/*
 * Presents a native list of motion samples as a java.util.List, forwarding each overridden list
 * operation to a native call. Elements live only on the native side. Structural changes increment
 * modCount, so the iterators inherited from AbstractList can detect changes made through this
 * list.
 */
package com.gallevo.sdk.cdetectorlib;

import java.util.AbstractList;
import java.util.RandomAccess;

public class CMotionList extends AbstractList implements RandomAccess {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CMotionList(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CMotionList obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        if (memOwn) {
          memOwn = false;
          cdetectorlibJNI.delete_CMotionList(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  public Object get(int index) {
    // The wrapper is marked non-owning, so finalizing the returned CMotion never frees the element
    // held in the native list.
    return new CMotion(cdetectorlibJNI.CMotionList_doGet(cPtr, this, index), false);
  }

  public void add(int index, Object o) {
    // A non-CMotion argument throws ClassCastException before modCount changes; a null element is
    // passed as handle 0.
    CMotion element = (CMotion) o;
    modCount++;
    cdetectorlibJNI.CMotionList_doAdd__SWIG_1(cPtr, this, index, CMotion.getCPtr(element), element);
  }

  public int size() {
    return cdetectorlibJNI.CMotionList_doSize(cPtr, this);
  }

  public Object set(int index, Object o) {
    CMotion element = (CMotion) o;
    // The native result is wrapped as owning, so the returned CMotion frees its native object when
    // it is finalized.
    return new CMotion(cdetectorlibJNI.CMotionList_doSet(cPtr, this, index, CMotion.getCPtr(element), element), true);
  }

  public Object remove(int index) {
    modCount++;
    // The removed element is returned as an owning wrapper, unlike get.
    return new CMotion(cdetectorlibJNI.CMotionList_doRemove(cPtr, this, index), true);
  }

  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    cdetectorlibJNI.CMotionList_doRemoveRange(cPtr, this, fromIndex, toIndex);
  }

  @Override
  public boolean isEmpty() {
    return cdetectorlibJNI.CMotionList_isEmpty(cPtr, this);
  }

  @Override
  public void clear() {
    cdetectorlibJNI.CMotionList_clear(cPtr, this);
  }

  public CMotionList() {
    this(cdetectorlibJNI.new_CMotionList__SWIG_0(), true);
  }

  /**
   * Performs the same native append as add(Object) but takes a typed argument and always reports
   * true.
   */
  public boolean addMotion(CMotion x) {
    modCount++;
    cdetectorlibJNI.CMotionList_doAdd__SWIG_0(cPtr, this, CMotion.getCPtr(x), x);
    return true;
  }

  public void reserve(long n) {
    // Passes n to native code without touching modCount, because the list contents do not change.
    cdetectorlibJNI.CMotionList_reserve(cPtr, this, n);
  }

  @Override
  public boolean add(Object o) {
    CMotion x = (CMotion) o;
    modCount++;
    cdetectorlibJNI.CMotionList_doAdd__SWIG_0(cPtr, this, CMotion.getCPtr(x), x);
    return true;
  }

}
