/*
 * Reads and writes a KusUser as a JSON object with four optional keys. While reading, a bitmask
 * records which keys appeared. After the object closes, the values and the mask go to KusUser's
 * Kotlin default-arguments constructor, so absent keys take the class defaults. That constructor
 * is found by reflection once and then cached. Writing emits all four keys in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusUserJsonAdapter(moshi: Moshi) : JsonAdapter<KusUser>() {
    @Volatile
    private var constructorRef: Constructor<KusUser>? = null

    /**
     * The index order must match the bits cleared below: id is bit 0, rawJson bit 1, displayName
     * bit 2 and avatarUrl bit 3.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "rawJson", "displayName", "avatarUrl")

    /**
     * One nullable string adapter serves id, displayName and avatarUrl.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        setOf(),
        "id"
    )

    /**
     * Because the type is Any, rawJson holds whatever Moshi's object adapter decodes from that
     * JSON value.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(
        Any::class.java,
        setOf(),
        "rawJson"
    )

    override fun toString(): String = "GeneratedJsonAdapter(KusUser)"

    override fun fromJson(reader: JsonReader): KusUser {
        var id: String? = null
        var rawJson: Any? = null
        var displayName: String? = null
        var avatarUrl: String? = null
        // A cleared bit marks a property present in the JSON; set bits use the constructor default
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    id = this.nullableStringAdapter.fromJson(reader)
                    // Even a JSON null clears this bit, so the constructor receives the null as
                    // given rather than the default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    rawJson = this.nullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    displayName = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    avatarUrl = this.nullableStringAdapter.fromJson(reader)
                    // For example, if only id and avatarUrl are present, the mask is -1 with bits
                    // 0 and 3 cleared, which gives 0xfffffff6, or -10.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The parameter types must match KusUser's four properties in order, followed by the Int
        // mask and the marker. Adding a property to KusUser requires changing this lookup.
        val localConstructor: Constructor<KusUser> = this.constructorRef
            ?: KusUser::class.java.getDeclaredConstructor(
                String::class.java,
                Any::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The trailing null fills the marker parameter.
        return localConstructor.newInstance(id, rawJson, displayName, avatarUrl, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: KusUser?) {
        if (value == null) {
            // Use nullSafe to write a JSON null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.nullableStringAdapter.toJson(writer, value.id)
        writer.name("rawJson")
        this.nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.name("displayName")
        this.nullableStringAdapter.toJson(writer, value.displayName)
        writer.name("avatarUrl")
        this.nullableStringAdapter.toJson(writer, value.avatarUrl)
        writer.endObject()
    }
}
