/*
 * Fills a native trip record field by field: vehicle type, distance, non-idle time, country code,
 * and left and right turn counts. Each setter writes straight to native memory, and nothing is
 * stored or read back on the Java side.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripInfo {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CTripInfo(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CTripInfo obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        if (memOwn) {
          memOwn = false;
          cdetectorlibJNI.delete_sdd8bb11(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  public void setVehicleType(VehicleType vehicleType) {
    // The enum is converted with getValue first, so a null vehicleType throws NullPointerException
    // before any native call.
    cdetectorlibJNI.sdd8bb11_vehicleType_set(cPtr, this, vehicleType.getValue());
  }

  public void setDistance(double distance) {
    cdetectorlibJNI.sdd8bb11_distance_set(cPtr, this, distance);
  }

  public void setNonIdleTimeMillis(long nonIdleTimeMillis) {
    cdetectorlibJNI.sdd8bb11_nonIdleTimeMillisecond_set(cPtr, this, nonIdleTimeMillis);
  }

  public void setCountryCode(String code) {
    cdetectorlibJNI.sdd8bb11_countryCode_set(cPtr, this, code);
  }

  public void setNumTotalLeftTurns(short numTotalLeftTurns) {
    // Turn counts are Java shorts, so each is limited to 32767 on the way in; the same holds for
    // the right-turn count.
    cdetectorlibJNI.sdd8bb11_numTotalLeftTurns_set(cPtr, this, numTotalLeftTurns);
  }

  public void setNumTotalRightTurns(short numTotalRightTurns) {
    cdetectorlibJNI.sdd8bb11_numTotalRightTurns_set(cPtr, this, numTotalRightTurns);
  }

  public CTripInfo() {
    this(cdetectorlibJNI.new_sdd8bb11(), true);
  }

}
