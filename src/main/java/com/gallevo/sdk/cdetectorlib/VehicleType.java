/*
 * Vehicle kinds numbered by a counter in declaration order, so getValue gives CAR 0 and MOTORCYCLE
 * 1.
 */
package com.gallevo.sdk.cdetectorlib;

public enum VehicleType {
    CAR,
    MOTORCYCLE;

    private final int ordinalValue = VehicleTypeCounter.counter++;

    public final int getValue() {
        return ordinalValue;
    }

    private static class VehicleTypeCounter {

        private static int counter = 0;

    }
}
