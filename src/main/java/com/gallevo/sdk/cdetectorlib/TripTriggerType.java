/*
 * How a trip started, numbered by a counter in declaration order: UNKNOWN 0, MANUAL 1, AUTO 2.
 */
package com.gallevo.sdk.cdetectorlib;

public enum TripTriggerType {
    UNKNOWN,
    MANUAL,
    AUTO;

    private final int ordinalValue = TripTriggerTypeCounter.counter++;

    public final int getValue() {
        return ordinalValue;
    }

    private static class TripTriggerTypeCounter {

        private static int counter = 0;

    }
}
