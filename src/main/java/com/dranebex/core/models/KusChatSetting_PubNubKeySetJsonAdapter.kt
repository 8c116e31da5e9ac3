/*
 * Converts the PubNub key pair between JSON and KusChatSetting.PubNubKeySet with Moshi. fromJson
 * walks the object once, matches each key against the options table and reads both values through
 * one shared String adapter, then builds the set. toJson writes both keys back in the same order.
 * Both keys are required and must not be null.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class KusChatSetting_PubNubKeySetJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusChatSetting.PubNubKeySet>() {
  private val options: JsonReader.Options = JsonReader.Options.of("publishKey", "subscribeKey")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "publishKey")

  /**
   * The capacity 49 is the exact length of the result: 21 characters of prefix, 27 of type name
   * and one closing parenthesis.
   */
  public override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("KusChatSetting.PubNubKeySet").append(')') }

  public override fun fromJson(reader: JsonReader): KusChatSetting.PubNubKeySet {
    var publishKey: String? = null
    var subscribeKey: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for either key throws here, while an absent key is only detected after the
        // loop ends.
        0 -> publishKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publishKey",
            "publishKey", reader)
        1 -> subscribeKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subscribeKey",
            "subscribeKey", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KusChatSetting.PubNubKeySet(
        publishKey = publishKey ?: throw Util.missingProperty("publishKey", "publishKey", reader),
        subscribeKey = subscribeKey ?: throw Util.missingProperty("subscribeKey", "subscribeKey",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusChatSetting.PubNubKeySet?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("publishKey")
    stringAdapter.toJson(writer, value.publishKey)
    writer.name("subscribeKey")
    stringAdapter.toJson(writer, value.subscribeKey)
    writer.endObject()
  }
}
