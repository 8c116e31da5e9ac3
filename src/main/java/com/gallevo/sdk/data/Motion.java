/*
 * Holds one immutable motion sample: three acceleration axes, three gyroscope axes, roll, pitch
 * and yaw, a quaternion, a proximity flag and a received-at time. Because the all-field
 * constructor is private, samples come from the nested Builder. Callers fill the builder's public
 * fields or chained setters, then call build(), which copies the builder's current values into a
 * new Motion. Builder(Motion) and the copy constructor let an existing sample be reproduced or
 * edited. For upload, asMapForUpload turns the linear and angular readings into fixed-point
 * integers and drops the quaternion, while equals and hashCode still cover every field.
 */
package com.gallevo.sdk.data;

import java.util.Map;

public class Motion extends DataPoint {
  public final double accelerationX;

  public final double accelerationY;

  public final double accelerationZ;

  public final double gyroscopeX;

  public final double gyroscopeY;

  public final double gyroscopeZ;

  public final double roll;

  public final double pitch;

  public final double yaw;

  public final double quaternionX;

  public final double quaternionY;

  public final double quaternionZ;

  public final double quaternionW;

  public final boolean proximity;

  // timestamp when the motion data was received
  public final long receivedAtTimestamp;

  /**
   * Reached only from Builder.build(); it relies on the implicit no-argument super constructor and
   * then assigns the inherited timestamp directly.
   */
  private Motion(double accelerationX, double accelerationY, double accelerationZ,
                 double gyroscopeX, double gyroscopeY, double gyroscopeZ,
                 double roll, double pitch, double yaw,
                 double quaternionX, double quaternionY, double quaternionZ, double quaternionW,
                 boolean proximity, long timestamp, long receivedAtTimestamp) {
    this.accelerationX = accelerationX;
    this.accelerationY = accelerationY;
    this.accelerationZ = accelerationZ;
    this.gyroscopeX = gyroscopeX;
    this.gyroscopeY = gyroscopeY;
    this.gyroscopeZ = gyroscopeZ;
    this.roll = roll;
    this.pitch = pitch;
    this.yaw = yaw;
    this.quaternionX = quaternionX;
    this.quaternionY = quaternionY;
    this.quaternionZ = quaternionZ;
    this.quaternionW = quaternionW;
    this.proximity = proximity;
    this.timestamp = timestamp;
    this.receivedAtTimestamp = receivedAtTimestamp;
  }

  /**
   * Copies only the Motion-specific fields here; inherited state is handled by super(other).
   */
  public Motion(Motion other) {
    super(other);
    this.accelerationX = other.accelerationX;
    this.accelerationY = other.accelerationY;
    this.accelerationZ = other.accelerationZ;
    this.gyroscopeX = other.gyroscopeX;
    this.gyroscopeY = other.gyroscopeY;
    this.gyroscopeZ = other.gyroscopeZ;
    this.roll = other.roll;
    this.pitch = other.pitch;
    this.yaw = other.yaw;
    this.quaternionW = other.quaternionW;
    this.quaternionX = other.quaternionX;
    this.quaternionY = other.quaternionY;
    this.quaternionZ = other.quaternionZ;
    this.proximity = other.proximity;
    this.receivedAtTimestamp = other.receivedAtTimestamp;
  }

  public static Class<?> getBuilderClass() {
    return Motion.Builder.class;
  }

  /**
   * Length of the acceleration vector projected onto the X-Y plane, ignoring Z: for X = 3 and Y =
   * 4 it returns sqrt(9 + 16) = 5.
   */
  public double accelerationXYMagnitude() {
    return Math.sqrt(
        Math.pow(accelerationX, 2) +
        Math.pow(accelerationY, 2));
  }

  /**
   * Fixed estimate of 56 bytes per sample, independent of the field values.
   */
  @Override
  public int uploadSizeBytes() {
    return 56;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> map = super.asMapForUpload();

    // 10e5 is 1,000,000, so each reading keeps six decimal places, and the int cast truncates
    // toward zero: 0.1234567 becomes 123456 and -0.1234567 becomes -123456. Readings beyond about
    // ±2147.48 saturate at the int limits.
    map.put("accelerationX", (int) (accelerationX * 10e5));
    map.put("accelerationY", (int) (accelerationY * 10e5));
    map.put("accelerationZ", (int) (accelerationZ * 10e5));

    map.put("gyroscopeX", (int) (gyroscopeX * 10e5));
    map.put("gyroscopeY", (int) (gyroscopeY * 10e5));
    map.put("gyroscopeZ", (int) (gyroscopeZ * 10e5));

    map.put("roll", (int) (roll * 10e5));
    map.put("pitch", (int) (pitch * 10e5));
    map.put("yaw", (int) (yaw * 10e5));

    // Proximity is sent as a plain boolean, with no scaling.
    map.put("proximity", proximity);

    // Remove quaternions from mapForUpload
    map.remove("quaternionX");
    map.remove("quaternionY");
    map.remove("quaternionZ");
    map.remove("quaternionW");

    return map;
  }

  @Override
  public boolean equals(Object o) {
    // Uses instanceof, so a null argument yields false. Equality needs base-class equality plus a
    // match on every reading, the proximity flag, all four quaternion parts and
    // receivedAtTimestamp; unlike the upload map, the quaternion counts here.
    if (!(o instanceof Motion)) return false;
    Motion that = (Motion) o;

    return super.equals(that) &&
           accelerationX == that.accelerationX &&
           accelerationY == that.accelerationY &&
           accelerationZ == that.accelerationZ &&

           gyroscopeX == that.gyroscopeX &&
           gyroscopeY == that.gyroscopeY &&
           gyroscopeZ == that.gyroscopeZ &&

           roll == that.roll &&
           pitch == that.pitch &&
           yaw == that.yaw &&

           proximity == that.proximity &&

           quaternionX == that.quaternionX &&
           quaternionY == that.quaternionY &&
           quaternionZ == that.quaternionZ &&
           quaternionW == that.quaternionW &&
           this.receivedAtTimestamp == that.receivedAtTimestamp;
  }

  @Override
  public int hashCode() {
    // Folds the base hash and each field's boxed hash together with XOR, so Motions equal field by
    // field get the same hash. Because XOR is order-free, swapping values between two fields
    // leaves the hash unchanged.
    return super.hashCode() ^
        Double.valueOf(accelerationX).hashCode() ^
        Double.valueOf(accelerationY).hashCode() ^
        Double.valueOf(accelerationZ).hashCode() ^

        Double.valueOf(gyroscopeX).hashCode() ^
        Double.valueOf(gyroscopeY).hashCode() ^
        Double.valueOf(gyroscopeZ).hashCode() ^

        Double.valueOf(roll).hashCode() ^
        Double.valueOf(pitch).hashCode() ^
        Double.valueOf(yaw).hashCode() ^

        Boolean.valueOf(proximity).hashCode() ^

        Double.valueOf(quaternionX).hashCode() ^
        Double.valueOf(quaternionY).hashCode() ^
        Double.valueOf(quaternionZ).hashCode() ^
        Double.valueOf(quaternionW).hashCode() ^
        Long.valueOf(this.receivedAtTimestamp).hashCode();
  }

  /**
   * Mutable staging area for a Motion. Its public fields start at 0 and false, so any value that
   * is never set builds as zero.
   */
  public static class Builder extends DataPointBuilder<Motion> {
    public double accelerationX;
    public double accelerationY;
    public double accelerationZ;
    public double gyroscopeX;
    public double gyroscopeY;
    public double gyroscopeZ;
    public double roll;
    public double pitch;
    public double yaw;
    public double quaternionX;
    public double quaternionY;
    public double quaternionZ;
    public double quaternionW;
    public boolean proximity;
    public long timestamp;
    public long receivedAtTimestamp;

    public Builder() {}

    /**
     * Seeds every field, timestamp included, from an existing sample, so a caller can change a few
     * values and build a modified copy.
     */
    public Builder(Motion motion) {
      this.accelerationX = motion.accelerationX;
      this.accelerationY = motion.accelerationY;
      this.accelerationZ = motion.accelerationZ;
      this.gyroscopeX = motion.gyroscopeX;
      this.gyroscopeY = motion.gyroscopeY;
      this.gyroscopeZ = motion.gyroscopeZ;
      this.roll = motion.roll;
      this.pitch = motion.pitch;
      this.yaw = motion.yaw;
      this.quaternionX = motion.quaternionX;
      this.quaternionY = motion.quaternionY;
      this.quaternionZ = motion.quaternionZ;
      this.quaternionW = motion.quaternionW;
      this.proximity = motion.proximity;

      this.timestamp = motion.timestamp;
      this.receivedAtTimestamp = motion.receivedAtTimestamp;
    }

    /**
     * Each setter stores one value and returns this, so calls can be chained before build().
     */
    public Builder setAccelerationX(double accelerationX) {
      this.accelerationX = accelerationX;
      return this;
    }

    public Builder setAccelerationY(double accelerationY) {
      this.accelerationY = accelerationY;
      return this;
    }

    public Builder setAccelerationZ(double accelerationZ) {
      this.accelerationZ = accelerationZ;
      return this;
    }

    public Builder setGyroscopeX(double gyroscopeX) {
      this.gyroscopeX = gyroscopeX;
      return this;
    }

    public Builder setGyroscopeY(double gyroscopeY) {
      this.gyroscopeY = gyroscopeY;
      return this;
    }

    public Builder setGyroscopeZ(double gyroscopeZ) {
      this.gyroscopeZ = gyroscopeZ;
      return this;
    }

    public Builder setRoll(double roll) {
      this.roll = roll;
      return this;
    }

    public Builder setPitch(double pitch) {
      this.pitch = pitch;
      return this;
    }

    public Builder setYaw(double yaw) {
      this.yaw = yaw;
      return this;
    }

    public Builder setQuaternionX(double quaternionX) {
      this.quaternionX = quaternionX;
      return this;
    }

    public Builder setQuaternionY(double quaternionY) {
      this.quaternionY = quaternionY;
      return this;
    }

    public Builder setQuaternionZ(double quaternionZ) {
      this.quaternionZ = quaternionZ;
      return this;
    }

    public Builder setQuaternionW(double quaternionW) {
      this.quaternionW = quaternionW;
      return this;
    }

    public Builder setProximity(boolean proximity) {
      this.proximity = proximity;
      return this;
    }

    public Builder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    /**
     * The parameter is named timestamp, but it sets receivedAtTimestamp; the event time goes
     * through setTimestamp.
     */
    public Builder setReceivedAtTimestamp(long timestamp) {
      this.receivedAtTimestamp = timestamp;
      return this;
    }

    @Override
    public Motion build() {
      // Creates a fresh Motion from the current values on each call, so the builder can be reused
      // or changed afterwards without touching motions already built.
      Motion motion = new Motion(accelerationX, accelerationY, accelerationZ,
          gyroscopeX, gyroscopeY, gyroscopeZ,
          roll, pitch, yaw,
          quaternionX, quaternionY, quaternionZ, quaternionW,
          proximity, timestamp, this.receivedAtTimestamp);
      return motion;
    }
  }
}
