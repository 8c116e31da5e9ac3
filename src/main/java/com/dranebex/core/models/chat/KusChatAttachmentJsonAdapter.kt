/*
 * Reads and writes KusChatAttachment as JSON with Moshi. fromJson walks the object once and
 * converts each value with a per-type delegate adapter. It records in a bit mask which defaultable
 * keys appeared, then builds the object through the class's synthetic default-argument
 * constructor, which is cached after the first lookup. toJson writes the seven stored fields in a
 * fixed order and leaves link out.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusChatAttachmentJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusChatAttachment>() {
  /**
   * selectName returns a key's index in this list, or -1 for any other key, so the when branches
   * below depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "name",
      "createdAt", "updatedAt", "contentType", "contentLength")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "rawJson")

  /**
   * The qualifier is read back from this field's own annotation, so createdAt and updatedAt go
   * through whichever adapter is registered for KusDate rather than plain Long.
   */
  @KusDate
  private val longAtKusDateAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "longAtKusDateAdapter"), "createdAt")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
      emptySet(), "contentLength")

  @Volatile
  private var constructorRef: Constructor<KusChatAttachment>? = null

  /**
   * Capacity 39 is the exact output length: 21 characters for the prefix, 17 for the class name
   * and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("KusChatAttachment").append(')')
    }

  override fun fromJson(reader: JsonReader): KusChatAttachment {
    var id: String? = null
    var rawJson: String? = null
    var name: String? = null
    var createdAt: Long? = null
    var updatedAt: Long? = null
    var contentType: String? = null
    var contentLength: Long? = null
    // All bits set means every parameter takes its default. Bit 0 stands for id and bit 1 for
    // rawJson, and each is cleared when its key is read. With only the required keys present the
    // mask stays -1, so id becomes the empty string and rawJson null.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
           // An explicit null is rejected even though id has a default; only an absent key yields
           // the default.
           id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
           rawJson = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
           name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        3 -> {
           createdAt = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
              "createdAt", reader)
        }
        4 -> {
           updatedAt = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt",
              "updatedAt", reader)
        }
        5 -> {
           contentType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentType",
              "contentType", reader)
        }
        6 -> {
           contentLength = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentLength",
              "contentLength", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST") // Efficient usage of reflection
    val localConstructor: Constructor<KusChatAttachment> = this.constructorRef ?:
        KusChatAttachment::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, String::class.java, Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The null passed for link is ignored because its mask bit, bit 7, is never cleared, so link
    // gets its default empty string. The last null fills the marker parameter. Missing required
    // keys throw here, only after the whole object has been read.
    return localConstructor.newInstance(id, rawJson, name ?: throw Util.missingProperty("name",
        "name", reader), createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader),
        updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader),
        contentType ?: throw Util.missingProperty("contentType", "contentType", reader),
        contentLength ?: throw Util.missingProperty("contentLength", "contentLength", reader), null,
        mask, null)
  }

  override fun toJson(writer: JsonWriter, value: KusChatAttachment?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("rawJson")
    nullableStringAdapter.toJson(writer, value.rawJson)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("createdAt")
    longAtKusDateAdapter.toJson(writer, value.createdAt)
    writer.name("updatedAt")
    longAtKusDateAdapter.toJson(writer, value.updatedAt)
    writer.name("contentType")
    stringAdapter.toJson(writer, value.contentType)
    writer.name("contentLength")
    longAdapter.toJson(writer, value.contentLength)
    writer.endObject()
  }
}
