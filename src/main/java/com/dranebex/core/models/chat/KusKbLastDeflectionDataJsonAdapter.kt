/*
 * Reads and writes KusKbLastDeflectionData as a JSON object with one "articles" array. Parsing
 * hands the array to a list adapter that Moshi builds from the element type, and that adapter uses
 * the article adapter for each item. Unknown keys are skipped, and a missing or null "articles"
 * throws. Writing emits only that one key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class KusKbLastDeflectionDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KusKbLastDeflectionData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("articles")

    /**
     * Built from List of the article type so Moshi pairs its collection adapter with the element
     * adapter, and an empty array yields an empty list rather than an error.
     */
    private val listOfKusKbLastDeflectionArticleVisitedDataAdapter:
        JsonAdapter<List<KusKbLastDeflectionArticleVisitedData>> = moshi.adapter(
            Types.newParameterizedType(List::class.java,
                KusKbLastDeflectionArticleVisitedData::class.java), setOf<Annotation>(),
            "articles")

    @OptIn(ExperimentalStdlibApi::class)
    public override fun toString(): String = buildString(45) {
            append("GeneratedJsonAdapter(").append("KusKbLastDeflectionData").append(')') }

    public override fun fromJson(reader: JsonReader): KusKbLastDeflectionData {
        var articles: List<KusKbLastDeflectionArticleVisitedData>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> articles =
                        listOfKusKbLastDeflectionArticleVisitedDataAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("articles", "articles", reader)
            }
        }
        reader.endObject()
        // Only a missing key reaches missingProperty here, because a null value already threw
        // inside the loop.
        return KusKbLastDeflectionData(
            articles = articles ?: throw Util.missingProperty("articles", "articles", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value: KusKbLastDeflectionData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("articles")
        listOfKusKbLastDeflectionArticleVisitedDataAdapter.toJson(writer, value.articles)
        writer.endObject()
    }
}
