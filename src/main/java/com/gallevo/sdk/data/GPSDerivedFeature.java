/*
 * A data point carrying smoothed coordinates, a computed course and raw speed, with value equality
 * and a fixed upload size. Its public fields are set directly, because only the default
 * constructor exists.
 */
package com.gallevo.sdk.data;

public class GPSDerivedFeature extends DataPoint {

    public double smoothedLatitude;

    public double smoothedLongitude;

    public double computedCourse;

    public double rawSpeed;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        GPSDerivedFeature that = (GPSDerivedFeature)o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, the same rules
        // that doubleToLongBits follows in hashCode, so equal objects hash alike.
        if (Double.compare(that.smoothedLatitude, smoothedLatitude) != 0) {
            return false;
        }
        if (Double.compare(that.smoothedLongitude, smoothedLongitude) != 0) {
            return false;
        }
        if (Double.compare(that.computedCourse, computedCourse) != 0) {
            return false;
        }
        return Double.compare(that.rawSpeed, rawSpeed) == 0;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(smoothedLatitude);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(smoothedLongitude);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(computedCourse);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(rawSpeed);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public int uploadSizeBytes() {
        // The total is always 40, whatever the values.
        return 8 + 8 + 8 + 8 + 8; // Latitude + Longitude + Course + Speed + Timestamp
    }
}
