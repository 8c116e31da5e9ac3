/*
 * Reads and writes KusReadReceipt as a JSON object with a single "eventType" key. Because that
 * property has a default, reading calls the class's synthetic default-argument constructor,
 * fetched by reflection, instead of calling the constructor directly. Writing always emits
 * eventType.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusReadReceiptJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusReadReceipt>() {
    @Volatile
    private var constructorRef: Constructor<KusReadReceipt>? = null

    private val options: JsonReader.Options = JsonReader.Options.of("eventType")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "eventType")

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("KusReadReceipt").append(')')
    }

    override fun fromJson(reader: JsonReader): KusReadReceipt {
        var eventType: String? = null
        // Each set bit marks a parameter that falls back to its default value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null is an error, not a request for the default.
                    eventType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventType",
                        "eventType", reader)
                    // Clearing bit 0 makes the constructor use the parsed value: with
                    // {"eventType":"x"} the mask becomes -2 and eventType is "x".
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructor: Constructor<KusReadReceipt> = this.constructorRef
            ?: KusReadReceipt::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // With {} the mask stays -1, so bit 0 is set and the constructor fills in "read" for the
        // null eventType; the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            eventType,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusReadReceipt?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("eventType")
        stringAdapter.toJson(writer, value.eventType)
        writer.endObject()
    }
}
