/*
 * Converts between KusChatAttachmentMetaFields and a JSON object with the keys "provider" and
 * "upload". Moshi's String adapter handles the string, and the KusChatAttachmentMetaUploadFields
 * adapter from the same Moshi instance handles the nested object. Reading collects each value into
 * a local and builds the result only after the closing brace, so both keys are required and
 * neither may be null.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusChatAttachmentMetaFieldsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChatAttachmentMetaFields>() {
    /**
     * The key order here fixes the indices selectName returns: 0 for "provider", 1 for "upload"
     * and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("provider", "upload")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "provider")

    private val kusChatAttachmentMetaUploadFieldsAdapter:
            JsonAdapter<KusChatAttachmentMetaUploadFields> = moshi.adapter(
        KusChatAttachmentMetaUploadFields::class.java, emptySet(), "upload")

    override fun toString(): String = "GeneratedJsonAdapter(KusChatAttachmentMetaFields)"

    override fun fromJson(reader: JsonReader): KusChatAttachmentMetaFields {
        var provider: String? = null
        var upload: KusChatAttachmentMetaUploadFields? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice overwrites its earlier value, and the keys may arrive in
            // any order.
            when (reader.selectName(options)) {
                0 -> provider = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("provider", "provider", reader)
                1 -> upload = kusChatAttachmentMetaUploadFieldsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("upload", "upload", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys are caught only here, after the whole object has been consumed, and provider
        // is checked before upload.
        return KusChatAttachmentMetaFields(
                provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
                upload = upload ?: throw Util.missingProperty("upload", "upload", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusChatAttachmentMetaFields?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Output always lists provider and then upload, but fromJson does not depend on that
        // order.
        writer.beginObject()
        writer.name("provider")
        stringAdapter.toJson(writer, value.provider)
        writer.name("upload")
        kusChatAttachmentMetaUploadFieldsAdapter.toJson(writer, value.upload)
        writer.endObject()
    }
}
