/*
 * Gives read-only access to a native set of named trip features. hasFeature checks whether a name
 * is present, getFeatureValue returns a value as a string, and getNames returns a new owning
 * CStringList of names.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripFeatures {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CTripFeatures(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        if (memOwn) {
          memOwn = false;
          cdetectorlibJNI.delete_s25154b9(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  public String getFeatureValue(String featureName) {
    return cdetectorlibJNI.s25154b9_s9905a4d(cPtr, this, featureName);
  }

  public CStringList getNames() {
    // Each call wraps a fresh native list as owning, so every returned list is freed
    // independently.
    return new CStringList(cdetectorlibJNI.s25154b9_s0d8b52c(cPtr, this), true);
  }

  public boolean hasFeature(String featureName) {
    return cdetectorlibJNI.s25154b9_s070c826(cPtr, this, featureName);
  }

  public CTripFeatures() {
    this(cdetectorlibJNI.new_s25154b9(), true);
  }

}
