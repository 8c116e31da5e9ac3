package com.gallevo.sdk.engine;

import java.nio.ByteBuffer;

/**
 * The serializers that the SDK writes with; EMBEDDED writes a map as one document into a buffer
 * (see {@link DataWriters}).
 */
enum SerializerRegistry {
  EMBEDDED(AccessType.DOCUMENT);

  private final AccessType accessType;

  SerializerRegistry(AccessType accessType) {
    this.accessType = accessType;
  }

  Serializer serializer() {
    return new Serializer(accessType.getWriter());
  }

  static final class Serializer {
    private final DataWriter writer;

    private Serializer(DataWriter writer) {
      this.writer = writer;
    }

    void serialize(ByteBuffer buffer, Object value) {
      writer.handleMessage(buffer, value);
    }
  }
}
