/*
 * Holds one raw accelerometer sample kept for accident reports: three axes and a receive time. It
 * supplies the vector magnitude, a fixed upload size, an upload map with the axes as scaled
 * integers, value equality, hashing and a copy constructor.
 */
package com.gallevo.sdk.data;

import java.util.Map;

public class AccidentRawAccelerometer extends DataPoint {

    public double accelerationX;
    public double accelerationY;
    public double accelerationZ;
    public long receivedAtTimestamp;

    public AccidentRawAccelerometer() {
        super();
    }

    /**
     * Returns the Euclidean length of the acceleration vector; for example, axes 3, 4 and 0 give
     * 5.
     */
    public double accelerationXYZMagnitude() {
        return Math.sqrt(Math.pow(accelerationX,2d) + Math.pow(accelerationY,2d) + Math.pow(accelerationZ,2d));
    }

    @Override
    public int uploadSizeBytes() {
        // Returns a fixed size in bytes that does not depend on the field values.
        return 28;
    }

    @Override
    public Map<String, Object> asMapForUpload() {
        Map<String, Object> map = super.asMapForUpload();
        map.put("accelerationX", (int) (accelerationX * 1000000));
        map.put("accelerationY", (int) (accelerationY * 1000000));
        map.put("accelerationZ", (int) (accelerationZ * 1000000));
        map.remove("receivedAt");
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccidentRawAccelerometer)) return false;
        if (!super.equals(o)) return false;

        AccidentRawAccelerometer that = (AccidentRawAccelerometer) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with the bit-based hashCode.
        if (Double.compare(that.accelerationX, accelerationX) != 0) return false;
        if (Double.compare(that.accelerationY, accelerationY) != 0) return false;
        if (Double.compare(that.accelerationZ, accelerationZ) != 0) return false;
        return receivedAtTimestamp == that.receivedAtTimestamp;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(accelerationX);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(accelerationY);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(accelerationZ);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (receivedAtTimestamp ^ (receivedAtTimestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "AccidentRawAccelerometer{" +
                "accelerationX=" + accelerationX +
                ", accelerationY=" + accelerationY +
                ", accelerationZ=" + accelerationZ +
                ", receivedAtTimestamp=" + receivedAtTimestamp +
                '}';
    }

    public AccidentRawAccelerometer(com.gallevo.sdk.data.AccidentRawAccelerometer other) {
        super(other);
        this.accelerationX = other.accelerationX;
        this.accelerationY = other.accelerationY;
        this.accelerationZ = other.accelerationZ;
        this.receivedAtTimestamp = other.receivedAtTimestamp;
    }
}
