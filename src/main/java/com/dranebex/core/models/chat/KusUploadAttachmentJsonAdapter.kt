/*
 * Converts a KusUploadAttachment to and from a JSON object with five keys. Reading walks the
 * object's names and matches each one against the options table by index. Each value goes into a
 * local variable, and the attachment is built only after the object closes. Writing emits all five
 * keys in a fixed order. name, contentType, contentLength and fileBytes must be present and
 * non-null, while localFileUri may be absent or null.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusUploadAttachmentJsonAdapter(moshi: Moshi) : JsonAdapter<KusUploadAttachment>() {
    /**
     * The order of these names fixes the indices that selectName returns in fromJson, so
     * reordering them breaks the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name",
        "contentType",
        "contentLength",
        "fileBytes",
        "localFileUri"
    )

    /**
     * One adapter serves both name and contentType, which are both required strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        setOf(),
        "name"
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!,
        setOf(),
        "contentLength"
    )

    private val byteArrayAdapter: JsonAdapter<ByteArray> = moshi.adapter(
        ByteArray::class.java,
        setOf(),
        "fileBytes"
    )

    /**
     * A separate nullable adapter, because localFileUri is the only property that accepts a JSON
     * null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        setOf(),
        "localFileUri"
    )

    override fun toString(): String = "GeneratedJsonAdapter(KusUploadAttachment)"

    override fun fromJson(reader: JsonReader): KusUploadAttachment {
        // All locals start as null, so after the loop a key that never appeared can be told apart
        // from one that was read.
        var name: String? = null
        var contentType: String? = null
        var contentLength: Int? = null
        var fileBytes: ByteArray? = null
        var localFileUri: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index of the name in options, or -1 for any name not listed
            // there.
            when (reader.selectName(this.options)) {
                0 -> {
                    name = this.stringAdapter.fromJson(reader)
                    // An explicit JSON null for a required property fails at once and names the
                    // property, instead of being reported later as missing.
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }

                1 -> {
                    contentType = this.stringAdapter.fromJson(reader)
                    if (contentType == null) {
                        throw Util.unexpectedNull("contentType", "contentType", reader)
                    }
                }

                2 -> {
                    contentLength = this.intAdapter.fromJson(reader)
                    if (contentLength == null) {
                        throw Util.unexpectedNull(
                            "contentLength",
                            "contentLength",
                            reader
                        )
                    }
                }

                3 -> {
                    fileBytes = this.byteArrayAdapter.fromJson(reader)
                    if (fileBytes == null) {
                        throw Util.unexpectedNull(
                            "fileBytes",
                            "fileBytes",
                            reader
                        )
                    }
                }

                // There is no null check here, so localFileUri ends up null whether the key is
                // absent or holds null.
                4 -> localFileUri = this.nullableStringAdapter.fromJson(reader)

                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // input are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing required keys are reported only after the whole object has been consumed. If a
        // key repeats, the last value read wins.
        return KusUploadAttachment(
            name ?: throw Util.missingProperty("name", "name", reader),
            contentType ?: throw Util.missingProperty("contentType", "contentType", reader),
            contentLength ?: throw Util.missingProperty(
                "contentLength", "contentLength",
                reader
            ),
            fileBytes ?: throw Util.missingProperty("fileBytes", "fileBytes", reader),
            localFileUri
        )
    }

    override fun toJson(writer: JsonWriter, value: KusUploadAttachment?) {
        if (value == null) {
            // A null attachment is rejected here. Wrap the adapter with nullSafe to write a JSON
            // null instead.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options.
        writer.beginObject()
        writer.name("name")
        this.stringAdapter.toJson(writer, value.name)
        writer.name("contentType")
        this.stringAdapter.toJson(writer, value.contentType)
        writer.name("contentLength")
        this.intAdapter.toJson(writer, value.contentLength)
        writer.name("fileBytes")
        this.byteArrayAdapter.toJson(writer, value.fileBytes)
        writer.name("localFileUri")
        this.nullableStringAdapter.toJson(writer, value.localFileUri)
        writer.endObject()
    }
}
