/*
 * Converts KusConversationDescribeNetworkPostBody to and from a JSON object with one key, custom,
 * whose object value is handled by the adapter Moshi supplies for Map<String, Any>. fromJson skips
 * other keys and fails if custom is null or absent; toJson writes only custom.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusConversationDescribeNetworkPostBodyJsonAdapter(moshi: Moshi) : JsonAdapter<KusConversationDescribeNetworkPostBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("custom")
    /**
     * The parameterized type keeps the key and value types, so the lookup is for Map<String, Any>
     * rather than a raw Map.
     */
    private val mapOfStringAnyAdapter =
            moshi.adapter<Map<String, Any>>(Types.newParameterizedType(
                    Map::class.java, String::class.java, Any::class.java), emptySet(), "custom")

    override fun toString(): String = "GeneratedJsonAdapter(KusConversationDescribeNetworkPostBody)"

    override fun fromJson(reader: JsonReader): KusConversationDescribeNetworkPostBody {
        var custom: Map<String, Any>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null is rejected here; a repeated custom key keeps the last map read.
                0 -> custom = mapOfStringAnyAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("custom", "custom", reader)
                -1 -> {
                    // Other keys are skipped, so {"custom":{},"extra":1} yields an empty map.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Absence of custom is reported only after the whole object has been read.
        return KusConversationDescribeNetworkPostBody(
            custom = custom ?: throw Util.missingProperty("custom", "custom", reader))
    }

    override fun toJson(writer: JsonWriter,
            value: KusConversationDescribeNetworkPostBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("custom")
        mapOfStringAnyAdapter.toJson(writer, value.custom)
        writer.endObject()
    }
}
