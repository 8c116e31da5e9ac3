/*
 * Converts KusMessageTemplateMeta to and from a JSON object with the single key "template". The
 * template value is read and written by whatever adapter the supplied Moshi instance returns for
 * the sealed KusMessageTemplate type, so that adapter decides which subtype results. Other keys
 * are skipped, and a missing or null template throws.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusMessageTemplateMetaJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusMessageTemplateMeta>() {
  private val options: JsonReader.Options = JsonReader.Options.of("template")

  /**
   * Resolved once in the constructor, so the Moshi instance must already be able to supply a
   * KusMessageTemplate adapter when this adapter is created.
   */
  private val kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate> =
      moshi.adapter(KusMessageTemplate::class.java, emptySet(), "template")

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("KusMessageTemplateMeta").append(')') }

  public override fun fromJson(reader: JsonReader): KusMessageTemplateMeta {
    var template: KusMessageTemplate? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null throws here; a missing key is caught after the loop.
          template = kusMessageTemplateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("template",
              "template", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KusMessageTemplateMeta(
        template = template ?: throw Util.missingProperty("template", "template", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusMessageTemplateMeta?): Unit {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("template")
    kusMessageTemplateAdapter.toJson(writer, value.template)
    writer.endObject()
  }
}
