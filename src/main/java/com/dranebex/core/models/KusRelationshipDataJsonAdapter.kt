/*
 * Reads and writes KusRelationshipData as a JSON object with two required string fields, type and
 * id. fromJson stores each field in a local while scanning the object and skips unknown names. It
 * builds the value only after endObject. toJson writes both fields in a fixed order.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class KusRelationshipDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KusRelationshipData>() {
  /**
   * selectName returns 0 for "type" and 1 for "id", and the when branches in fromJson depend on
   * that order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  public override fun toString(): String = "GeneratedJsonAdapter(KusRelationshipData)"

  public override fun fromJson(reader: JsonReader): KusRelationshipData {
    var type: String? = null
    var id: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is rejected at once instead of being treated as absent.
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        }
        1 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // When both fields are present the value is built here. If either is missing, result stays
    // null and the block below throws for type first, then id.
    var result = type?.let {
      id?.let {
        KusRelationshipData(
          type = type,
          id = id
        )
      }
    }

    if (result == null) {
      result = KusRelationshipData(
          type = type ?: throw Util.missingProperty("type", "type", reader),
          id = id ?: throw Util.missingProperty("id", "id", reader)
      )
    }
    return result
  }

  public override fun toJson(writer: JsonWriter, value: KusRelationshipData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.endObject()
  }
}
