/*
 * Reads and writes KusConversationMerge as a JSON object whose data key is required, handing the
 * nested object to Moshi's adapter for KusConversationMergeData. Unknown keys are skipped, while a
 * missing or null data key raises an error.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusConversationMergeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusConversationMerge>() {

  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val kusConversationMergeDataAdapter: JsonAdapter<KusConversationMergeData> =
      moshi.adapter(KusConversationMergeData::class.java, emptySet(), "data")

  /**
   * Capacity 42 is the exact result length: 21 prefix characters, 20 of the class name and 1
   * parenthesis.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("KusConversationMerge").append(')')
  }

  override fun fromJson(reader: JsonReader): KusConversationMerge {
    var data: KusConversationMergeData? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for data fails at once, while an absent key is detected only after the
        // object ends, by missingProperty during construction.
        0 -> data = kusConversationMergeDataAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("data", "data", reader)
      }
    }
    reader.endObject()
    return KusConversationMerge(
        data = data ?: throw Util.missingProperty("data", "data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: KusConversationMerge?) {
    // Throws on a null value, which callers avoid by wrapping with nullSafe.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    kusConversationMergeDataAdapter.toJson(writer, value.data)
    writer.endObject()
  }
}
