/*
 * Converts KusIdentityPostBody to and from a JSON object with one required string field,
 * "externalToken". Reading matches names against a prebuilt options table, hands the value to a
 * Moshi String adapter and skips any other name. The body is built only after the object closes.
 * Writing emits that single field, and a null body is refused.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * // GENERATED CODE - DO NOT MODIFY BY HAND
 * ```
 */
internal class KusIdentityPostBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusIdentityPostBody>() {
  /**
   * selectName returns 0 for "externalToken" and -1 for any name not in this table.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("externalToken")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "externalToken")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("KusIdentityPostBody").append(')') }

  override fun fromJson(reader: JsonReader): KusIdentityPostBody {
      var externalToken: String? = null
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  // An explicit JSON null fails here at once, while a missing field is only
                  // detected after the loop.
                  externalToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("externalToken", "externalToken", reader)
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      return KusIdentityPostBody(
          externalToken = externalToken ?: throw Util.missingProperty("externalToken",
              "externalToken", reader)
      )
  }

  override fun toJson(writer: JsonWriter, value: KusIdentityPostBody?) {
      if (value == null) {
          throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("externalToken")
      stringAdapter.toJson(writer, value.externalToken)
      writer.endObject()
  }
}
