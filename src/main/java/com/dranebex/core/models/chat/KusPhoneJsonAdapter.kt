/*
 * Reads and writes KusPhone as a JSON object with the single string key "phone". fromJson scans
 * every name, keeps the last "phone" value seen, and skips any other key together with its value;
 * toJson writes the same key back.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusPhoneJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusPhone>() {
  private val options: JsonReader.Options = JsonReader.Options.of("phone")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "phone")

  public override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("KusPhone").append(')') }

  public override fun fromJson(reader: JsonReader): KusPhone {
    var phone: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for phone throws at once, while a missing key is caught after
          // the loop.
          phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone", "phone",
              reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KusPhone(
        phone = phone ?: throw Util.missingProperty("phone", "phone", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusPhone?): Unit {
    // toJson rejects a null value; wrapping the adapter with nullSafe() writes JSON null instead.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("phone")
    stringAdapter.toJson(writer, value.phone)
    writer.endObject()
  }
}
