/*
 * Reads and writes KusEmail as a JSON object with one required string field. The primary
 * constructor is called directly because the field has no default, so no mask or reflection is
 * involved. Unknown names are skipped while reading.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusEmailJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusEmail>() {

    private val options: JsonReader.Options = JsonReader.Options.of("email")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "email")

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("KusEmail").append(')')
    }

    override fun fromJson(reader: JsonReader): KusEmail {
        var email: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for email throws unexpectedNull. If the name repeats, the last value
                // wins.
                0 -> email =
                        stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("email", "email", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object without email, such as {}, fails here with missingProperty, after the whole
        // object has been consumed.
        return KusEmail(
                email = email ?: throw Util.missingProperty("email", "email", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusEmail?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.endObject()
    }
}
