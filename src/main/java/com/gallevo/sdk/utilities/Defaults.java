/*
 * Holds one int default, assigned 0 when the class initializes.
 */
package com.gallevo.sdk.utilities;

public final class Defaults {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }
}
