/*
 * Reads and writes KusConversationCSAT as JSON with Moshi. fromJson matches each key against a
 * fixed option list and hands each value to an adapter for that field's type. It then builds the
 * object through the defaults constructor, so an absent submittedAt takes its declared default.
 * toJson names the three fields in the same order.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusConversationCSATJsonAdapter(moshi: Moshi) : JsonAdapter<KusConversationCSAT>() {
    /**
     * selectName returns 0–2 in this order, and the when branches in fromJson rely on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "status", "submittedAt")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableKusSatisfactionStatusAdapter: JsonAdapter<KusSatisfactionStatus?> =
        moshi.adapter(
            KusSatisfactionStatus::class.java,
            emptySet(), "status"
        )

    /**
     * getFieldJsonQualifierAnnotations reads the annotation on this field by name, so renaming the
     * field breaks the qualified adapter lookup.
     */
    @KusOptionalDate
    private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
        moshi.adapter(
            Long::class.javaObjectType,
            Types.getFieldJsonQualifierAnnotations(
                this@KusConversationCSATJsonAdapter.javaClass,
                "nullableLongAtKusOptionalDateAdapter"
            ),
            "submittedAt"
        )

    /**
     * Cached after the first lookup; Volatile makes the stored value visible across threads, and a
     * race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<KusConversationCSAT>? = null

    override fun toString(): String =
        buildString(41) {
            append("GeneratedJsonAdapter(").append("KusConversationCSAT").append(')')
        }

    override fun fromJson(reader: JsonReader): KusConversationCSAT {
        var id: String? = null
        var status: KusSatisfactionStatus? = null
        var submittedAt: Long? = null
        // A set bit tells the defaults constructor to use the default value for that parameter
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> status = nullableKusSatisfactionStatusAdapter.fromJson(reader)
                2 -> {
                    submittedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                    // Clears bit 2: -1 and 4.inv() leaves ...11011, so any submittedAt present in
                    // the JSON, even null, replaces the default 0.
                    mask0 = mask0 and 4.inv()
                }

                -1 -> {
                    // Unknown keys are dropped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The constructor takes the three fields, then the Int mask, then a marker parameter,
        // which newInstance fills with null.
        val localConstructor: Constructor<KusConversationCSAT> =
            this.constructorRef ?: KusConversationCSAT::class.java.getDeclaredConstructor(
                String::class.java,
                KusSatisfactionStatus::class.java,
                Long::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        return localConstructor.newInstance(id, status, submittedAt, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: KusConversationCSAT?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("status")
        nullableKusSatisfactionStatusAdapter.toJson(writer, value.status)
        writer.name("submittedAt")
        nullableLongAtKusOptionalDateAdapter.toJson(writer, value.submittedAt)
        writer.endObject()
    }
}
