package com.gallevo.sdk.engine;

/**
* Enum representing the different location service states that are possible.
*/
public enum LocationServiceState implements IntValued {
    On(0),
    Off(1),
    HighAccuracyOff(2);

    /**
     * Fixed int code per state, returned by getValue.
     */
    public final int value;

    LocationServiceState(int i) {
        this.value = i;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
