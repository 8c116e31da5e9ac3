/*
 * Pairs each detection mode state with a fixed integer code that getValue returns.
 */
package com.gallevo.sdk.engine;

public enum DetectionModeState implements IntValued {
    AutoOn(0),
    AutoOff(1);

    public final int value;

    DetectionModeState(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
