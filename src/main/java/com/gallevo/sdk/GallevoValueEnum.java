package com.gallevo.sdk;

/**
 * Interface for Enumerations that need to have an associated integer value.
 */
public interface GallevoValueEnum {

    /**
     * Method to get the associated integer value.
     * @return The associated integer value.
     */
    public int getValue();
}
