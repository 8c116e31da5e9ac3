/*
 * Describes a driving event that cannot change once built: its type, detector id, start and end
 * times and coordinates, severity and a data string. Instances come only from the nested Builder,
 * whose public fields or chained setters are filled and then handed by build() to the private
 * constructor. A Builder can also be seeded from an existing Event to make an altered copy. Upload
 * size is a fixed estimate, with a larger separate figure.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.engine.DriveEventType;

/**
 * Represents a driving event.
 */
public class Event extends DataPoint {

    public final DriveEventType eventType;

    public final String eventDetectorId;

    public final long timestampEnd;

    public final boolean prod;

    public final double latitudeStart;

    public final double longitudeStart;

    public final double latitudeEnd;

    public final double longitudeEnd;

    public final int severity;

    @Deprecated
    public final String message = null;

    public final String data;

    private Event(DriveEventType eventType, String eventDetectorId, long timestamp,
                  long timestampEnd, boolean prod, int severity,
                  String data,
                  double latitudeStart, double longitudeStart,
                  double latitudeEnd, double longitudeEnd) {
        this.eventType = eventType;
        this.eventDetectorId = eventDetectorId;
        // The start time goes into the inherited timestamp field, which this class does not
        // declare.
        this.timestamp = timestamp;
        this.timestampEnd = timestampEnd;
        this.prod = prod;
        this.severity = severity;
        this.data = data;
        this.latitudeStart = latitudeStart;
        this.longitudeStart = longitudeStart;
        this.latitudeEnd = latitudeEnd;
        this.longitudeEnd = longitudeEnd;
    }

    @Override
    public int uploadSizeBytes() {
        // A fixed estimate that ignores the length of data.
        return 184;
    }

    public int uploadSizeBytesForAccident() {
        // A separate fixed figure, not an override, so it applies only where a caller asks for it
        // by name.
        return 1500;
    }

    @Override
    public String toString() {
        // Leaves out location, severity and data.
        return "Event{"
                + "Type=" + eventType
                + ", id='" + eventDetectorId
                + "', ts=" + timestamp
                + ", tsEnd=" + timestampEnd
                + "} ";
    }

    public static class Builder extends DataPointBuilder<Event> {
        public DriveEventType eventType;
        public String eventDetectorId;
        public long timestamp;
        public long timestampEnd;
        public boolean prod;
        public double latitudeStart;
        public double longitudeStart;
        public double latitudeEnd;
        public double longitudeEnd;
        public int severity;
        public String data;

        public Builder() {
            super();
        }

        /**
         * Sets timestamp equal to timestampEnd, so an event built without touching the public
         * timestamp field has zero duration; for example, timestampEnd 5000 yields timestamp 5000.
         * The start time has no setter, only the public field.
         */
        public Builder(DriveEventType eventType, String eventDetectorId, long timestampEnd,
                boolean prod) {
            super();
            this.eventType = eventType;
            this.eventDetectorId = eventDetectorId;
            this.timestampEnd = timestampEnd;
            this.timestamp = timestampEnd;
            this.prod = prod;
        }

        /**
         * Copies every field of the event, so build() on an untouched copy gives an event with the
         * same values.
         */
        public Builder(Event event) {
            super();
            this.data = event.data;
            this.eventType = event.eventType;
            this.eventDetectorId = event.eventDetectorId;
            this.latitudeStart = event.latitudeStart;
            this.longitudeStart = event.longitudeStart;
            this.latitudeEnd = event.latitudeEnd;
            this.longitudeEnd = event.longitudeEnd;
            this.prod = event.prod;
            this.severity = event.severity;
            this.timestamp = event.timestamp;
            this.timestampEnd = event.timestampEnd;
        }

        @Override
        public Event build() {
            // Arguments follow the private constructor's order, in which severity and data come
            // before the four coordinates; a new field must be added in both places.
            return new Event(
                    eventType,
                    eventDetectorId,
                    timestamp,
                    timestampEnd,
                    prod,
                    severity,
                    data,
                    latitudeStart,
                    longitudeStart,
                    latitudeEnd,
                    longitudeEnd
            );
        }

        /**
         * Each setter returns the builder so calls can be chained before build().
         */
        public Builder setStartLocation(double latitude, double longitude) {
            this.latitudeStart = latitude;
            this.longitudeStart = longitude;
            return this;
        }

        public Builder setEndLocation(double latitude, double longitude) {
            this.latitudeEnd = latitude;
            this.longitudeEnd = longitude;
            return this;
        }

        public Builder setTimestampEnd(long timestampEnd) {
            this.timestampEnd = timestampEnd;
            return this;
        }

        public Builder setSeverity(int severity) {
            this.severity = severity;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }
    }

    /**
     * Returns the nested builder type so callers can reach it from the Event class.
     */
    public static Class<?> getBuilderClass() {
        return Builder.class;
    }
}
