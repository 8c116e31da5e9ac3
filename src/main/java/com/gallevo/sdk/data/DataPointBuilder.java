package com.gallevo.sdk.data;

/**
 * Builder for DataPoint instances.
 */
public abstract class DataPointBuilder<T extends DataPoint> {

    public DataPointBuilder() {}

    public abstract T build();
}
