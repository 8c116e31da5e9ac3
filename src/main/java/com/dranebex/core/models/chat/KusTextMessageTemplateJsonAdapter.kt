/*
 * Moshi JSON adapter for KusTextMessageTemplate. fromJson reads a single "body" string from an
 * object and skips every other key. toJson writes the value back as an object with only "body".
 * Both directions share one String adapter.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("RedundantVisibilityModifier")
public class KusTextMessageTemplateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusTextMessageTemplate>() {
    private val options: JsonReader.Options = JsonReader.Options.of("body")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "body")

    @Suppress("MagicNumber")
    public override fun toString(): String {
        return StringBuilder(44).append("GeneratedJsonAdapter(").append("KusTextMessageTemplate")
            .append(')').toString()
    }

    public override fun fromJson(reader: JsonReader): KusTextMessageTemplate {
        var tmpBody: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for body throws instead of building a template, and a repeated body
                // key keeps the last value read.
                0 -> tmpBody = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("body", "body", reader)

                -1 -> {
                    // selectName returns -1 for any name not in options, so that name and its
                    // whole value are skipped and extra payload fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object with no body key reaches this point with tmpBody null and throws
        // missingProperty.
        return KusTextMessageTemplate(
            body = tmpBody ?: throw Util.missingProperty("body", "body", reader))
    }

    /**
     * A null value throws, so a nullable template must be written through nullSafe().
     */
    public override fun toJson(writer: JsonWriter, value: KusTextMessageTemplate?): Unit {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("body")
        stringAdapter.toJson(writer, value.body)
        writer.endObject()
    }
}
