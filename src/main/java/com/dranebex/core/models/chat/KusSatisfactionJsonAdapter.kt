/*
 * Reads and writes KusSatisfaction as a JSON object that holds only id and rawJson, using adapters
 * taken from Moshi at construction. fromJson requires a non-null id, accepts any rawJson including
 * null, and skips other keys. The object is built through the cached synthetic defaults
 * constructor, which takes six properties, so the four not read from JSON fall back to that
 * constructor's defaults.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress(
    "DEPRECATION", "UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
    "RedundantVisibilityModifier", "LocalVariableName", "RedundantVisibilityModifier",
    "RedundantVisibilityModifier", "RedundantVisibilityModifier", "RedundantVisibilityModifier",
    "RedundantVisibilityModifier", "MemberVisibilityCanBePrivate", "RedundantVisibilityModifier"
)
public class KusSatisfactionJsonAdapter(moshi: Moshi) :
        JsonAdapter<KusSatisfaction>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "rawJson")

  @Volatile
  private var constructorRef: Constructor<KusSatisfaction>? = null

  override fun toString(): String = StringBuilder(37).append("GeneratedJsonAdapter(")
      .append("KusSatisfaction").append(')').toString()

  public override fun fromJson(reader: JsonReader): KusSatisfaction {
    var id: String? = null
    var rawJson: Any? = null
    // Only rawJson clears a bit (bit 1). Bits 2 to 5 stay set, so the 0L and nulls passed below
    // for the third to sixth parameters are replaced by the defaults.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // An explicit null id throws here; a missing id is reported when the constructor arguments
        // are built.
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
        }
        1 -> {
          rawJson = nullableAnyAdapter.fromJson(reader)
          mask = mask and 0xfffffffdL.toInt()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<KusSatisfaction>? = this.constructorRef
    return if (localConstructor == null) {
      val constructorLocal = KusSatisfaction::class.java.getDeclaredConstructor(String::class.java,
          Any::class.java, Long::class.java, KusSatisfactionResponse::class.java,
          KusSatisfactionForm::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructorLocal
      constructorLocal
    } else {
      localConstructor
    }.newInstance(id ?: throw Util.missingProperty("id", "id", reader),
        rawJson,
        0L,
        null,
        null,
        null,
        mask,
        null)
  }

  /**
   * Writes only id and rawJson, so the other four properties are dropped, and a round trip through
   * fromJson resets them to their defaults.
   */
  public override fun toJson(writer: JsonWriter, value_: KusSatisfaction?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value_.rawJson)

    writer.endObject()
  }
}
