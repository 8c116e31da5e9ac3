/*
 * Converts KusConversationEndNetworkPostBody to and from a JSON object with keys locked and
 * lockReason. fromJson collects the fields in any order, skips other keys and requires lockReason;
 * toJson writes both keys every time.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusConversationEndNetworkPostBodyJsonAdapter(moshi: Moshi) : JsonAdapter<KusConversationEndNetworkPostBody>() {
    /**
     * selectName returns 0 for locked, 1 for lockReason and -1 for anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("locked", "lockReason")
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "locked")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "lockReason")

    override fun toString(): String = "GeneratedJsonAdapter(KusConversationEndNetworkPostBody)"

    override fun fromJson(reader: JsonReader): KusConversationEndNetworkPostBody {
        // Starting at true matches the class default, so {"lockReason":"r"} decodes with locked
        // true.
        var locked = true
        var lockReason: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for locked is an error rather than falling back to true.
                0 -> locked = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("locked", "locked", reader)
                // lockReason rejects JSON null here and, if never seen, fails at construction
                // below.
                1 -> lockReason = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lockReason", "lockReason", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // locked is always passed explicitly, so the local's initial value, not the class default,
        // supplies true when the key is absent.
        return KusConversationEndNetworkPostBody(
                locked = locked,
                lockReason = lockReason ?: throw Util.missingProperty("lockReason", "lockReason", reader))
    }

    override fun toJson(writer: JsonWriter,
            value: KusConversationEndNetworkPostBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("locked")
        // locked is written even when it equals the default true.
        booleanAdapter.toJson(writer, value.locked)
        writer.name("lockReason")
        stringAdapter.toJson(writer, value.lockReason)
        writer.endObject()
    }
}
