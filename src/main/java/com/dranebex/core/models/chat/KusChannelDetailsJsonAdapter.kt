/*
 * Converts KusChannelDetails to and from a JSON object with the keys channelGroup and channels.
 * fromJson walks the object's keys once and passes each value to a nested adapter taken from the
 * Moshi instance at construction. The list adapter decodes each element with whatever adapter
 * Moshi holds for KusChannel. Values collect in nullable locals, and the object is built only
 * after endObject, so a missing key is reported at that point.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Dranebex's adapter to serialize and deserialize [KusChannelDetails]
 */
class KusChannelDetailsJsonAdapter(moshi: Moshi) : JsonAdapter<KusChannelDetails>() {
    /**
     * The order of names here fixes the results 0 and 1 that selectName returns in fromJson;
     * anything else gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("channelGroup", "channels")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "channelGroup")
    /**
     * The element type is given as a parameterized List so that Moshi resolves the matching
     * collection adapter; "channels" is only the name used in error messages.
     */
    private val listOfKusChannelAdapter: JsonAdapter<List<KusChannel>> = moshi.adapter(
        Types.newParameterizedType(
            MutableList::class.java,
            KusChannel::class.java
        ), emptySet(), "channels"
    )

    /**
     * Capacity 39 is the exact length of the result: 21 for the prefix, 17 for the class name and
     * 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("KusChannelDetails").append(')')
    }

    override fun fromJson(reader: JsonReader): KusChannelDetails? {
        reader.beginObject()
        var channelGroup: String? = null
        var channels: List<KusChannel>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws at once instead of leaving the local null. If a key repeats,
                // the later value overwrites the earlier one.
                0 -> channelGroup = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("channelGroup", "channelGroup", reader)
                1 -> channels = listOfKusChannelAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("channels", "channels", reader)
                -1 -> {
                    // selectName does not consume an unmatched name, so the name must be skipped
                    // before its value to keep the reader on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KusChannelDetails(
            channelGroup = channelGroup
                ?: throw Util.missingProperty("channelGroup", "channelGroup", reader),
            channels = channels
                ?: throw Util.missingProperty("channels", "channels", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusChannelDetails?) {
        // Null input fails here; nullable values need the adapter's nullSafe wrapper.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("channelGroup")
        stringAdapter.toJson(writer, value.channelGroup)
        writer.name("channels")
        listOfKusChannelAdapter.toJson(writer, value.channels)
        writer.endObject()
    }
}
