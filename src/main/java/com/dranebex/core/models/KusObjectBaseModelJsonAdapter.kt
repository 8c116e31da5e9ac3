/*
 * Reads and writes the KusObjectBaseModel envelope: one "data" model plus an optional "included"
 * list, both decoded through adapters from Moshi. Because included has a default in the data
 * class, fromJson records in a bit mask whether that key appeared. It then calls the synthetic
 * defaults constructor by reflection, which fills in the default for any parameter whose bit is
 * still set. That constructor is looked up on first use and cached in a volatile field shared by
 * later calls.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusObjectBaseModelJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KusObjectBaseModel>() {
    /**
     * Volatile lets a constructor cached by one thread be seen by others; racing first calls each
     * store an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<KusObjectBaseModel>? = null

    private val options: JsonReader.Options = JsonReader.Options.of("data", "included")

    private val nullableKusModelAdapter: JsonAdapter<KusModel?> = moshi.adapter(
        KusModel::class.java, 
        emptySet(),
        "data"
    )

    private val nullableListOfKusModelAdapter: JsonAdapter<List<KusModel>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, KusModel::class.java),
            emptySet(),
            "included"
        )

    override fun fromJson(reader: JsonReader): KusObjectBaseModel {
        var data: KusModel? = null
        var included: List<KusModel>? = null
        // Every bit starts set, meaning "use the default"; bit 1 (value 2) belongs to included,
        // the second constructor parameter.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Data has no default, so an absent or null key leaves it null and the mask
                // unchanged.
                0 -> data = nullableKusModelAdapter.fromJson(reader)
                1 -> {
                    included = nullableListOfKusModelAdapter.fromJson(reader)
                    // Clear the default-value bit for "included"
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The lookup matches Kotlin's synthetic constructor: the declared parameters, then the Int
        // mask, then the marker type.
        val localConstructor: Constructor<KusObjectBaseModel> = this.constructorRef
            ?: KusObjectBaseModel::class.java.getDeclaredConstructor(
                KusModel::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // For {"data":{...}} the mask stays -1 and included takes its default; with an "included"
        // key the mask is -3 and the value read, even null, is used.
        return localConstructor.newInstance(
            data,
            included,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusObjectBaseModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        nullableKusModelAdapter.toJson(writer, value.data)
        writer.name("included")
        nullableListOfKusModelAdapter.toJson(writer, value.included)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("KusObjectBaseModel").append(')')
    }
}
