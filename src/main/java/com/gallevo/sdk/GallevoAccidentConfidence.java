/*
 * Lists accident confidence levels, each with a fixed integer code that getValue returns for
 * GallevoValueEnum.
 */
package com.gallevo.sdk;

public enum GallevoAccidentConfidence implements GallevoValueEnum {
    HIGH(0),
    LOW(1),
    INVALID(2);

    private final int value;
    GallevoAccidentConfidence(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
