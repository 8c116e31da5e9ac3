/*
 * Converts KusPubNubAuthBody to and from JSON with Moshi, reading and writing its one
 * authOrgKeysets key through a delegated Boolean adapter. Reading falls back to true when the key
 * is absent, skips unknown keys, and fails on an explicit null. Writing always emits the key and
 * rejects a null value.
 */
package com.dranebex.core.network.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class KusPubNubAuthBodyJsonAdapter(moshi: Moshi) : JsonAdapter<KusPubNubAuthBody>() {
    /**
     * Precomputed name list: selectName returns 0 for authOrgKeysets and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("authOrgKeysets")


    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "authOrgKeysets")



    /**
     * The capacity of 39 is exactly the length of the label built below.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("KusPubNubAuthBody").append(')')
    }

    override fun fromJson(reader: JsonReader): KusPubNubAuthBody {
        // Starts at the class default, so a missing key yields true; if the key repeats, the last
        // value wins.
        var authOrgKeysets: Boolean = true

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here raises a data exception instead of falling back to the
                    // default.
                    authOrgKeysets = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("authOrgKeysets", "authOrgKeysets", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return KusPubNubAuthBody(
            authOrgKeysets = authOrgKeysets)
    }

    override fun toJson(writer: JsonWriter, value: KusPubNubAuthBody?) {
        // Nullable values must go through a nullSafe wrapper, because this adapter never writes a
        // JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("authOrgKeysets")
        booleanAdapter.toJson(writer, value.authOrgKeysets)
        writer.endObject()
    }


}
