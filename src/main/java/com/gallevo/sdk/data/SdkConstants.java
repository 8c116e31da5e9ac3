package com.gallevo.sdk.data;

/**
 * Constants shared by the SDK's sensor code.
 */
public class SdkConstants {
    /** Motion samples per second. */
    public static final int SENSOR_RATE = 5;
}
