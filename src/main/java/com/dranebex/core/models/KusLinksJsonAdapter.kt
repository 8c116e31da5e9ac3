/*
 * Maps KusLinks to a JSON object with "self" and "related", both nullable strings handled by one
 * shared Moshi String adapter. fromJson starts both at null, fills whichever names appear and
 * skips unknown ones, so a missing or null field never causes an error. toJson always writes both
 * names and passes null fields straight to the string adapter.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * ```
 * // GENERATED CODE - DO NOT MODIFY BY HAND
 * ```
 */
internal class KusLinksJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusLinks>() {
  private val options: JsonReader.Options = JsonReader.Options.of("self", "related")

  /**
   * One adapter serves both fields, and "self" only labels it for error messages.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "self")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("KusLinks").append(')') }

  override fun fromJson(reader: JsonReader): KusLinks {
      var self: String? = null
      var related: String? = null
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  // If a name repeats in the input, its later value overwrites the earlier one.
                  self = nullableStringAdapter.fromJson(reader)
              }
              1 -> {
                  related = nullableStringAdapter.fromJson(reader)
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      return KusLinks(
          self = self,
          related = related
      )
  }

  override fun toJson(writer: JsonWriter, value: KusLinks?) {
      if (value == null) {
          throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("self")
      nullableStringAdapter.toJson(writer, value.self)
      writer.name("related")
      nullableStringAdapter.toJson(writer, value.related)
      writer.endObject()
  }
}
