/*
 * Immutable four-component quaternion with normalization and the Hamilton product; each operation
 * returns a new instance.
 */
package com.gallevo.sdk.engine;

import java.io.Serializable;

/**
 * A simple Quaternion class. This is immutable.
 */
public final class Quaternion implements Serializable {
  private final double w;
  private final double x;
  private final double y;
  private final double z;

  public Quaternion(double w, double x, double y, double z) {
    this.w = w;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
   * Divides each part by the square root of the squared magnitude, so (2,0,0,0) gives (1,0,0,0). A
   * squared magnitude below EPSILON returns this unchanged, which avoids dividing by zero.
   */
  public Quaternion normalize() {
    double magnitude = w*w + x*x + y*y + z*z;
    if (magnitude < EPSILON) {
      return this;
    }
    double norm = Math.sqrt(magnitude);
    return new Quaternion(w/norm, x/norm, y/norm, z/norm);
  }

  public double getW() {
    return w;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  /**
   * Uses the same threshold as normalize, so it is true exactly when normalize would rescale.
   */
  public boolean isNonZero() {
    double magnitude = w*w + x*x + y*y + z*z;
    return !(magnitude < EPSILON);
  }

  /**
   * Hamilton product this·other, which is not commutative: (0,1,0,0)·(0,0,1,0) gives (0,0,0,1),
   * while the reverse order gives (0,0,0,-1).
   */
  public Quaternion multiply(Quaternion other) {
    double x1 = this.w;
    double x2 = this.x;
    double x3 = this.y;
    double x4 = this.z;

    double y1 = other.w;
    double y2 = other.x;
    double y3 = other.y;
    double y4 = other.z;

    return new Quaternion(
      x1*y1 - x2*y2 - x3*y3 - x4*y4,
      x1*y2 + x2*y1 + x3*y4 - x4*y3,
      x1*y3 - x2*y4 + x3*y1 + x4*y2,
      x1*y4 + x2*y3 - x3*y2 + x4*y1
    );
  }

  private final static double EPSILON = Double.longBitsToDouble(0x0010000000000000L);
}
