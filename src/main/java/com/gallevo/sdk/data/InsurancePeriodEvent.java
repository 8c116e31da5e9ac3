/*
 * Pairs a trip period with an event type at a timestamp, as a data point with value equality and a
 * fixed upload size. An instance can be made empty and filled through the public fields, or set up
 * in one step with the three-argument constructor.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.engine.InsurancePeriodEventType;
import com.gallevo.sdk.engine.TripPeriod;

public class InsurancePeriodEvent extends DataPoint {

    public TripPeriod period;

    public InsurancePeriodEventType eventType;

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

        InsurancePeriodEvent that = (InsurancePeriodEvent)o;

        // Compares timestamp here in addition to whatever the parent checks; eventType and period
        // are compared by reference.
        if (timestamp != that.timestamp) {
            return false;
        }
        if (eventType != that.eventType) {
            return false;
        }
        return period == that.period;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
        result = 31 * result + (period != null ? period.hashCode() : 0);
        return result;
    }

    @Override
    public int uploadSizeBytes() {
        // Always 20 bytes, whatever the field values.
        return 8 + 4 + 8;
    }

    public InsurancePeriodEvent(TripPeriod period, long timestamp,
                                 InsurancePeriodEventType eventType) {
        this.period = period;
        this.timestamp = timestamp;
        this.eventType = eventType;
    }

    public InsurancePeriodEvent() {}

    public TripPeriod getPeriod() {
        return period;
    }

    public InsurancePeriodEventType getEventType() {
        return eventType;
    }

}
