/*
 * Converts KusConversationCreateNetworkPostBody to and from a JSON object with keys title,
 * assistant and brand. fromJson reads the keys in any order into locals, skips unknown keys, and
 * builds the object only after the closing brace. toJson always writes all three keys; for null
 * values, the writer's null setting decides whether they appear in the output.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusConversationCreateNetworkPostBodyJsonAdapter(moshi: Moshi) : JsonAdapter<KusConversationCreateNetworkPostBody>() {
    /**
     * Key order here fixes the indices selectName returns: 0 title, 1 assistant, 2 brand, and -1
     * for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("title", "assistant", "brand")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "title")
    private val nullableStringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "assistant")

    override fun toString(): String = "GeneratedJsonAdapter(KusConversationCreateNetworkPostBody)"

    override fun fromJson(reader: JsonReader): KusConversationCreateNetworkPostBody {
        var title: String? = null
        var assistant: String? = null
        var brand: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for title is rejected at once, while a missing title is caught only
                // after the loop.
                0 -> title = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("title", "title", reader)
                // assistant and brand accept JSON null and stay null when absent; a repeated key
                // keeps the last value read.
                1 -> assistant = nullableStringAdapter.fromJson(reader)
                2 -> brand = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Both name and value of an unknown key are consumed so the loop can go on,
                    // e.g. {"title":"a","x":1} yields title "a" with null assistant and brand.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // title is still null here only when its key never appeared, which raises a
        // missing-property error.
        return KusConversationCreateNetworkPostBody(
                title = title ?: throw Util.missingProperty("title", "title", reader),
                assistant = assistant,
                brand = brand)
    }

    override fun toJson(writer: JsonWriter,
            value: KusConversationCreateNetworkPostBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("assistant")
        // Null assistant and brand are still passed to the writer, which then decides from its
        // null setting whether the key is emitted.
        nullableStringAdapter.toJson(writer, value.assistant)
        writer.name("brand")
        nullableStringAdapter.toJson(writer, value.brand)
        writer.endObject()
    }
}
