package com.gallevo.sdk;

/**
 * The mode of the user. Can either be a driver or a passenger.
 */
public enum GallevoUserMode implements GallevoValueEnum {
    /** Driver. */
    DRIVER(0),
    /** Passenger. */
    PASSENGER(1);

    private final int value;

    /**
     * LEFT-style fixed numbering: DRIVER is always 0 and PASSENGER 1, whatever the declaration
     * order.
     */
    GallevoUserMode(int value) {
        this.value = value;
    }

    /**
     * Returns the value associated to this user mode. Returns {@code value}.
     * @return value associated with the user mode.
     */
    public int getValue() {
        return value;
    }
}
