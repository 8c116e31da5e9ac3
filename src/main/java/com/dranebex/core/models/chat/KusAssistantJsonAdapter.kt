/*
 * Converts KusAssistant to and from a JSON object with six keys through a Moshi JsonAdapter.
 * fromJson reads the object once and hands each known key to a delegate adapter obtained from the
 * Moshi instance. It keeps a bit mask of constructor parameters that were read, then builds the
 * result through a defaults-aware constructor found by reflection and cached. toJson writes the
 * same six keys in fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusAssistantJsonAdapter(moshi: Moshi) : JsonAdapter<KusAssistant>() {
    /**
     * The order of these keys sets the index selectName returns in fromJson, so reordering them
     * means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson",
            "name", "publicName", "avatarUrl", "messages")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "rawJson")

    private val listOfKusChatMessageAdapter: JsonAdapter<List<KusChatMessage>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            KusChatMessage::class.java), emptySet(), "messages")

    @Volatile
    private var constructorRef: Constructor<KusAssistant>? = null

    override fun toString(): String {
        // Capacity 34 is the exact output length: 21 characters for "GeneratedJsonAdapter(", 12
        // for "KusAssistant" and 1 for ")".
        val sb = StringBuilder(34).apply { append("GeneratedJsonAdapter(").append("KusAssistant").append(')') }
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): KusAssistant {
        reader.beginObject()

        var id: String? = null
        var rawJson: String? = null
        var name: String? = null
        var publicName: String? = null
        var avatarUrl: String? = null
        var messages: List<KusChatMessage>? = null
        // A cleared bit marks a constructor parameter read from JSON; set bits take their defaults
        var mask: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed together with their values so the reader stays
                    // positioned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // A JSON null for id is rejected here, with the key and the reader path,
                    // instead of reaching the non-null property.
                    if (id == null) {
                        throw Util.unexpectedNull("id",
                            "id", reader)
                    }
                    mask = mask and (0x1).inv()
                }

                1 -> {
                    rawJson = nullableStringAdapter.fromJson(reader)
                    mask = mask and (0x2).inv()
                }

                2 -> name = nullableStringAdapter.fromJson(reader)
                3 ->  publicName = nullableStringAdapter.fromJson(reader)
                4 -> avatarUrl = nullableStringAdapter.fromJson(reader)
                5 -> {
                    messages = listOfKusChatMessageAdapter.fromJson(
                        reader)
                    if (messages == null) {
                        throw Util.unexpectedNull("messages",
                            "messages", reader)
                    }
                    // 0x80 is bit 7, the eighth constructor parameter; reading both id and
                    // messages leaves -1 and ~0x1 and ~0x80 = 0xFFFFFF7E.
                    mask = mask and (0x80).inv()
                }
            }
        }

        reader.endObject()
        // The parameter list must match the constructor exactly (seven Strings, the List, the Int
        // mask, the marker) or getDeclaredConstructor throws NoSuchMethodException.
        val localConstructor: Constructor<KusAssistant> = this.constructorRef
            ?: KusAssistant::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The two nulls fill the sixth and seventh String slots, whose bits 0x20 and 0x40 stay set
        // so they take their defaults; the trailing null fills the marker slot.
        return localConstructor
            .newInstance(id, rawJson, name, publicName, avatarUrl, null, null, messages
                , mask, null)
    }

    override fun toJson(writer: JsonWriter, value: KusAssistant?) {
        // Null input is refused rather than written as JSON null; callers needing that must use
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            // Null properties go through writer.nullValue, so whether their keys appear depends on
            // the writer's serializeNulls setting.
            writer.name("id")
            stringAdapter.toJson(writer, value.id)
            writer.name("rawJson")
            nullableStringAdapter.toJson(writer, value.rawJson)
            writer.name("name")
            nullableStringAdapter.toJson(writer, value.name)
            writer.name("publicName")
            nullableStringAdapter.toJson(writer, value.publicName)
            writer.name("avatarUrl")
            nullableStringAdapter.toJson(writer, value.avatarUrl)
            writer.name("messages")
            listOfKusChatMessageAdapter.toJson(writer, value.messages)
            writer.endObject()
        }
    }
}
