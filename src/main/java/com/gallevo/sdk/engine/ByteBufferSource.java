/*
 * Declares a single method through which an implementer exposes its contents as a ByteBuffer.
 */
package com.gallevo.sdk.engine;

import java.nio.ByteBuffer;

public interface ByteBufferSource {
    public ByteBuffer toByteBuffer();
}
