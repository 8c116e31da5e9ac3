/*
 * Marks a GPS fix as belonging to the high-frequency series by its subtype alone. Its builder
 * builds an ordinary GPS and copies every field into a HighFreqGps.
 */
package com.gallevo.sdk.data;

/*
 * A GPS point of the high frequency series.
 */
public class HighFreqGps extends GPS {
    private HighFreqGps(GPS gps) {
        super(gps.latitude, gps.longitude, gps.altitude, gps.rawSpeed, gps.heading, gps.course,
                gps.horizontalAccuracy, gps.verticalAccuracy, gps.estimatedSpeed,
                gps.smoothedLatitude, gps.smoothedLongitude, gps.timestamp,
                gps.receivedAtTimestamp);
    }

    public static class Builder extends GPS.Builder {
        public Builder() {
            super();
        }

        public Builder(GPS gps) {
            super(gps);
        }

        @Override
        public HighFreqGps build() {
            // The plain GPS is built only to feed the private copying constructor, so the result
            // holds the same values.
            return new HighFreqGps(super.build());
        }
    }

    public static Class<?> getBuilderClass() {
        return Builder.class;
    }
}
