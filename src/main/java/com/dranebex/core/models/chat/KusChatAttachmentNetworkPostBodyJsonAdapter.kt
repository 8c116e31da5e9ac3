/*
 * Maps KusChatAttachmentNetworkPostBody to and from a flat JSON object with the keys "name",
 * "contentLength" and "contentType". One String adapter serves both text keys, and Moshi's
 * primitive int adapter handles the length. Each value is gathered into a nullable local while the
 * object is read. The constructor runs only after the closing brace, once all three values are
 * present.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusChatAttachmentNetworkPostBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChatAttachmentNetworkPostBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "contentLength",
            "contentType")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    /**
     * Int::class.javaPrimitiveType asks Moshi for its int adapter, which reads with nextInt and so
     * fails on a fractional number such as 12.5 or on a value outside the Int range.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "contentLength")

    override fun toString(): String = "GeneratedJsonAdapter(KusChatAttachmentNetworkPostBody)"

    override fun fromJson(reader: JsonReader): KusChatAttachmentNetworkPostBody {
        var name: String? = null
        // Nullable locals let the code tell an absent key apart from a supplied value, including a
        // legitimate contentLength of 0.
        var contentLength: Int? = null
        var contentType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> contentLength = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("contentLength", "contentLength", reader)
                2 -> contentType = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("contentType", "contentType", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KusChatAttachmentNetworkPostBody(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                contentLength = contentLength ?: throw Util.missingProperty("contentLength",
                    "contentLength", reader),
                contentType = contentType ?: throw Util.missingProperty("contentType",
                "contentType", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusChatAttachmentNetworkPostBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("contentLength")
        // The int is written as a JSON number such as 2048, not as a quoted string.
        intAdapter.toJson(writer, value.contentLength)
        writer.name("contentType")
        stringAdapter.toJson(writer, value.contentType)
        writer.endObject()
    }
}
