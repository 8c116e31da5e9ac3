/*
 * Maps each insurance period event kind, start or end, to a fixed integer code, with -1 kept for
 * an invalid value.
 */
package com.gallevo.sdk.engine;

public enum InsurancePeriodEventType implements IntValued {
    /**
     * Invalid value
     *
     */
    Invalid(-1),
    Start(1),
    End(2);

    public final int value;

    InsurancePeriodEventType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
