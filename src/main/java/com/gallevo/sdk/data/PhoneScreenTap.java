/*
 * Records one screen tap as an immutable angle and in-app flag plus the inherited timestamp. A tap
 * is built either directly or through the nested Builder, whose build() passes its three public
 * fields, unset ones as 0 or false, to the public constructor.
 */
package com.gallevo.sdk.data;

public class PhoneScreenTap extends DataPoint {
  public final int angle;

  public final boolean inApp;

  public PhoneScreenTap(long timestamp, int angle, boolean inApp) {
    this.timestamp = timestamp;
    this.angle = angle;
    this.inApp = inApp;
  }

  public static Class<?> getBuilderClass() {
    return PhoneScreenTap.Builder.class;
  }

  /**
   * Fixed 13-byte estimate per tap.
   */
  @Override
  public int uploadSizeBytes() {
    return 13;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass() comparison means an instance of a subclass is not equal to a PhoneScreenTap,
    // unlike the instanceof check in Motion.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    PhoneScreenTap that = (PhoneScreenTap) o;

    if (angle != that.angle) return false;
    return inApp == that.inApp;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Standard multiply-by-31 fold, in which inApp contributes 1 or 0.
    result = 31 * result + angle;
    result = 31 * result + (inApp ? 1 : 0);
    return result;
  }

  public static class Builder extends DataPointBuilder<PhoneScreenTap> {
    public int angle;
    public boolean inApp;
    public long timestamp;

    public Builder() {}

    public Builder(PhoneScreenTap phoneScreenTap) {
      this.angle = phoneScreenTap.angle;
      this.inApp = phoneScreenTap.inApp;
      this.timestamp = phoneScreenTap.timestamp;
    }

    public Builder setAngle(int angle) {
      this.angle = angle;
      return this;
    }

    public Builder setInApp(boolean inApp) {
      this.inApp = inApp;
      return this;
    }

    public Builder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    @Override
    public PhoneScreenTap build() {
      return new PhoneScreenTap(timestamp, angle, inApp);
    }
  }
}
