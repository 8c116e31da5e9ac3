/*
 * Reads and writes KusAssistantInitTemplate as a JSON object holding a single nested template
 * object. The nested object is handed to the adapter that Moshi supplies for
 * KusAssistantInitTemplateType. Unknown keys are skipped together with their values, so extra
 * fields do not break parsing. template is required: an explicit null fails at once, while an
 * absent key fails only when the result is built after endObject.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusAssistantInitTemplateJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusAssistantInitTemplate>() {

    private val options: JsonReader.Options = JsonReader.Options.of("template")

    /**
     * Looked up from the Moshi instance once, at construction, and used for both reading and
     * writing the nested object.
     */
    private val kusAssistantInitTemplateTypeAdapter: JsonAdapter<KusAssistantInitTemplateType> =
        moshi.adapter(KusAssistantInitTemplateType::class.java, emptySet(), "template")

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("KusAssistantInitTemplate").append(')')
    }

    override fun fromJson(reader: JsonReader): KusAssistantInitTemplate {
        var templateValue: KusAssistantInitTemplateType? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // If the key repeats, the later nested object replaces the earlier one.
                    templateValue = kusAssistantInitTemplateTypeAdapter.fromJson(reader)
                    if (templateValue == null) {
                        throw Util.unexpectedNull("template", "template", reader)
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
        return KusAssistantInitTemplate(
            template = templateValue ?: throw Util.missingProperty("template", "template", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusAssistantInitTemplate?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("template")
        // The whole nested object is written through the same delegate; a null outer value has
        // already been rejected above rather than written.
        kusAssistantInitTemplateTypeAdapter.toJson(writer, value.template)
        writer.endObject()
    }
}
