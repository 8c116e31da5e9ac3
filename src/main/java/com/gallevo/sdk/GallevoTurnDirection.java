package com.gallevo.sdk;

/**
 * Different types of turns made by the user.
 */
public enum GallevoTurnDirection implements GallevoValueEnum {
    /** Left turn. */
    LEFT(0),
    /** Right turn. */
    RIGHT(1);

    private final int value;

    /**
     * The integer is fixed per constant rather than taken from ordinal(), so reordering constants
     * does not change stored values.
     */
    GallevoTurnDirection(int value) {
        this.value = value;
    }

    /**
     * Returns the value associated to this type of turn. Returns {@code value}.
     * @return value associated with the turn type.
     */
    public int getValue() {
        return value;
    }
}
