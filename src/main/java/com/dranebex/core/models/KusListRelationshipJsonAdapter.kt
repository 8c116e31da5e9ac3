/*
 * Converts KusListRelationship to and from a JSON object with an optional "links" object and a
 * required "data" array. Each field is delegated to a Moshi adapter obtained in the constructor.
 * The list adapter is looked up for the parameterized type List<KusRelationshipData>, so each
 * element is decoded as that class. Reading accepts a missing or null "links" and skips unknown
 * names, but throws if "data" is null or absent.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * ```
 * // GENERATED CODE - DO NOT MODIFY BY HAND
 * ```
 */
internal class KusListRelationshipJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusListRelationship>() {
  private val options: JsonReader.Options = JsonReader.Options.of("links", "data")

  private val nullableKusLinksAdapter: JsonAdapter<KusLinks?> = moshi.adapter(KusLinks::class.java,
      emptySet(), "links")

  /**
   * Building the parameterized type keeps the element type, which a plain List::class.java lookup
   * would lose to erasure.
   */
  private val listOfKusRelationshipDataAdapter: JsonAdapter<List<KusRelationshipData>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, KusRelationshipData::class.java),
      emptySet(), "data")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("KusListRelationship").append(')') }

  override fun fromJson(reader: JsonReader): KusListRelationship {
      var links: KusLinks? = null
      var `data`: List<KusRelationshipData>? = null
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  links = nullableKusLinksAdapter.fromJson(reader)
              }
              1 -> {
                  // An explicit null "data" fails here, but an empty array [] is accepted and
                  // gives an empty list.
                  `data` = listOfKusRelationshipDataAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("data", "data", reader)
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      return KusListRelationship(
          links = links,
          `data` = `data` ?: throw Util.missingProperty("data", "data", reader)
      )
  }

  override fun toJson(writer: JsonWriter, value: KusListRelationship?) {
      if (value == null) {
          throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("links")
      nullableKusLinksAdapter.toJson(writer, value.links)
      writer.name("data")
      listOfKusRelationshipDataAdapter.toJson(writer, value.`data`)
      writer.endObject()
  }
}
