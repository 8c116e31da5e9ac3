/*
 * Mount kinds with explicit int codes exposed through getValue: Unknown is 0 and Mount is 1, even
 * if the constants are reordered.
 */
package com.gallevo.sdk.engine;

public enum MountType implements IntValued {
    /**
     * No / Unknown mount type
     */
    Unknown(0),
    /**
     * Mount type
     */
    Mount(1)
    ;
    public final int value;

    MountType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
