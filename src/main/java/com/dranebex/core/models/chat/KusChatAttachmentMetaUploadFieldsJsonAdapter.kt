/*
 * Parses and writes KusChatAttachmentMetaUploadFields from a JSON object with the required keys
 * "url" and "fields". Moshi supplies the map adapter for the parameterized type Map<String,
 * String>, so every value inside "fields" must itself be a JSON string. Unknown top-level keys are
 * skipped, and a null or missing url or fields throws.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class KusChatAttachmentMetaUploadFieldsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChatAttachmentMetaUploadFields>() {
    private val options: JsonReader.Options = JsonReader.Options.of("url", "fields")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "url")

    /**
     * newParameterizedType builds the full Map<String, String> type, so Moshi returns an adapter
     * for string keys and values rather than for a raw Map.
     */
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "fields")

    override fun toString(): String = "GeneratedJsonAdapter(KusChatAttachmentMetaUploadFields)"

    override fun fromJson(reader: JsonReader): KusChatAttachmentMetaUploadFields {
        var url: String? = null
        var fields: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> url = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("url", "url", reader)
                // An empty JSON object {} is accepted here and yields an empty map; only null is
                // rejected.
                1 -> fields = mapOfStringStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("fields", "fields", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"url":"u"} with no "fields" gets through the loop but throws
        // missingProperty for "fields" at this point.
        return KusChatAttachmentMetaUploadFields(
                url = url ?: throw Util.missingProperty("url", "url", reader),
                fields = fields ?: throw Util.missingProperty("fields", "fields", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusChatAttachmentMetaUploadFields?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.name("fields")
        mapOfStringStringAdapter.toJson(writer, value.fields)
        writer.endObject()
    }
}
