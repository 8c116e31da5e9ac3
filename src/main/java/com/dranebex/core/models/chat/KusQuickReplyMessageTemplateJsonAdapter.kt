/*
 * Converts KusQuickReplyMessageTemplate to and from a JSON object with "body" and "actions" keys.
 * Reading stores each known key in a nullable local and skips any other key, so key order does not
 * matter. It builds the object only after the JSON object is closed. Writing emits both keys in a
 * fixed order. The nested adapters are taken from the supplied Moshi instance once, at
 * construction.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class KusQuickReplyMessageTemplateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusQuickReplyMessageTemplate>() {
    /**
     * The indexes match the when branches in fromJson: 0 is body and 1 is actions.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("body", "actions")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "body")

    private val listOfKusMessageActionAdapter: JsonAdapter<List<KusMessageAction>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, KusMessageAction::class.java),
            emptySet(), "actions")

    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("KusQuickReplyMessageTemplate").append(')')
    }

    override fun fromJson(reader: JsonReader): KusQuickReplyMessageTemplate {
        var body: String? = null
        var actions: List<KusMessageAction>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails here, and a repeated key overwrites the earlier
                // value.
                0 -> body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
                    reader)

                1 -> actions = listOfKusMessageActionAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("actions", "actions", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the input fails here as a missing property; for example, {"body":"hi"}
        // throws for actions.
        return KusQuickReplyMessageTemplate(
            body = body ?: throw Util.missingProperty("body", "body", reader),
            actions = actions ?: throw Util.missingProperty("actions", "actions", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusQuickReplyMessageTemplate?) {
        // Null values are rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("body")
        stringAdapter.toJson(writer, value.body)
        writer.name("actions")
        listOfKusMessageActionAdapter.toJson(writer, value.actions)
        writer.endObject()
    }
}
