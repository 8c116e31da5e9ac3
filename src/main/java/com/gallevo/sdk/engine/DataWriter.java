/*
 * Callback interface that receives a serialized message buffer together with an optional data type
 * tag.
 */
package com.gallevo.sdk.engine;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

public interface DataWriter {
    void handleMessage(ByteBuffer message, @Nullable Object dataType);
}
