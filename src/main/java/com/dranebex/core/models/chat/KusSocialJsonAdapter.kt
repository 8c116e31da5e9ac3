/*
 * Turns a KusSocial into a JSON object and back, with both keys required. Reading fails at once on
 * a JSON null, and fails after the object closes if a key is missing. Unknown keys are skipped,
 * and a repeated key keeps its last value. Writing always emits username, then type.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusSocialJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSocial>() {
  /**
   * Positions here are the branch numbers 0 and 1 that selectName gives in fromJson; -1 means a
   * name that is not listed.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("username", "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "username")

  private val kusSocialTypeAdapter: JsonAdapter<KusSocialType> =
      moshi.adapter(KusSocialType::class.java, emptySet(), "type")

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("KusSocial").append(')') }

  override fun fromJson(reader: JsonReader): KusSocial {
    var username: String? = null
    var type: KusSocialType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          username = stringAdapter.fromJson(reader)
          if (username == null) {
            throw Util.unexpectedNull("username", "username", reader)
          }
        }
        1 -> {
          type = kusSocialTypeAdapter.fromJson(reader)
          if (type == null) {
            throw Util.unexpectedNull("type", "type", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This is reached only after endObject, so for input holding only "type" the whole object is
    // read before username is reported missing.
    if (username == null) {
      throw Util.missingProperty("username", "username", reader)
    }
    if (type == null) {
      throw Util.missingProperty("type", "type", reader)
    }
    return KusSocial(
        username = username,
        type = type
    )
  }

  /**
   * Throws on a null value instead of writing JSON null; wrapping the adapter with nullSafe()
   * handles that case first.
   */
  override fun toJson(writer: JsonWriter, value: KusSocial?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("username")
    stringAdapter.toJson(writer, value.username)
    writer.name("type")
    kusSocialTypeAdapter.toJson(writer, value.type)
    writer.endObject()
  }
}
