/*
 * Reads and writes KusConversationMergeData as a JSON object with a single optional relationships
 * key, and hands the value to the KusRelationships adapter obtained from Moshi. An absent key and
 * a JSON null both give a null property, and any other keys are skipped.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.models.KusRelationships
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class KusConversationMergeDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusConversationMergeData>() {

  private val options: JsonReader.Options = JsonReader.Options.of("relationships")

  private val nullableKusRelationshipsAdapter: JsonAdapter<KusRelationships?> =
      moshi.adapter(KusRelationships::class.java, emptySet(), "relationships")

  /**
   * Capacity 46 is the exact result length: 21 prefix characters, 24 of the class name and 1
   * parenthesis.
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("KusConversationMergeData").append(')')
  }

  override fun fromJson(reader: JsonReader): KusConversationMergeData {
    var relationships: KusRelationships? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // The name and value are both skipped so the next iteration starts on a key.
          reader.skipName()
          reader.skipValue()
        }
        0 -> relationships = nullableKusRelationshipsAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return KusConversationMergeData(
        relationships = relationships)
  }

  /**
   * Throws on a null value, which callers avoid by wrapping with nullSafe; the relationships key
   * is always written, and a null is passed on to the nullable adapter.
   */
  override fun toJson(writer: JsonWriter, value: KusConversationMergeData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("relationships")
    nullableKusRelationshipsAdapter.toJson(writer, value.relationships)
    writer.endObject()
  }
}
