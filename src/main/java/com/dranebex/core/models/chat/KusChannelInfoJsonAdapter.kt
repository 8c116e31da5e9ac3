/*
 * Converts KusChannelInfo to and from a JSON object whose only known key, data, holds a
 * KusChannelDetails. That value is handled by the adapter Moshi supplies for the type. fromJson
 * ignores unknown keys and builds the result only after the object closes. toJson always writes
 * exactly one key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Dranebex's adapter to serialize and deserialize [KusChannelInfo]
 */
class KusChannelInfoJsonAdapter(moshi: Moshi) : JsonAdapter<KusChannelInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data")
    private val kusChannelDetailsAdapter: JsonAdapter<KusChannelDetails> = moshi.adapter(KusChannelDetails::class.java, emptySet(), "data")

    /**
     * Capacity 36 equals 21 for the prefix, 14 for the class name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("KusChannelInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): KusChannelInfo? {
        reader.beginObject()
        var data: KusChannelDetails? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for data throws here. A missing key instead reaches the
                // missingProperty check below.
                0 -> data = kusChannelDetailsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("data", "data", reader)
                -1 -> {
                    // Unmatched names stay unread after selectName, so the name is skipped before
                    // the value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KusChannelInfo(
            data = data ?: throw Util.missingProperty("data", "data", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusChannelInfo?) {
        // Writing null is rejected; callers must use nullSafe for nullable values.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("data")
        kusChannelDetailsAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
