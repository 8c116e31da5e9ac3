/*
 * Records which device sensors are available, one native boolean flag per setter. A CSensors is
 * handed to CTripProcessor.Config.setSensors. There are no getters, so the flags cannot be read
 * back from Java.
 */
package com.gallevo.sdk.cdetectorlib;

public class CSensors {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CSensors(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CSensors obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        if (memOwn) {
          memOwn = false;
          // Runs only when this wrapper owns the native structure; the handle is zeroed either
          // way, so a second finalize does nothing.
          cdetectorlibJNI.delete_s54ab9e5(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  public void setAccelerometerAvailable(boolean value) {
    // Like the other setters, this writes straight into native memory and keeps no copy in the
    // wrapper.
    cdetectorlibJNI.s54ab9e5_accelerometerAvailable_set(cPtr, this, value);
  }

  public void setGravityAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_gravityAvailable_set(cPtr, this, value);
  }

  public void setGyroscopeAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_gyroscopeAvailable_set(cPtr, this, value);
  }

  public void setMagnetometerAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_magnetometerAvailable_set(cPtr, this, value);
  }

  public void setProximityAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_proximityAvailable_set(cPtr, this, value);
  }

  public void setGpsAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_gpsAvailable_set(cPtr, this, value);
  }

  public CSensors() {
    this(cdetectorlibJNI.new_s54ab9e5(), true);
  }

}
