/*
 * Builds native CMotion values from Motion readings, either from eleven raw values or from a
 * Motion object, and forwards them to the CMotion constructor in a fixed order. Motion's
 * quaternion and received-at fields are not passed on.
 */
package com.gallevo.sdk.cpp;

import com.gallevo.sdk.cdetectorlib.CMotion;
import com.gallevo.sdk.data.Motion;

public class MotionAdapter extends CMotion {
  public MotionAdapter(
          double accelerationX,
          double accelerationY,
          double accelerationZ,
          double gyroscopeX,
          double gyroscopeY,
          double gyroscopeZ,
          double roll,
          double pitch,
          double yaw,
          boolean proximity,
          long timestamp) {
    super(
            accelerationX,
            accelerationY,
            accelerationZ,
            gyroscopeX,
            gyroscopeY,
            gyroscopeZ,
            roll,
            pitch,
            yaw,
            proximity,
            timestamp);
  }

  /**
   * Delegates to the field constructor. The nine doubles share a type, so a wrong order would put
   * values on the wrong axis without any compile error.
   */
  public MotionAdapter(Motion motion) {
    this(
            motion.accelerationX,
            motion.accelerationY,
            motion.accelerationZ,
            motion.gyroscopeX,
            motion.gyroscopeY,
            motion.gyroscopeZ,
            motion.roll,
            motion.pitch,
            motion.yaw,
            motion.proximity,
            motion.timestamp);
  }
}
