/*
 * Converts KusSatisfactionForm to and from JSON objects with Moshi, handing each field to an
 * adapter obtained once from the Moshi instance in the constructor. fromJson reads the fields into
 * nullable locals in any key order and skips unknown keys. It rejects explicit nulls for the six
 * non-null fields and records in a bit mask which defaulted fields were present. It then builds
 * the object through the class's synthetic defaults constructor, which it looks up by reflection
 * on first use and caches. toJson writes all eight fields back under the same names in declaration
 * order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress(
    "DEPRECATION", "UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
    "RedundantVisibilityModifier", "LocalVariableName", "RedundantVisibilityModifier",
    "RedundantVisibilityModifier", "RedundantVisibilityModifier", "RedundantVisibilityModifier",
    "RedundantVisibilityModifier", "MemberVisibilityCanBePrivate", "RedundantVisibilityModifier"
)
public class KusSatisfactionFormJsonAdapter(moshi: Moshi) :
        JsonAdapter<KusSatisfactionForm>() {
  /**
   * selectName returns name indexes in this order, so each when branch in fromJson must keep the
   * same position as its name here.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson",
      "name", "enabled", "scale", "introduction", "ratingPrompt", "questions")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "rawJson")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enabled")

  private val kusSatisfactionScaleAdapter: JsonAdapter<KusSatisfactionScale> =
      moshi.adapter(KusSatisfactionScale::class.java, emptySet(), "scale")

  private val listOfKusSatisfactionQuestionAdapter: JsonAdapter<List<KusSatisfactionQuestion>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      KusSatisfactionQuestion::class.java), emptySet(), "questions")

  /**
   * Set on the first fromJson call. It is volatile so that other threads see the stored value;
   * concurrent first calls can at worst each look up the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<KusSatisfactionForm>? = null

  override fun toString(): String = StringBuilder(41).append("GeneratedJsonAdapter(")
      .append("KusSatisfactionForm").append(')').toString()

  public override fun fromJson(reader: JsonReader): KusSatisfactionForm {
    var id: String? = null
    var rawJson: Any? = null
    var name: String? = null
    var enabled: Boolean? = null
    var scale: KusSatisfactionScale? = null
    var introduction: String? = null
    var ratingPrompt: String? = null
    var questions: List<KusSatisfactionQuestion>? = null
    // Every bit starts set, meaning use the default. Reading id clears bit 0 and reading rawJson
    // clears bit 1. For example, if only id is present the mask is 0xFFFFFFFE, so rawJson takes
    // its default while id keeps the parsed value, even if that value is null.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffeL.toInt()
        }
        1 -> {
          rawJson = nullableAnyAdapter.fromJson(reader)
          mask = mask and 0xfffffffdL.toInt()
        }
        // Non-null fields have no mask bit. A JSON null throws unexpectedNull here, while an
        // absent key is caught later by missingProperty.
        2 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        3 -> {
          enabled = booleanAdapter.fromJson(reader)
          if (enabled == null) {
            throw Util.unexpectedNull("enabled", "enabled", reader)
          }
        }
        4 -> {
          scale = kusSatisfactionScaleAdapter.fromJson(reader)
          if (scale == null) {
            throw Util.unexpectedNull("scale", "scale", reader)
          }
        }
        5 -> {
          introduction = stringAdapter.fromJson(reader)
          if (introduction == null) {
            throw Util.unexpectedNull("introduction", "introduction", reader)
          }
        }
        6 -> {
          ratingPrompt = stringAdapter.fromJson(reader)
          if (ratingPrompt == null) {
            throw Util.unexpectedNull("ratingPrompt", "ratingPrompt", reader)
          }
        }
        7 -> {
          questions = listOfKusSatisfactionQuestionAdapter.fromJson(reader)
          if (questions == null) {
            throw Util.unexpectedNull("questions", "questions", reader)
          }
        }
      }
    }
    reader.endObject()
    // The constructor that takes the eight properties plus an Int mask and a marker argument is
    // the one Kotlin generates for default values. It lets fromJson leave out id and rawJson
    // without repeating their defaults.
    val localConstructor: Constructor<KusSatisfactionForm>? = this.constructorRef
    return if (localConstructor == null) {
      val constructorLocal = KusSatisfactionForm::class.java.getDeclaredConstructor(String::class.java,
          Any::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          KusSatisfactionScale::class.java, String::class.java, String::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructorLocal
      constructorLocal
    } else {
      localConstructor
    }.newInstance(id,
        rawJson,
        name ?: throw Util.missingProperty("name", "name", reader),
        enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
        scale ?: throw Util.missingProperty("scale", "scale", reader),
        introduction ?: throw Util.missingProperty("introduction", "introduction", reader),
        ratingPrompt ?: throw Util.missingProperty("ratingPrompt", "ratingPrompt", reader),
        questions ?: throw Util.missingProperty("questions", "questions", reader),
        mask,
        null)
  }

  /**
   * Requires a non-null value; wrap the adapter with nullSafe to accept null. id and rawJson are
   * written even when null, and whether those nulls appear in the output depends on the writer's
   * serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: KusSatisfactionForm?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value_.rawJson)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("scale")
    kusSatisfactionScaleAdapter.toJson(writer, value_.scale)
    writer.name("introduction")
    stringAdapter.toJson(writer, value_.introduction)
    writer.name("ratingPrompt")
    stringAdapter.toJson(writer, value_.ratingPrompt)
    writer.name("questions")
    listOfKusSatisfactionQuestionAdapter.toJson(writer, value_.questions)
    writer.endObject()
  }
}
