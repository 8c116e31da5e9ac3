/*
 * Pairs each client platform constant with a fixed integer code that getValue returns.
 */
package com.gallevo.sdk.engine;

public enum ClientType implements IntValued {

    ios(1),

    android(2);

    public final int value;

    ClientType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
