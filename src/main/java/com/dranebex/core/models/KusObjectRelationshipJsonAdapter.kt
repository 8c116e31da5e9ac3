/*
 * Converts KusObjectRelationship to and from a JSON object with "links" and "data", using adapters
 * taken from Moshi. fromJson accepts the keys in any order and skips unknown ones. Links may be
 * absent or null, but a null or missing data throws. toJson writes both keys and rejects a null
 * value.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusObjectRelationshipJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusObjectRelationship>() {
    /**
     * Index 0 is links and index 1 is data, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("links", "data")

    private val nullableKusLinksAdapter: JsonAdapter<KusLinks?> =
        moshi.adapter(KusLinks::class.java, emptySet(), "links")
    private val kusRelationshipDataAdapter: JsonAdapter<KusRelationshipData> =
        moshi.adapter(KusRelationshipData::class.java, emptySet(), "data")

    override fun fromJson(reader: JsonReader): KusObjectRelationship {
        var links: KusLinks? = null
        var data: KusRelationshipData? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> links = nullableKusLinksAdapter.fromJson(reader)
                // An explicit null fails here with unexpectedNull, while a key that never appears
                // fails later with missingProperty once the object is closed.
                1 -> data = kusRelationshipDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data", "data", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KusObjectRelationship(
            links = links,
            data = data ?: throw Util.missingProperty("data", "data", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: KusObjectRelationship?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("links")
        nullableKusLinksAdapter.toJson(writer, value.links)
        writer.name("data")
        kusRelationshipDataAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("KusObjectRelationship").append(')')
    }
}
