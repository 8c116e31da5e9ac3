/*
 * Turns a KusSatisfactionScale into a JSON object and back, with all four keys required. Each
 * value goes through its delegate adapter. A JSON null fails at once through unexpectedNull, while
 * a key that never appears fails after the object closes through missingProperty. Keys not in
 * options are skipped, and a repeated key keeps its last value. Writing emits all four keys in a
 * fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusSatisfactionScaleJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSatisfactionScale>() {
  /**
   * The position of each name here is the branch number that selectName yields in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("labelHigh", "labelLow", "type",
      "options")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "labelHigh")

  private val kusSatisfactionScaleTypeAdapter: JsonAdapter<KusSatisfactionScaleType> =
      moshi.adapter(KusSatisfactionScaleType::class.java, emptySet(), "type")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "options")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("KusSatisfactionScale").append(')') }

  override fun fromJson(reader: JsonReader): KusSatisfactionScale {
    var labelHigh: String? = null
    var labelLow: String? = null
    var type: KusSatisfactionScaleType? = null
    // The trailing underscore keeps this local apart from the options field, which is why the loop
    // names this.options.
    var options_: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          labelHigh = stringAdapter.fromJson(reader)
          if (labelHigh == null) {
            throw Util.unexpectedNull("labelHigh", "labelHigh", reader)
          }
        }
        1 -> {
          labelLow = stringAdapter.fromJson(reader)
          if (labelLow == null) {
            throw Util.unexpectedNull("labelLow", "labelLow", reader)
          }
        }
        2 -> {
          type = kusSatisfactionScaleTypeAdapter.fromJson(reader)
          if (type == null) {
            throw Util.unexpectedNull("type", "type", reader)
          }
        }
        3 -> {
          options_ = intAdapter.fromJson(reader)
          if (options_ == null) {
            // The first argument is the Kotlin name and the second is the JSON key, so the error
            // shows both.
            throw Util.unexpectedNull("options_", "options", reader)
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
    // These checks run only after endObject, so a missing key is reported once the whole object
    // has been consumed.
    if (labelHigh == null) {
      throw Util.missingProperty("labelHigh", "labelHigh", reader)
    }
    if (labelLow == null) {
      throw Util.missingProperty("labelLow", "labelLow", reader)
    }
    if (type == null) {
      throw Util.missingProperty("type", "type", reader)
    }
    if (options_ == null) {
      throw Util.missingProperty("options_", "options", reader)
    }
    // By here every local is smart-cast to non-null, so the constructor is called with all four
    // values and no defaults.
    return KusSatisfactionScale(
        labelHigh = labelHigh,
        labelLow = labelLow,
        type = type,
        options = options_
    )
  }

  override fun toJson(writer: JsonWriter, value: KusSatisfactionScale?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("labelHigh")
    stringAdapter.toJson(writer, value.labelHigh)
    writer.name("labelLow")
    stringAdapter.toJson(writer, value.labelLow)
    writer.name("type")
    kusSatisfactionScaleTypeAdapter.toJson(writer, value.type)
    writer.name("options")
    intAdapter.toJson(writer, value.options)
    writer.endObject()
  }
}
