package com.gallevo.sdk.data;

/**
 * Implementers must return a timestamp consistent with ordering among items of the same type.
 */
public interface Timestamped {
    // the timestamp by which the artifact/entity is ordered in its natural
    // order (with respect to other artifacts/entity of same type)
    long getTimestamp();
}
