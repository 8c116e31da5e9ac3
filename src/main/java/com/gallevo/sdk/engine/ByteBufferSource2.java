/*
 * Supplies a ByteBuffer on demand to any code holding an implementation.
 */
package com.gallevo.sdk.engine;

import java.nio.ByteBuffer;

public interface ByteBufferSource2 {

  public ByteBuffer getBuffer();
}
