package com.gallevo.sdk;

/**
 * The numbers are stable codes exposed through getValue and are independent of declaration order.
 */
public enum GallevoEventSeverity implements GallevoValueEnum {

    /**
     * The severity of this event could not be computed.
     */
    NOT_AVAILABLE(0),
    /**
     * This event had a low severity.
     */
    LOW(1),
    /**
     * This event had a high severity.
     */
    HIGH(2);

    private final int value;

    private GallevoEventSeverity(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
