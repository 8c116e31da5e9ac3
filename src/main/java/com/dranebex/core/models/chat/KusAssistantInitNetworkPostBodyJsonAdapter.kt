/*
 * Converts KusAssistantInitNetworkPostBody to and from a JSON object whose only known key is
 * assistant. fromJson scans the names, reads assistant through a non-null string adapter and skips
 * everything else. It builds the body only after endObject, once every key has been seen. An
 * explicit JSON null for assistant and a missing key fail with two different errors at two
 * different points.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusAssistantInitNetworkPostBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusAssistantInitNetworkPostBody>() {

    /**
     * selectName returns 0 for assistant and -1 for any other name, which the when branches below
     * rely on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("assistant")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "assistant")

    override fun toString(): String = buildString(53) {
        append("GeneratedJsonAdapter(").append("KusAssistantInitNetworkPostBody").append(')')
    }

    override fun fromJson(reader: JsonReader): KusAssistantInitNetworkPostBody {
        var assistantValue: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    assistantValue = stringAdapter.fromJson(reader)
                    if (assistantValue == null) {
                        // Fails as soon as the value is a JSON null, before any later keys are
                        // read.
                        throw Util.unexpectedNull("assistant", "assistant", reader)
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
        return KusAssistantInitNetworkPostBody(
            assistant = assistantValue ?: throw Util.missingProperty("assistant", "assistant", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusAssistantInitNetworkPostBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("assistant")
        stringAdapter.toJson(writer, value.assistant)
        writer.endObject()
    }
}
