/*
 * Reads and writes KusDeliveredNetworkPostBody as a JSON object with one boolean field. A missing
 * delivered name falls back to the class default through a bit mask and the reflected defaults
 * constructor. An explicit JSON null is rejected.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusDeliveredNetworkPostBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusDeliveredNetworkPostBody>() {

    private val options: JsonReader.Options = JsonReader.Options.of("delivered")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "delivered")

    @Volatile
    private var constructorRef: Constructor<KusDeliveredNetworkPostBody>? = null

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("KusDeliveredNetworkPostBody").append(')')
    }

    override fun fromJson(reader: JsonReader): KusDeliveredNetworkPostBody {
        var delivered: Boolean? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null throws here instead of falling back to the default of true.
                    delivered =
                            booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("delivered",
                            "delivered", reader)
                    // Clearing bit 0 tells the constructor the value was supplied. With the mask
                    // left at -1, it ignores the passed value and uses true.
                    mask0 = mask0 and 1.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Same reflective lookup and cache as the other defaults-based adapters: a primitive
        // boolean, the int mask, then the marker type.
        val localConstructor: Constructor<KusDeliveredNetworkPostBody> =
        constructorRef ?:
                KusDeliveredNetworkPostBody::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { constructorRef = it }
        // When delivered is absent, false only fills the primitive slot, and the set mask bit
        // makes the constructor use true instead, so {} reads as delivered = true.
        return localConstructor.newInstance(
                delivered ?: false,
                mask0,
                null
        )
    }

    /**
     * Throws on a null value unless the adapter is wrapped with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value: KusDeliveredNetworkPostBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("delivered")
        booleanAdapter.toJson(writer, value.delivered)
        writer.endObject()
    }
}
