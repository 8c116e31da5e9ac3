package com.gallevo.sdk.utilities;

import java.io.IOException;
import java.io.Writer;

/**
 * Implementers serialize themselves as text to the given writer.
 */
public interface StreamWritable {
  /**
   * Writes current object to a given stream
   * @param w writer to output onto
   */
  void writeTo(Writer w) throws IOException;
}
