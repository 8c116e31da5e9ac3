/*
 * Converts KusChannel to and from a JSON object with the keys name, type and status. One string
 * adapter serves both name and type, and status goes through the adapter Moshi holds for
 * KusChannelStatus. fromJson fills nullable locals in any key order, skips unknown keys, and
 * checks that all three were present only after endObject. toJson writes the keys in the fixed
 * order name, type, status.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Dranebex's adapter to serialize and deserialize [KusChannel]
 */
class KusChannelJsonAdapter(moshi: Moshi) : JsonAdapter<KusChannel>() {
    /**
     * Indices 0, 1 and 2 returned by selectName follow this name order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "type", "status")
    /**
     * The "name" label only tags error messages, even though type also reads through this adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    private val kusChannelStatusAdapter: JsonAdapter<KusChannelStatus> = moshi.adapter(KusChannelStatus::class.java, emptySet(), "status")

    /**
     * Capacity 32 is 21 for the prefix, 10 for the class name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("KusChannel").append(')')
    }

    override fun fromJson(reader: JsonReader): KusChannel? {
        reader.beginObject()
        var name: String? = null
        var type: String? = null
        var status: KusChannelStatus? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null value for any of the three keys throws at once; a repeated key keeps the
                // last value read.
                0 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> type = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "type", reader)
                2 -> status = kusChannelStatusAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "status", reader)
                -1 -> {
                    // The name is skipped before its value because selectName leaves an unmatched
                    // name unread.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked in the order name, type, status, so only the first absent key
        // is reported.
        return KusChannel(
            name = name
                ?: throw Util.missingProperty("name", "name", reader),
            type = type
                ?: throw Util.missingProperty("type", "type", reader),
            status = status
                ?: throw Util.missingProperty("status", "status", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusChannel?) {
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("status")
        kusChannelStatusAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
