/*
 * Converts KusMLLMessageTemplate to and from a JSON object whose "body" is a string and whose
 * "actions" is a nested object parsed by the KusMLLTree adapter from the given Moshi. fromJson
 * accepts the two keys in any order and skips unknown keys. It constructs the template only after
 * the object closes: a null value for either key throws at once, and a missing key throws after
 * the loop. toJson writes body, then actions, and rejects a null template.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusMLLMessageTemplateJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusMLLMessageTemplate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("body", "actions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "body")

  private val kusMLLTreeAdapter: JsonAdapter<KusMLLTree> = moshi.adapter<KusMLLTree>(KusMLLTree::
      class.java, emptySet(), "actions")

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("KusMLLMessageTemplate").append(')')
  }

  override fun fromJson(reader: JsonReader): KusMLLMessageTemplate {
    var body: String? = null
    var actions: KusMLLTree? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> body = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("body", "body", reader)
        1 -> actions = kusMLLTreeAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("actions", "actions", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example {"actions":{...}} alone gets through the loop, then throws missingProperty for
    // body here.
    return KusMLLMessageTemplate(
        body = body ?: throw Util.missingProperty("body", "body", reader),
        actions = actions ?: throw Util.missingProperty("actions", "actions", reader)
    )
  }

  /**
   * Throws rather than writing JSON null; callers that need null support must use the adapter
   * returned by nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: KusMLLMessageTemplate?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("body")
    stringAdapter.toJson(writer, value.body)
    writer.name("actions")
    kusMLLTreeAdapter.toJson(writer, value.actions)
    writer.endObject()
  }
}
