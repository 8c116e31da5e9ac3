/*
 * Converts KusKbLastDeflectionArticleVisitedData to and from a JSON object using Moshi. fromJson
 * reads keys in any order and matches each one through the options table to a local slot. It skips
 * unknown keys and builds the object only when all six fields were seen. An explicit JSON null for
 * any field throws at once. toJson rejects a null value and writes all six fields in a fixed
 * order. One string adapter serves all five string fields.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusKbLastDeflectionArticleVisitedDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusKbLastDeflectionArticleVisitedData>() {
    /**
     * Each name's position here is its case number in the when block of fromJson, so reordering
     * this list needs the same change there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("visited", "id",
            "version", "lang", "title", "url")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, setOf(),
            "visited")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "id")

    @OptIn(ExperimentalStdlibApi::class)
    public override fun toString(): String = buildString(59) {
            append("GeneratedJsonAdapter(").append("KusKbLastDeflectionArticleVisitedData").append(')') }

    public override fun fromJson(reader: JsonReader): KusKbLastDeflectionArticleVisitedData {
        // These nullable locals record whether a key was seen, and null after the loop means the
        // key was missing.
        var visited: Int? = null
        var id: String? = null
        var version: String? = null
        var lang: String? = null
        var title: String? = null
        var url: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A name outside options gives -1, and both its name and value are skipped, so extra
            // keys are ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // A present key holding JSON null fails here with unexpectedNull, unlike an absent
                // key, which fails later with missingProperty.
                0 -> visited = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visited",
                        "visited", reader)
                1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                2 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                3 -> lang = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lang",
                        "lang", reader)
                4 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                        "title", reader)
                5 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
                        reader)
            }
        }
        reader.endObject()
        // Duplicate keys are not rejected, and the last value read wins.
        return KusKbLastDeflectionArticleVisitedData(
            visited = visited ?: throw Util.missingProperty("visited", "visited", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader),
            lang = lang ?: throw Util.missingProperty("lang", "lang", reader),
            title = title ?: throw Util.missingProperty("title", "title", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value: KusKbLastDeflectionArticleVisitedData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Fields are written in declaration order, so the output order is the same whatever key
        // order the input had.
        writer.beginObject()
        writer.name("visited")
        intAdapter.toJson(writer, value.visited)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("version")
        stringAdapter.toJson(writer, value.version)
        writer.name("lang")
        stringAdapter.toJson(writer, value.lang)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.endObject()
    }
}
