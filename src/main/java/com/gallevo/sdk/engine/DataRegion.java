/*
 * Enumerates the two data regions, each paired with a fixed integer code returned by getValue.
 */
package com.gallevo.sdk.engine;

public enum DataRegion implements IntValued {
    US(0),

    EU(1);

    public final int value;

    DataRegion(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
