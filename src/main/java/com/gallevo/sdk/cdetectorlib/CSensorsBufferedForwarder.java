/*
 * Forwards batches of sensor readings to a native forwarder that is bound to a CTripProcessor when
 * it is constructed. Each overload takes a fixed set of readings: three named sensors, six
 * readings including uncalibrated and quaternion data, or ten generic samples. Every reading
 * travels as a validity flag, a timestamp and three values, and the whole batch goes to native
 * code in one call.
 */
package com.gallevo.sdk.cdetectorlib;

public class CSensorsBufferedForwarder {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CSensorsBufferedForwarder(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        // The native forwarder is freed only when owned; the handle is then zeroed so repeated
        // finalization is harmless.
        if (memOwn) {
          memOwn = false;
          cdetectorlibJNI.delete_CSensorsBufferedForwarder(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  public void process100HzData(boolean accelerometerValid, long accelTimestamp, double ax, double ay, double az, boolean gyroscopeValid, long gyroscopeTimestamp, double wx, double wy, double wz, boolean gravityValid, long gravityTimestamp, double gx, double gy, double gz) {
    // Each of the three readings (accelerometer, gyroscope, gravity) has its own validity flag and
    // timestamp, so one can be marked invalid while the others still carry values.
    cdetectorlibJNI.CSensorsBufferedForwarder_process100HzData__SWIG_0(cPtr, this, accelerometerValid, accelTimestamp, ax, ay, az, gyroscopeValid, gyroscopeTimestamp, wx, wy, wz, gravityValid, gravityTimestamp, gx, gy, gz);
  }

  public void process100HzData(boolean accel_valid, long accel_timestamp, double ax, double ay, double az, boolean rot_easured_valid, long rot_easured_timestamp, double rax, double ray, double raz, boolean rot_uncalibrated_valid, long rot_uncalibrated_timestamp, double rux, double ruy, double ruz, boolean mag_field_valid, long mag_field_timestamp, double mfx, double mfy, double mfz, boolean mag_field_uncalibrated_valid, long mag_field_uncalibrated_timestamp, double mfux, double mfuy, double mfuz, boolean quaternion_valid, long quaternion_timestamp, double qx, double qy, double qz) {
    // The six readings follow the parameter prefixes accel, rot_easured, rot_uncalibrated,
    // mag_field, mag_field_uncalibrated and quaternion. All of them share the same types, so
    // swapping positions would compile but send values to the wrong native reading.
    cdetectorlibJNI.CSensorsBufferedForwarder_process100HzData__SWIG_1(cPtr, this, accel_valid, accel_timestamp, ax, ay, az, rot_easured_valid, rot_easured_timestamp, rax, ray, raz, rot_uncalibrated_valid, rot_uncalibrated_timestamp, rux, ruy, ruz, mag_field_valid, mag_field_timestamp, mfx, mfy, mfz, mag_field_uncalibrated_valid, mag_field_uncalibrated_timestamp, mfux, mfuy, mfuz, quaternion_valid, quaternion_timestamp, qx, qy, qz);
  }

  // Ten sensor samples, each given as (valid, timestamp, x, y, z).
  public void process100HzData(boolean valid0, long timestamp0, double x0, double y0, double z0, boolean valid1, long timestamp1, double x1, double y1, double z1, boolean valid2, long timestamp2, double x2, double y2, double z2, boolean valid3, long timestamp3, double x3, double y3, double z3, boolean valid4, long timestamp4, double x4, double y4, double z4, boolean valid5, long timestamp5, double x5, double y5, double z5, boolean valid6, long timestamp6, double x6, double y6, double z6, boolean valid7, long timestamp7, double x7, double y7, double z7, boolean valid8, long timestamp8, double x8, double y8, double z8, boolean valid9, long timestamp9, double x9, double y9, double z9) {
    // Forwards all fifty values in declaration order, five per sample for samples 0 through 9.
    cdetectorlibJNI.CSensorsBufferedForwarder_process100HzData__SWIG_2(cPtr, this, valid0, timestamp0, x0, y0, z0, valid1, timestamp1, x1, y1, z1, valid2, timestamp2, x2, y2, z2, valid3, timestamp3, x3, y3, z3, valid4, timestamp4, x4, y4, z4, valid5, timestamp5, x5, y5, z5, valid6, timestamp6, x6, y6, z6, valid7, timestamp7, x7, y7, z7, valid8, timestamp8, x8, y8, z8, valid9, timestamp9, x9, y9, z9);
  }

  public CSensorsBufferedForwarder(CTripProcessor tripProcessor) {
    // Both the processor's handle and the processor object are passed; a null processor yields
    // handle 0.
    this(cdetectorlibJNI.new_CSensorsBufferedForwarder(CTripProcessor.getCPtr(tripProcessor), tripProcessor), true);
  }

}
