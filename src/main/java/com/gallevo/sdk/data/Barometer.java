/*
 * Holds one barometric pressure reading with its timestamps. It gives a fixed upload size and
 * value equality over pressure and receive time, on top of DataPoint's own checks.
 */
package com.gallevo.sdk.data;

/**
 * data class representing a barometric pressure reading
 */
public class Barometer extends DataPoint {
  /**
   * ambient air pressure
   */
  public double pressure;

  /**
   * the timestamp at which this reading was received
   */
  public long receivedAtTimestamp;

  public Barometer() {
  }

  @Override
  public int uploadSizeBytes() {
    // Counts three eight-byte values, 24 bytes in all.
    return 3 * 8;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Barometer)) return false;
    if (!super.equals(o)) return false;

    Barometer barometer = (Barometer) o;

    if (Double.compare(barometer.pressure, pressure) != 0) return false;
    return receivedAtTimestamp == barometer.receivedAtTimestamp;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    long temp;
    temp = Double.doubleToLongBits(pressure);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (int) (receivedAtTimestamp ^ (receivedAtTimestamp >>> 32));
    return result;
  }

  /**
   * Sets only pressure and timestamp, so receivedAtTimestamp stays 0, and equals and hashCode
   * still include it.
   */
  public Barometer(double pressure, long timestamp) {
    this.pressure = pressure;
    this.timestamp = timestamp;
  }
}
