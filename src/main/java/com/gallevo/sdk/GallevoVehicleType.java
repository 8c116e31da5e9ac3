package com.gallevo.sdk;

/**
 * The type of the vehicle. Can either be a car or a motorcycle.
 */
public enum GallevoVehicleType implements GallevoValueEnum {
    /** Car. */
    CAR(0),
    /** Motorcycle. */
    MOTORCYCLE(1);

    private final int value;

    /**
     * Values are set explicitly, so adding a constant in the middle does not shift CAR 0 or
     * MOTORCYCLE 1.
     */
    GallevoVehicleType(int value) {
        this.value = value;
    }

    /**
     * Returns the value associated to this vehicle type. Returns {@code value}.
     * @return value associated with the vehicle type.
     */
    public int getValue() {
        return value;
    }
}
