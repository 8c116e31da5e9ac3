/*
 * Converts KusSatisfactionQuestion to and from a JSON object whose id, type and prompt are all
 * required strings, and uses one String adapter for all three. Unknown keys are skipped. An
 * explicit null fails at once, and a key that never appears fails after the object ends.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusSatisfactionQuestionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSatisfactionQuestion>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "prompt")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("KusSatisfactionQuestion").append(')') }

  override fun fromJson(reader: JsonReader): KusSatisfactionQuestion {
    var id: String? = null
    var type: String? = null
    var prompt: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key repeats, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
        }
        2 -> {
          prompt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("prompt", "prompt",
              reader)
        }
      }
    }
    reader.endObject()
    // For example, {"id":"a","type":"b"} reaches here with prompt still null and throws
    // missingProperty for prompt.
    return KusSatisfactionQuestion(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        prompt = prompt ?: throw Util.missingProperty("prompt", "prompt", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: KusSatisfactionQuestion?) {
    // Unlike reading, writing rejects a null value instead of writing it as JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("prompt")
    stringAdapter.toJson(writer, value.prompt)
    writer.endObject()
  }
}
