/*
 * Converts KusListMessageTemplate to and from a JSON object with the keys "body" and "actions". It
 * parses the actions with a list-of-KusKObjectAction adapter taken from the given Moshi. fromJson
 * collects each known key into a local, skips any other key with its value, and builds the
 * template only after endObject, so both keys are required and neither may be null. toJson writes
 * both keys in a fixed order and rejects a null template.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusListMessageTemplateJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusListMessageTemplate>() {
  /**
   * selectName returns 0 for "body" and 1 for "actions", and the when branches in fromJson depend
   * on that order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("body", "actions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "body")

  private val listOfKusKObjectActionAdapter: JsonAdapter<List<KusKObjectAction>> =
      moshi.adapter<List<KusKObjectAction>>(Types.newParameterizedType(List::class.java,
      KusKObjectAction::class.java), emptySet(), "actions")

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("KusListMessageTemplate").append(')')
  }

  override fun fromJson(reader: JsonReader): KusListMessageTemplate {
    var body: String? = null
    var actions: List<KusKObjectAction>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws unexpectedNull here, while an absent key is caught only
        // after the loop; a repeated key keeps the last value read.
        0 -> body = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("body", "body", reader)
        1 -> actions = listOfKusKObjectActionAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("actions", "actions", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example {"body":"hi"} gets through the loop but throws missingProperty for actions here.
    return KusListMessageTemplate(
        body = body ?: throw Util.missingProperty("body", "body", reader),
        actions = actions ?: throw Util.missingProperty("actions", "actions", reader)
    )
  }

  /**
   * Throws rather than writing JSON null, so nullable use needs the adapter from nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: KusListMessageTemplate?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("body")
    stringAdapter.toJson(writer, value.body)
    writer.name("actions")
    listOfKusKObjectActionAdapter.toJson(writer, value.actions)
    writer.endObject()
  }
}
