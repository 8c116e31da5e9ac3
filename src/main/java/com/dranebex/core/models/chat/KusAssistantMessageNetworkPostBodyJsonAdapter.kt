/*
 * Converts KusAssistantMessageNetworkPostBody to and from JSON through a Moshi JsonAdapter.
 * fromJson matches each key to a delegate adapter and clears a mask bit for every optional
 * parameter it reads. It then checks that the required session and body were found and calls the
 * cached defaults constructor, so absent optional fields keep their null defaults. toJson writes
 * all nine keys in declaration order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusAssistantMessageNetworkPostBodyJsonAdapter(moshi: Moshi) : JsonAdapter<KusAssistantMessageNetworkPostBody>() {
    /**
     * The order of these keys sets the indices used by the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("assistant", "dialog",
        "node", "initialMessages", "session", "body", "lastDeflection", "payload", "attachments")
    private val nullableStringAdapter: JsonAdapter<String?> = 
        moshi.adapter(String::class.java, emptySet(), "assistant")
    private val nullableListOfAnyAdapter: JsonAdapter<List<Any>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Any::class.java),
            emptySet(), "initialMessages")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "session")
    private val nullableKusKbLastDeflectionDataAdapter: JsonAdapter<KusKbLastDeflectionData?> =
        moshi.adapter(KusKbLastDeflectionData::class.java, emptySet(), "lastDeflection")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "attachments")

    @Volatile
    private var constructorRef: Constructor<KusAssistantMessageNetworkPostBody>? = null

    override fun toString(): String {
        // Capacity 56 is the exact output length: 21 for "GeneratedJsonAdapter(", 34 for the class
        // name and 1 for ")".
        val sb = StringBuilder(56).apply { append("GeneratedJsonAdapter(").append("KusAssistantMessageNetworkPostBody").append(')') }
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): KusAssistantMessageNetworkPostBody {
        reader.beginObject()
        var assistant: String? = null
        var dialog: String? = null
        var node: String? = null
        var initialMessages: List<Any>? = null
        var session: String? = null
        var body: String? = null
        var lastDeflection: KusKbLastDeflectionData? = null
        var payload: String? = null
        var attachments: List<String>? = null
        // A cleared bit marks a constructor parameter read from JSON; set bits take their defaults
        var mask: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys outside options are skipped together with their values, so extra fields
                    // in the payload are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    assistant = nullableStringAdapter.fromJson(reader)
                    mask = mask and (0x1).inv()
                }
                1 -> {
                    dialog = nullableStringAdapter.fromJson(reader)
                    mask = mask and (0x2).inv()
                }
                2 -> {
                    node = nullableStringAdapter.fromJson(reader)
                    mask = mask and (0x4).inv()
                }
                // Bits 0x1 through 0x8 are bits 0 to 3, one for each of the first four constructor
                // parameters in order.
                3 -> {initialMessages = nullableListOfAnyAdapter.fromJson(reader)
                    mask = mask and (0x8).inv()}
                4 -> {
                    // session and body clear no mask bit because they have no default; whether
                    // they are present is checked after the loop.
                    session = stringAdapter.fromJson(reader)
                    // This catches a key that is present with a JSON null value, while a key that
                    // is missing entirely is caught by missingProperty at construction.
                    if (session == null) {
                        throw Util.unexpectedNull("session",
                            "session", reader)
                    }
                }

                5 -> {
                    body = stringAdapter.fromJson(reader)
                    if (body == null) {
                        throw Util.unexpectedNull("body",
                            "body", reader)
                    }
                }

                6 -> {
                    lastDeflection = nullableKusKbLastDeflectionDataAdapter.fromJson(reader)
                    // 0x40 is bit 6 because bits 4 and 5 belong to session and body and are never
                    // used.
                    mask = mask and (0x40).inv()
                }
                7 -> {payload = nullableStringAdapter.fromJson(reader)
                    mask = mask and (0x80).inv()}
                8 -> {
                    attachments = nullableListOfStringAdapter.fromJson(reader)
                    // 0x100 is bit 8 for the ninth parameter; an object holding only session and
                    // body leaves mask at -1, so all seven optional fields take their null
                    // defaults.
                    mask = mask and (0x100).inv()
                }

            }
        }
        reader.endObject()
        // The listed types must match the constructor's parameter order exactly, ending with the
        // Int mask and the marker, or the lookup throws NoSuchMethodException.
        val localConstructor: Constructor<KusAssistantMessageNetworkPostBody> = this.constructorRef
            ?: KusAssistantMessageNetworkPostBody::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                String::class.java,
                String::class.java,
                KusKbLastDeflectionData::class.java,
                String::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // If body is present but session is absent, missingProperty throws before any instance is
        // built; the trailing null fills the marker slot.
        return localConstructor
            .newInstance(assistant, dialog, node, initialMessages,
                session ?: throw Util.missingProperty("session", "session", reader),
                body ?: throw Util.missingProperty("body", "body", reader),
                lastDeflection, payload, attachments, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: KusAssistantMessageNetworkPostBody?) {
        // Null input is refused rather than written as JSON null; callers needing that must use
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("assistant")
            nullableStringAdapter.toJson(writer, value.assistant)
            writer.name("dialog")
            nullableStringAdapter.toJson(writer, value.dialog)
            writer.name("node")
            nullableStringAdapter.toJson(writer, value.node)
            writer.name("initialMessages")
            nullableListOfAnyAdapter.toJson(writer, value.initialMessages)
            writer.name("session")
            // session and body go through the non-null adapter, matching their non-null
            // properties, while the optional fields use the nullable adapters.
            stringAdapter.toJson(writer, value.session)
            writer.name("body")
            stringAdapter.toJson(writer, value.body)
            writer.name("lastDeflection")
            nullableKusKbLastDeflectionDataAdapter.toJson(writer, value.lastDeflection)
            writer.name("payload")
            nullableStringAdapter.toJson(writer, value.payload)
            writer.name("attachments")
            nullableListOfStringAdapter.toJson(writer, value.attachments)
            writer.endObject()
        }
    }
}
