/*
 * Converts KusKbDeflectMessageTemplate to and from JSON using only body, actions and followupText.
 * articles is @Transient, so it is never read or written; fromJson passes null for it with an
 * all-ones mask, making the synthetic constructor substitute the emptyList default. The reflected
 * constructor is cached in constructorRef after its first lookup.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusKbDeflectMessageTemplateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusKbDeflectMessageTemplate>() {
    private val options: JsonReader.Options = JsonReader.Options.of("body", "actions",
        "followupText")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "body")

    /**
     * Parameterized List<KusMessageAction> type, so each element is decoded by whatever adapter
     * Moshi resolves for KusMessageAction.
     */
    private val listOfKusMessageActionAdapter: JsonAdapter<List<KusMessageAction>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, KusMessageAction::class.java),
            emptySet(), "actions")

    @Volatile
    private var constructorRef: Constructor<KusKbDeflectMessageTemplate>? = null

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("KusKbDeflectMessageTemplate").append(')')
    }

    override fun fromJson(reader: JsonReader): KusKbDeflectMessageTemplate {
        var body: String? = null
        var actions: List<KusMessageAction>? = null
        var followupText: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // An "articles" key in the input lands here and is discarded, along with any
                    // other unknown key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> body = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("body", "body", reader)
                1 -> actions = this.listOfKusMessageActionAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("actions", "actions", reader)
                2 -> followupText = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("followupText", "followupText", reader)
            }
        }
        reader.endObject()
        // List::class.java appears twice, for actions and then articles, matching the primary
        // constructor's parameter order before the int mask and marker.
        val localConstructor: Constructor<KusKbDeflectMessageTemplate> =
            this.constructorRef ?: KusKbDeflectMessageTemplate::class.java.getDeclaredConstructor(
                String::class.java, List::class.java, List::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        // Example: {"body":"Hi","actions":[],"followupText":"More?"} yields articles = emptyList()
        // because the constant -1 mask sets the articles bit, and a missing required key throws
        // missingProperty here.
        return localConstructor.newInstance(
            body ?: throw Util.missingProperty("body", "body", reader),
            actions ?: throw Util.missingProperty("actions", "actions", reader),
            null,
            followupText ?: throw Util.missingProperty("followupText", "followupText", reader),
            -1,
            null
        )
    }

    /**
     * Articles are not written, so a toJson then fromJson round trip resets them to empty.
     */
    override fun toJson(writer: JsonWriter, value: KusKbDeflectMessageTemplate?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("body")
        this.stringAdapter.toJson(writer, value.body)
        writer.name("actions")
        this.listOfKusMessageActionAdapter.toJson(writer, value.actions)
        writer.name("followupText")
        this.stringAdapter.toJson(writer, value.followupText)
        writer.endObject()
    }
}
