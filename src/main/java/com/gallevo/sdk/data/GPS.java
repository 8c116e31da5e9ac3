/*
 * Models one GPS fix: raw position, altitude, speed, heading, course, accuracies and two
 * timestamps, plus estimated speed and smoothed coordinates, which unlike the rest are not final.
 * Fixes are made through the nested Builder, whose no-argument form starts the optional readings
 * at -1. distanceFrom and estimatedAverageSpeedFrom compare two fixes through a haversine
 * distance. asMapForUpload reshapes the parent's map by encoding speed as an integer and dropping
 * the three derived values.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.utilities.SdkUtils;

import java.util.Map;

/**
 * Represents one GPS location update.
 */
public class GPS extends DataPoint {
    public final double latitude;

    public final double longitude;

    public final int altitude;

    public final double rawSpeed;

    public final int heading;

    public final int course;

    public final int horizontalAccuracy;

    public final int verticalAccuracy;

    /**
     * Not final, so it can change after build(); since equals and hashCode include it, changing it
     * while the object sits in a hash-based collection changes its hash.
     */
    public double estimatedSpeed;

    public double smoothedLatitude;

    public double smoothedLongitude;

    public final long receivedAtTimestamp;

    protected GPS(double latitude, double longitude, int altitude, double rawSpeed,
             int heading, int course, int horizontalAccuracy, int verticalAccuracy,
             double estimatedSpeed, double smoothedLatitude, double smoothedLongitude,
             long timestamp, long receivedAtTimestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.rawSpeed = rawSpeed;
        this.heading = heading;
        this.course = course;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.estimatedSpeed = estimatedSpeed;
        this.smoothedLatitude = smoothedLatitude;
        this.smoothedLongitude = smoothedLongitude;
        this.timestamp = timestamp;
        this.receivedAtTimestamp = receivedAtTimestamp;
    }

    /**
     * The previous fix is passed as the first point; the distance is in whatever unit
     * SdkUtils.haversineDistance returns.
     */
    public double distanceFrom(GPS previous) {
        return SdkUtils.haversineDistance(previous.latitude, previous.longitude, latitude, longitude);
    }

    public double estimatedAverageSpeedFrom(GPS previous) {
        // abs makes the result independent of which fix came first. The difference is divided by
        // 1000 before use, so distance 100 over a difference of 2000 gives 100 / 2.0 = 50; equal
        // timestamps divide by 0.0 and give Infinity, or NaN when the distance is also 0.
        long timeDiff = Math.abs(timestamp - previous.timestamp);
        double distance = distanceFrom(previous);
        double speed = distance / (timeDiff / 1000.0);
        return speed;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets any GPS subclass pass this check; the parent's equals is consulted
        // before the fields, which are compared with ==.
        if (!(o instanceof GPS)) {
            return false;
        }
        GPS another = (GPS)o;
        return super.equals(o)
             && latitude == another.latitude
             && longitude == another.longitude
             && altitude == another.altitude
             && rawSpeed == another.rawSpeed
             && heading == another.heading
             && course == another.course
             && horizontalAccuracy == another.horizontalAccuracy
             && verticalAccuracy == another.verticalAccuracy
             && estimatedSpeed == another.estimatedSpeed
             && smoothedLatitude == another.smoothedLatitude
             && smoothedLongitude == another.smoothedLongitude
             && receivedAtTimestamp == another.receivedAtTimestamp;
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash with each field's boxed hash by XOR, over the same fields
        // that equals compares.
        return super.hashCode()
                ^ Double.valueOf(latitude).hashCode()
                ^ Double.valueOf(longitude).hashCode()
                ^ Integer.valueOf(altitude).hashCode()
                ^ Double.valueOf(rawSpeed).hashCode()
                ^ Integer.valueOf(heading).hashCode()
                ^ Integer.valueOf(course).hashCode()
                ^ Integer.valueOf(horizontalAccuracy).hashCode()
                ^ Integer.valueOf(verticalAccuracy).hashCode()
                ^ Double.valueOf(estimatedSpeed).hashCode()
                ^ Double.valueOf(smoothedLatitude).hashCode()
                ^ Double.valueOf(smoothedLongitude).hashCode()
                ^ Long.valueOf(receivedAtTimestamp).hashCode();
    }

    @Override
    public int uploadSizeBytes() {
        // A fixed estimate, independent of the field values.
        return 56;
    }

    @Override
    public Map<String, Object> asMapForUpload() {
        // Changes the parent's map in place. rawSpeed 12.5 becomes 12500000; the cast truncates
        // toward zero, the builder default -1 becomes -1000000, and speeds above about 2147.48
        // clamp to Integer.MAX_VALUE. Removing a key the map lacks does nothing.
        Map<String, Object> map = super.asMapForUpload();

        // Speed is uploaded as an integer in millionths
        map.put("rawSpeed", (int)(rawSpeed * 1000000));

        // Derived values are not uploaded
        map.remove("estimatedSpeed");
        map.remove("smoothedLatitude");
        map.remove("smoothedLongitude");
        return map;
    }

    /**
     * Builder for {@link GPS}.
     */
    public static class Builder extends DataPointBuilder<GPS> {
        public double latitude;
        public double longitude;
        public int altitude;
        public double rawSpeed;
        public int heading;
        public int course;
        public int horizontalAccuracy;
        public int verticalAccuracy;
        public double estimatedSpeed;
        public double smoothedLatitude;
        public double smoothedLongitude;
        /**
         * Kept on the builder and handed to the GPS constructor, which stores it in the inherited
         * timestamp field.
         */
        public long timestamp;
        public long receivedAtTimestamp;

        /**
         * Latitude, longitude, altitude and both timestamps start at 0, while the optional
         * readings and derived values start at -1, so a GPS built without setting them carries -1.
         */
        public Builder() {
            super();
            rawSpeed = -1;
            heading = -1;
            course = -1;
            horizontalAccuracy = -1;
            verticalAccuracy = -1;
            estimatedSpeed = -1;
            smoothedLatitude = -1;
            smoothedLongitude = -1;
        }

        /**
         * Copies every field; the implicit super() call still runs the parent builder's
         * no-argument constructor first.
         */
        public Builder(GPS gps) {
            latitude = gps.latitude;
            longitude = gps.longitude;
            altitude = gps.altitude;
            rawSpeed = gps.rawSpeed;
            heading = gps.heading;
            course = gps.course;
            horizontalAccuracy = gps.horizontalAccuracy;
            verticalAccuracy = gps.verticalAccuracy;
            estimatedSpeed = gps.estimatedSpeed;
            smoothedLatitude = gps.smoothedLatitude;
            smoothedLongitude = gps.smoothedLongitude;
            timestamp = gps.timestamp;
            receivedAtTimestamp = gps.receivedAtTimestamp;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setAltitude(int altitude) {
            this.altitude = altitude;
            return this;
        }

        public Builder setRawSpeed(double rawSpeed) {
            this.rawSpeed = rawSpeed;
            return this;
        }

        public Builder setHeading(int heading) {
            this.heading = heading;
            return this;
        }

        public Builder setCourse(int course) {
            this.course = course;
            return this;
        }

        public Builder setHorizontalAccuracy(int horizontalAccuracy) {
            this.horizontalAccuracy = horizontalAccuracy;
            return this;
        }

        public Builder setVerticalAccuracy(int verticalAccuracy) {
            this.verticalAccuracy = verticalAccuracy;
            return this;
        }

        public Builder setEstimatedSpeed(double estimatedSpeed) {
            this.estimatedSpeed = estimatedSpeed;
            return this;
        }

        public Builder setSmoothedLatitude(double smoothedLatitude) {
            this.smoothedLatitude = smoothedLatitude;
            return this;
        }

        public Builder setSmoothedLongitude(double smoothedLongitude) {
            this.smoothedLongitude = smoothedLongitude;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setReceivedAtTimestamp(long receivedAtTimestamp) {
            this.receivedAtTimestamp = receivedAtTimestamp;
            return this;
        }

        @Override
        public GPS build() {
            // Argument order must match the protected constructor exactly.
            return new GPS(latitude, longitude, altitude, rawSpeed, heading, course,
                    horizontalAccuracy, verticalAccuracy, estimatedSpeed, smoothedLatitude,
                    smoothedLongitude, timestamp, receivedAtTimestamp);
        }
    }

    /**
     * HighFreqGps declares its own static getBuilderClass, which hides this one rather than
     * overriding it.
     */
    public static Class<?> getBuilderClass() {
        return Builder.class;
    }
}
