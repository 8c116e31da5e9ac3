/*
 * Converts KusSatisfactionAnswer to and from a JSON object with "id" and "answer" keys. Both keys
 * share one String adapter because they have the same type. Reading accepts keys in any order and
 * skips unknown ones. The object is built only after the whole JSON object has been read.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusSatisfactionAnswerJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusSatisfactionAnswer>() {
    /**
     * Option index 0 maps to id and 1 maps to answer in the when block of fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "answer")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("KusSatisfactionAnswer").append(')')
    }

    override fun fromJson(reader: JsonReader): KusSatisfactionAnswer {
        var id: String? = null
        var answer: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for either key throws, and a repeated key keeps the last value.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)

                1 -> answer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("answer",
                    "answer", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys throw here; for example, {"id":"q1"} fails because answer is missing.
        return KusSatisfactionAnswer(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            answer = answer ?: throw Util.missingProperty("answer", "answer", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusSatisfactionAnswer?) {
        // Writing a null value needs a nullSafe() wrapper.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("answer")
        stringAdapter.toJson(writer, value.answer)
        writer.endObject()
    }
}
