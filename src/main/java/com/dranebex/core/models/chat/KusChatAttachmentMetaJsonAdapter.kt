/*
 * Reads and writes KusChatAttachmentMeta as a JSON object whose single required key "meta" holds a
 * nested object. That nested object is parsed by the KusChatAttachmentMetaFields adapter supplied
 * by Moshi. Unknown keys are skipped, a null "meta" fails at once, and an absent one fails after
 * the object closes.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusChatAttachmentMetaJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChatAttachmentMeta>() {
    private val options: JsonReader.Options = JsonReader.Options.of("meta")

    private val kusChatAttachmentMetaFieldsAdapter: JsonAdapter<KusChatAttachmentMetaFields> =
            moshi.adapter(KusChatAttachmentMetaFields::class.java, emptySet(), "meta")

    override fun toString(): String = "GeneratedJsonAdapter(KusChatAttachmentMeta)"

    override fun fromJson(reader: JsonReader): KusChatAttachmentMeta {
        var meta: KusChatAttachmentMetaFields? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName leaves an unmatched name unread, so the -1 branch must call skipName
            // before skipValue to discard both the key and its value.
            when (reader.selectName(options)) {
                0 -> meta = kusChatAttachmentMetaFieldsAdapter.fromJson(reader)
                 ?: throw Util.unexpectedNull("meta", "meta", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KusChatAttachmentMeta(
                meta = meta ?: throw Util.missingProperty("meta", "meta", reader)
        )
    }

    /**
     * Null is not written as JSON null here, so nullable values need the nullSafe() wrapper.
     */
    override fun toJson(writer: JsonWriter, value: KusChatAttachmentMeta?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("meta")
        kusChatAttachmentMetaFieldsAdapter.toJson(writer, value.meta)
        writer.endObject()
    }
}
