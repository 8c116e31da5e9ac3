/*
 * Reads and writes KusAssistantInitialMessage as a JSON object using Moshi. fromJson collects each
 * known field into a nullable local and skips unknown names. Only after the object closes does it
 * build the message, enforcing that meta and direction exist. The string fields share one
 * delegate, while importedAt uses a Long adapter chosen by the KusOptionalDate qualifier. toJson
 * writes the six names in a fixed order.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusAssistantInitialMessageJsonAdapter(moshi: Moshi) : JsonAdapter<KusAssistantInitialMessage>() {
  /**
   * Indexes 0 to 5 returned by selectName follow this order and must match the branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "meta",
      "direction",
      "directionType",
      "importedAt",
      "lang",
      "trackingId"
  )

  private val kusAssistantInitTemplateAdapter: JsonAdapter<KusAssistantInitTemplate> =
      moshi.adapter(KusAssistantInitTemplate::class.java, emptySet(), "meta")

  private val kusChatMessageDirectionAdapter: JsonAdapter<KusChatMessageDirection> =
      moshi.adapter(KusChatMessageDirection::class.java, emptySet(), "direction")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "directionType")

  /**
   * The qualifier lookup reads annotations from the field named in the string below, so renaming
   * this field or dropping the annotation changes which adapter is found.
   */
  @KusOptionalDate
  private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "nullableLongAtKusOptionalDateAdapter"), "importedAt")

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("KusAssistantInitialMessage").append(')')
  }

  override fun fromJson(reader: JsonReader): KusAssistantInitialMessage {
    var meta: KusAssistantInitTemplate? = null
    var direction: KusChatMessageDirection? = null
    var directionType: String? = null
    var importedAt: Long? = null
    var lang: String? = null
    var trackingId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        // An explicit null for a required field fails here, at the value, while an absent key
        // fails later when the message is built.
        0 -> meta = this.kusAssistantInitTemplateAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("meta", "meta", reader)

        1 -> direction = this.kusChatMessageDirectionAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("direction", "direction", reader)

        2 -> directionType = this.nullableStringAdapter.fromJson(reader)
        // A null result is kept, so importedAt stays optional.
        3 -> importedAt = this.nullableLongAtKusOptionalDateAdapter.fromJson(reader)
        4 -> lang = this.nullableStringAdapter.fromJson(reader)
        5 -> trackingId = this.nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // These checks run after endObject, so a missing meta or direction is reported only once the
    // whole object is read.
    return KusAssistantInitialMessage(
        meta = meta ?: throw Util.missingProperty("meta", "meta", reader),
        direction = direction ?: throw Util.missingProperty("direction", "direction", reader),
        directionType = directionType,
        importedAt = importedAt,
        lang = lang,
        trackingId = trackingId
    )
  }

  override fun toJson(writer: JsonWriter, value: KusAssistantInitialMessage?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Nullable fields are still named each time; whether a null then appears depends on the
    // writer's serializeNulls setting.
    writer.beginObject()
    writer.name("meta")
    this.kusAssistantInitTemplateAdapter.toJson(writer, value.meta)
    writer.name("direction")
    this.kusChatMessageDirectionAdapter.toJson(writer, value.direction)
    writer.name("directionType")
    this.nullableStringAdapter.toJson(writer, value.directionType)
    writer.name("importedAt")
    this.nullableLongAtKusOptionalDateAdapter.toJson(writer, value.importedAt)
    writer.name("lang")
    this.nullableStringAdapter.toJson(writer, value.lang)
    writer.name("trackingId")
    this.nullableStringAdapter.toJson(writer, value.trackingId)
    writer.endObject()
  }
}
