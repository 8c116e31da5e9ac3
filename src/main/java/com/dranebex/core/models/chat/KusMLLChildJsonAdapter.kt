/*
 * Reads and writes KusMLLChild as a JSON object with "id", "displayName" and "children", recursing
 * into children through a nullable list adapter of the same type. Because id and displayName have
 * default values, fromJson records which of them appeared in a bitmask. It then builds the object
 * through the constructor Kotlin provides for default arguments, found by reflection, so absent
 * keys take the class defaults instead of failing.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusMLLChildJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusMLLChild>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "displayName", "children")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  private val nullableListOfKusMLLChildAdapter: JsonAdapter<List<KusMLLChild>?> =
      moshi.adapter<List<KusMLLChild>?>(Types.newParameterizedType(List::class.java,
      KusMLLChild::class.java), emptySet(), "children")

  /**
   * Caches the constructor so that reflection runs once; concurrent first calls may each look it
   * up and store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<KusMLLChild>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("KusMLLChild").append(')')
  }

  override fun fromJson(reader: JsonReader): KusMLLChild {
    var id: String? = null
    var displayName: String? = null
    var children: List<KusMLLChild>? = null
    // Every bit starts set, meaning "use the default"; reading id clears bit 0 and reading
    // displayName clears bit 1. With only "id" present, mask0 ends as 0xfffffffe, so displayName
    // falls back to an empty string.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          displayName = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("displayName", "displayName", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        // A JSON null and an absent key both leave children null, and no mask bit is cleared for
        // it.
        2 -> children = nullableListOfKusMLLChildAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<KusMLLChild> = this.constructorRef ?:
        KusMLLChild::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
    }
    // The trailing null fills the marker parameter that selects the default-arguments constructor.
    return localConstructor.newInstance(
        id,
        displayName,
        children,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusMLLChild?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("displayName")
    stringAdapter.toJson(writer, value.displayName)
    writer.name("children")
    nullableListOfKusMLLChildAdapter.toJson(writer, value.children)
    writer.endObject()
  }
}
