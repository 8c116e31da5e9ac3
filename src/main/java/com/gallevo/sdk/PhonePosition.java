/*
 * Lists phone positions during a drive, each with a fixed integer code that getValue returns.
 */
package com.gallevo.sdk;

/**
 * Phone position during drive
 */
public enum PhonePosition implements GallevoValueEnum {
    UNKNOWN (0),
    MOUNT(1);

    private final int value;
    PhonePosition(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

}
