/*
 * Presents a native list of strings as a java.util.List, forwarding each overridden operation to a
 * native call. String values cross to and from native code directly, so no element wrappers are
 * created. Structural changes increment modCount for the fail-fast iterators inherited from
 * AbstractList.
 */
package com.gallevo.sdk.cdetectorlib;

import java.util.AbstractList;
import java.util.RandomAccess;

public class CStringList extends AbstractList implements RandomAccess {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CStringList(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        if (memOwn) {
          memOwn = false;
          cdetectorlibJNI.delete_CStringList(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  /**
   * Performs the same native read as get, but typed as String, so callers can skip the cast.
   */
  public String getString(int index) {
    return cdetectorlibJNI.CStringList_doGet(cPtr, this, index);
  }

  @Override
  public Object get(int index) {
    return cdetectorlibJNI.CStringList_doGet(cPtr, this, index);
  }

  public void add(int index, Object o) {
    // A non-String argument throws ClassCastException before modCount is incremented.
    String element = (String) o;
    modCount++;
    cdetectorlibJNI.CStringList_doAdd__SWIG_1(cPtr, this, index, element);
  }

  public int size() {
    return cdetectorlibJNI.CStringList_doSize(cPtr, this);
  }

  public Object set(int index, Object o) {
    // The result of the native set is returned as the List.set result, and modCount stays
    // unchanged because the size does not change.
    String element = (String) o;
    return cdetectorlibJNI.CStringList_doSet(cPtr, this, index, element);
  }

  public Object remove(int index) {
    modCount++;
    return cdetectorlibJNI.CStringList_doRemove(cPtr, this, index);
  }

  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    cdetectorlibJNI.CStringList_doRemoveRange(cPtr, this, fromIndex, toIndex);
  }

  @Override
  public boolean isEmpty() {
    return cdetectorlibJNI.CStringList_isEmpty(cPtr, this);
  }

  @Override
  public void clear() {
    cdetectorlibJNI.CStringList_clear(cPtr, this);
  }

  public CStringList() {
    this(cdetectorlibJNI.new_CStringList__SWIG_0(), true);
  }

  @Override
  public boolean add(Object o) {
    String x = (String) o;
    modCount++;
    cdetectorlibJNI.CStringList_doAdd__SWIG_0(cPtr, this, x);
    return true;
  }

}
