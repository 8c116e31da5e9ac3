/*
 * Reads and writes KusMessageAction as a JSON object with the keys displayText, value and
 * valueType. Parsing collects each key into a nullable local, then builds the object through
 * Kotlin's default-argument constructor, found by reflection. An absent valueType therefore falls
 * back to the class default, while an absent displayText or value throws. Writing always emits all
 * three keys.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusMessageActionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusMessageAction>() {
  private val options: JsonReader.Options = JsonReader.Options.of("displayText", "value",
      "valueType")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "displayText")

  @Volatile
  private var constructorRef: Constructor<KusMessageAction>? = null

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("KusMessageAction").append(')') }

  public override fun fromJson(reader: JsonReader): KusMessageAction {
    var displayText: String? = null
    var value_: String? = null
    var valueType: String? = null
    // The default-argument constructor uses a parameter's default wherever its bit is set; -1
    // starts with every bit set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          displayText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayText",
              "displayText", reader)
        }
        1 -> {
          value_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value_", "value",
              reader)
        }
        2 -> {
          valueType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("valueType",
              "valueType", reader)
          // Clearing bit 2, the third parameter, keeps the parsed valueType. Input without
          // valueType leaves mask0 at -1, so the constructor receives null yet substitutes "text".
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    var constructorRef = constructorRef
    if (constructorRef == null) {
      // The signature is the three String parameters, then the int mask, then the marker type that
      // selects the default-argument constructor.
      constructorRef = KusMessageAction::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructorRef
    }
    val result = constructorRef.newInstance(
        displayText ?: throw Util.missingProperty("displayText", "displayText", reader),
        value_ ?: throw Util.missingProperty("value_", "value", reader),
        valueType,
        mask0,
        null
    )
    return result
  }

  public override fun toJson(writer: JsonWriter, value: KusMessageAction?): Unit {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("displayText")
    stringAdapter.toJson(writer, value.displayText)
    writer.name("value")
    stringAdapter.toJson(writer, value.value)
    writer.name("valueType")
    stringAdapter.toJson(writer, value.valueType)
    writer.endObject()
  }
}
