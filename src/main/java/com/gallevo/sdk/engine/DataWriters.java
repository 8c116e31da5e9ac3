/*
 * Serializes maps into BSON by recursion. DOCUMENT writes a length placeholder, each entry through
 * FIELD and a closing 0, then patches in the length. FIELD hands the key and value to writeField,
 * which picks the type code from the value's Java type and calls back into DOCUMENT for maps and
 * lists. Multi-byte values use the buffer's own byte order, so the caller must set the buffer to
 * little-endian, and the buffer must have room, as ByteBuffer throws on overflow.
 */
package com.gallevo.sdk.engine;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The writers of the embedded serializer, in the BSON layout (little-endian): a document is its
 * length, its fields and a 0 byte; a field is the type code, the key and the value; a key is a
 * 0-terminated string. Strings, numbers, booleans, nulls, lists and nested maps are written.
 */
final class DataWriters {
  /** Writes a Map as a document. */
  static final DataWriter DOCUMENT = new DataWriter() {
    @Override
    public void handleMessage(ByteBuffer buffer, @Nullable Object document) {
      int start = buffer.position();
      // Placeholder, because the length is known only after the fields are written.
      buffer.putInt(0);
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) document).entrySet()) {
        FIELD.handleMessage(buffer, entry);
      }
      buffer.put((byte) 0);
      // The absolute put leaves the position at the end of the document. Example: {"a": 1} takes 4
      // length bytes, 1 type byte, "a" plus its 0 (2), a 4-byte int and the closing 0, so 12 is
      // written at start.
      buffer.putInt(start, buffer.position() - start);
    }
  };

  /** Writes a Map.Entry as a field of a document. */
  static final DataWriter FIELD = new DataWriter() {
    @Override
    public void handleMessage(ByteBuffer buffer, @Nullable Object field) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) field;
      // Keys of any type become text through String.valueOf, so a null key is written as "null".
      writeField(buffer, String.valueOf(entry.getKey()), entry.getValue());
    }
  };

  /** Writes a key as a 0-terminated UTF-8 string. */
  static final DataWriter KEY = new DataWriter() {
    @Override
    public void handleMessage(ByteBuffer buffer, @Nullable Object key) {
      buffer.put(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
      buffer.put((byte) 0);
    }
  };

  private DataWriters() {}

  /** The type code and the key of a field. */
  private static void writeHeader(ByteBuffer buffer, byte type, String key) {
    buffer.put(type);
    KEY.handleMessage(buffer, key);
  }

  private static void writeField(ByteBuffer buffer, String key, @Nullable Object value) {
    // A null value has a type code and a key but no value bytes.
    if (value == null) {
      writeHeader(buffer, (byte) 0x0A, key);
    } else if (value instanceof Double || value instanceof Float) {
      writeHeader(buffer, (byte) 0x01, key);
      buffer.putDouble(((Number) value).doubleValue());
    } else if (value instanceof Long) {
      writeHeader(buffer, (byte) 0x12, key);
      buffer.putLong((Long) value);
    } else if (value instanceof Number) {
      writeHeader(buffer, (byte) 0x10, key);
      buffer.putInt(((Number) value).intValue());
    } else if (value instanceof Boolean) {
      writeHeader(buffer, (byte) 0x08, key);
      // A boolean is one byte, 1 or 0.
      buffer.put((byte) ((Boolean) value ? 1 : 0));
    } else if (value instanceof Map) {
      writeHeader(buffer, (byte) 0x03, key);
      DOCUMENT.handleMessage(buffer, value);
    } else if (value instanceof List) {
      // An array is a document whose keys are the indexes "0", "1", ...
      writeHeader(buffer, (byte) 0x04, key);
      List<?> items = (List<?>) value;
      Map<String, Object> indexed = new LinkedHashMap<>();
      for (int i = 0; i < items.size(); i++) {
        indexed.put(Integer.toString(i), items.get(i));
      }
      DOCUMENT.handleMessage(buffer, indexed);
    } else {
      // Anything else, String included, is written as its String.valueOf text: an int32 length
      // counting the UTF-8 bytes plus the 0 terminator, then the bytes and the 0. Example: "hé" is
      // 3 UTF-8 bytes, so its length is 4.
      byte[] bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
      writeHeader(buffer, (byte) 0x02, key);
      buffer.putInt(bytes.length + 1);
      buffer.put(bytes);
      buffer.put((byte) 0);
    }
  }
}
