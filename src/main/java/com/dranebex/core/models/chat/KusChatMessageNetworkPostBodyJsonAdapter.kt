/*
 * Converts KusChatMessageNetworkPostBody to and from JSON. Reading matches keys by their index in
 * the options table, requires a non-null session, and uses a bit mask to record whether
 * attachments appeared. The object is built through the synthetic defaults constructor, which is
 * found by reflection once and cached. Writing emits all four keys in declaration order with the
 * same adapters.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class KusChatMessageNetworkPostBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusChatMessageNetworkPostBody>() {
    /**
     * Key positions are the indices the when in fromJson switches on, so order matters.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("session", "body", "payload",
        "attachments")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "session")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "body")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter<List<String>?>(Types.newParameterizedType(List::class.java,
        String::class.java), emptySet(), "attachments")

    @Volatile
    private var constructorRef: Constructor<KusChatMessageNetworkPostBody>? = null

    @Suppress("DEPRECATION")
    override fun `fromJson`(reader: JsonReader): KusChatMessageNetworkPostBody {
        var session: String? = null
        var body: String? = null
        var payload: String? = null
        var attachments: List<String>? = null
        // Bit 3 stands for attachments, the fourth constructor parameter and the only one with a
        // default. If attachments is read, -1 and 0xfffffff7 clears bit 3 and the parsed list is
        // used; if it is absent the bit stays set and the constructor applies the null default.
        // The set bits for session, body and payload have no effect because those parameters
        // declare no default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for session fails here; an absent session fails at construction
                    // through missingProperty.
                    session = this.stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("session", "session", reader)
                }
                1 -> {
                    body = this.nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    payload = this.nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    // Clearing the bit even when the value is JSON null keeps that explicit null,
                    // which here equals the default anyway.
                    attachments = this.nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // The signature lists the four property types in order, then the Int mask and the
        // DefaultConstructorMarker; it must match the data class's constructor.
        val localConstructor: Constructor<KusChatMessageNetworkPostBody>? = this.constructorRef
                ?: KusChatMessageNetworkPostBody::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, List::class.java, Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            // Racing first reads may each store an equivalent constructor; later reads skip
            // reflection.
            this.constructorRef = it
        }
        val localInstance = localConstructor!!.newInstance(
            session ?: throw Util.missingProperty("session", "session", reader),
            body,
            payload,
            attachments,
            mask0,
            null
        )
        return localInstance!!
    }

    @Suppress("DEPRECATION")
    override fun `toJson`(writer: JsonWriter, `value`: KusChatMessageNetworkPostBody?) {
        // Callers that may hold null must use nullSafe, which handles null before this method
        // runs.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("session")
        this.stringAdapter.toJson(writer, value.session)
        writer.name("body")
        this.nullableStringAdapter.toJson(writer, value.body)
        writer.name("payload")
        this.nullableStringAdapter.toJson(writer, value.payload)
        writer.name("attachments")
        this.nullableListOfStringAdapter.toJson(writer, value.attachments)
        writer.endObject()
    }

    public override fun toString(): String {
        // Capacity 51 is exactly the length of the built text.
        val stringBuilder: StringBuilder = StringBuilder(51)
        stringBuilder.append("GeneratedJsonAdapter(").append("KusChatMessageNetworkPostBody")
            .append(')')
        return stringBuilder.toString()
    }
}
