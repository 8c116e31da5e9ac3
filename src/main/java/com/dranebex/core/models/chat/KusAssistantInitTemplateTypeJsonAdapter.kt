/*
 * Converts KusAssistantInitTemplateType to and from JSON objects with Moshi. Reading walks the
 * object's names once, matches each against options and hands the value to a string or untyped
 * delegate adapter. Writing emits the four names in a fixed order. Both delegates are resolved
 * from the Moshi instance at construction, so one adapter can be reused across reads and writes.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class KusAssistantInitTemplateTypeJsonAdapter(moshi: Moshi) : JsonAdapter<KusAssistantInitTemplateType>() {
  /**
   * Order here defines the indexes selectName returns, so it must match the when branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "templateType",
      "body",
      "actions"
  )

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  /**
   * Any::class yields Moshi's untyped adapter, so actions becomes maps, lists, strings, numbers,
   * booleans or null.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "actions")

  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("KusAssistantInitTemplateType").append(')')
  }

  override fun fromJson(reader: JsonReader): KusAssistantInitTemplateType {
    var id: String? = null
    var templateType: String? = null
    var body: String? = null
    var actions: Any? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated name overwrites the earlier value, and a missing name leaves the field null.
      when (reader.selectName(this.options)) {
        0 -> id = this.nullableStringAdapter.fromJson(reader)
        1 -> templateType = this.nullableStringAdapter.fromJson(reader)
        2 -> body = this.nullableStringAdapter.fromJson(reader)
        3 -> actions = this.nullableAnyAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KusAssistantInitTemplateType(
        id = id,
        templateType = templateType,
        body = body,
        actions = actions
    )
  }

  override fun toJson(writer: JsonWriter, value: KusAssistantInitTemplateType?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    this.nullableStringAdapter.toJson(writer, value.id)
    writer.name("templateType")
    this.nullableStringAdapter.toJson(writer, value.templateType)
    writer.name("body")
    this.nullableStringAdapter.toJson(writer, value.body)
    writer.name("actions")
    this.nullableAnyAdapter.toJson(writer, value.actions)
    writer.endObject()
  }
}
