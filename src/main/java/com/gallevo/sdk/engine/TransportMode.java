/*
 * Enumerates transport modes, each with a fixed integer code; codes run 0 to 7, then jump to 98
 * and 99 for the last two.
 */
package com.gallevo.sdk.engine;

public enum TransportMode implements IntValued {
    Car(0),

    Train(1),

    Bus(2),

    Bicycle(3),

    Motorcycle(4),

    OnFoot(5),

    Transit(6),

    Flight(7),

    NotCar(98),

    Other(99);

    public final int value;

    TransportMode(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
