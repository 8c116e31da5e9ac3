package com.gallevo.sdk.engine;

/**
 * Lets enum constants expose a stable int value independent of their ordinal.
 */
public interface IntValued {
    // int value of an enum constant
    int getValue();
}
