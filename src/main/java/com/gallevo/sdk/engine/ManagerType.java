/*
 * Two manager kinds with explicit int codes 0 and 1, returned by getValue whatever the declaration
 * order.
 */
package com.gallevo.sdk.engine;

public enum ManagerType implements IntValued {
    LocationManager(0),
    CollisionCallbackDelay(1)
    ;
    public final int value;

    ManagerType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
