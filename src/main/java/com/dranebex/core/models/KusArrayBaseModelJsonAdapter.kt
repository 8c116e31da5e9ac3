/*
 * Converts KusArrayBaseModel to and from a JSON object with data and included keys, handing each
 * list and its elements to the Moshi adapter resolved for List of KusModel. Reading accepts the
 * two keys in any order and ignores other keys, while writing emits both names in a fixed order.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class KusArrayBaseModelJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KusArrayBaseModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data", "included")

    private val nullableListOfKusModelAdapter: JsonAdapter<List<KusModel>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, KusModel::class.java), emptySet(), "data")

    override fun toString(): String = ("GeneratedJsonAdapter(" + "KusArrayBaseModel" + ")")

    override fun fromJson(reader: JsonReader): KusArrayBaseModel {
        var _data: List<KusModel>? = null
        var _included: List<KusModel>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> _data = nullableListOfKusModelAdapter.fromJson(reader)
                1 -> _included = nullableListOfKusModelAdapter.fromJson(reader)
                -1 -> {
                    // The value -1 means an unknown key, whose name and then value are skipped so
                    // the reader lands on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A key missing from the object leaves its field null, and a repeated key keeps the last
        // value read.
        return KusArrayBaseModel(
            _data,
            _included,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: KusArrayBaseModel?,
    ) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("data")
        nullableListOfKusModelAdapter.toJson(writer, value.data)
        writer.name("included")
        nullableListOfKusModelAdapter.toJson(writer, value.included)
        writer.endObject()
    }
}
