package com.gallevo.sdk;

/**
 * The insurance periods a user can be in.
 */
public enum GallevoInsurancePeriod {
    /**
     * These constants carry no numeric code and are identified only by name and ordinal.
     */
    Period1,
    Period2,
    Period3
}
