/*
 * Reads and writes KusPubnubMessageEvent as a JSON object with the keys "name" and "eventType",
 * passing each value to an enum adapter taken from the supplied Moshi. fromJson accepts the keys
 * in any order and skips keys it does not know. It then builds the event and insists on name.
 * toJson writes both keys in a fixed order.
 */
package com.dranebex.core.models.pubnub

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusPubnubMessageEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusPubnubMessageEvent>() {
    /**
     * The indexes match the branches in fromJson: 0 is name, 1 is eventType, and -1 is any other
     * key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "eventType")

    private val kusPubnubMessageEventTypeAdapter: JsonAdapter<KusPubnubMessageEventType> =
        moshi.adapter<KusPubnubMessageEventType>(KusPubnubMessageEventType::class.java, emptySet(), "name")

    private val nullableKusPubnubMessageEventTypeAdapter:
            JsonAdapter<KusPubnubMessageEventType?> =
        moshi.adapter<KusPubnubMessageEventType?>(
            KusPubnubMessageEventType::class.java,
            emptySet(),
            "eventType"
        )

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("KusPubnubMessageEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): KusPubnubMessageEvent {
        var name: KusPubnubMessageEventType? = null
        var eventType: KusPubnubMessageEventType? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for name fails at once, instead of leaving name unset.
                0 -> name = kusPubnubMessageEventTypeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)

                // A null eventType is accepted, and if a key appears twice the later value
                // overwrites the earlier one.
                1 -> eventType = nullableKusPubnubMessageEventTypeAdapter.fromJson(reader)
                -1 -> {
                    // Both the unknown name and its value are consumed, so the reader stays
                    // aligned on the next property.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If no name key appeared, a missing-property error is raised here, after the whole object
        // has been read.
        return KusPubnubMessageEvent(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            eventType = eventType
        )
    }

    override fun toJson(writer: JsonWriter, value: KusPubnubMessageEvent?) {
        if (value == null) throw NullPointerException(
            "value was null! Wrap in .nullSafe() to write nullable values."
        )
        writer.beginObject()
        writer.name("name")
        kusPubnubMessageEventTypeAdapter.toJson(writer, value.name)
        writer.name("eventType")
        // The eventType key is emitted even when the value is null, and the writer decides how
        // that null is rendered.
        nullableKusPubnubMessageEventTypeAdapter.toJson(writer, value.eventType)
        writer.endObject()
    }
}
