/*
 * Reads and writes a KusModel as a JSON object with the keys type, id, attributes, relationships
 * and links, handing each value to an adapter fetched from the given Moshi instance. fromJson
 * gathers values into local nullable variables while keys arrive in any order, then builds the
 * model. It throws if type, id or attributes are missing or null, while relationships and links
 * may be absent or null. toJson writes all five keys in a fixed order and needs a non-null value.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusModelJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KusModel>() {
    /**
     * The position of each name here is the branch number that selectName returns in fromJson, so
     * reordering these strings means reordering the when branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "type",
        "id",
        "attributes",
        "relationships",
        "links"
    )

    private val kusModelTypeAdapter: JsonAdapter<KusModelType> = moshi.adapter(
        KusModelType::class.java,
        emptySet(),
        "type"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "id"
    )

    /**
     * Attributes are read with no fixed type, so their runtime shape follows whatever JSON value
     * arrives.
     */
    private val anyAdapter: JsonAdapter<Any> = moshi.adapter(
        Any::class.java,
        emptySet(),
        "attributes"
    )

    private val nullableKusRelationshipsAdapter: JsonAdapter<KusRelationships?> = moshi.adapter(
        KusRelationships::class.java, 
        emptySet(),
        "relationships"
    )

    private val nullableKusLinksAdapter: JsonAdapter<KusLinks?> = moshi.adapter(
        KusLinks::class.java, 
        emptySet(),
        "links"
    )

    override fun fromJson(reader: JsonReader): KusModel {
        var type: KusModelType? = null
        var id: String? = null
        var attributes: Any? = null
        var relationships: KusRelationships? = null
        var links: KusLinks? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a required key throws at once rather than being
                // treated as an absent key.
                0 -> type = kusModelTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                    "type", reader)
                1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)
                2 -> attributes = anyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("attributes", "attributes",
                    reader)
                // An absent key and an explicit null both leave relationships and links null.
                3 -> relationships = nullableKusRelationshipsAdapter.fromJson(reader)
                4 -> links = nullableKusLinksAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the key and its whole value are consumed, so the loop lands on the next
                    // key even when the skipped value is a nested object.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A required key that never appeared fails here, only after the whole object has been
        // consumed.
        return KusModel(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader),
            attributes = attributes ?: throw Util.missingProperty("attributes", "attributes", reader),
            relationships = relationships,
            links = links
        )
    }

    override fun toJson(writer: JsonWriter, value: KusModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        kusModelTypeAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("attributes")
        anyAdapter.toJson(writer, value.attributes)
        // Null relationships or links still go through the writer, so whether their keys appear
        // depends on the writer's serializeNulls setting.
        writer.name("relationships")
        nullableKusRelationshipsAdapter.toJson(writer, value.relationships)
        writer.name("links")
        nullableKusLinksAdapter.toJson(writer, value.links)
        writer.endObject()
    }

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("KusModel").append(')')
    }
}
