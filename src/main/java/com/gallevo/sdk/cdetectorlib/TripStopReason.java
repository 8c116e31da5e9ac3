/*
 * Reasons a trip stopped, numbered by a counter in declaration order: UNKNOWN 0 through OTHER 4.
 */
package com.gallevo.sdk.cdetectorlib;

public enum TripStopReason {
    UNKNOWN,
    MANUAL,
    WALKING,
    TIMEOUT,
    OTHER;

    private final int ordinalValue = TripStopReasonCounter.counter++;

    public final int getValue() {
        return ordinalValue;
    }

    private static class TripStopReasonCounter {

        private static int counter = 0;

    }
}
