/*
 * Declares a one-method contract for objects that hand out a ByteBuffer.
 */
package com.gallevo.sdk.engine;

import java.nio.ByteBuffer;

public interface BufferSource {
    ByteBuffer getBuffer();
}
