/*
 * Converts KusSatisfactionNetworkPostBody to and from a JSON object with the keys answers, rating
 * and submittedAt, handing each value to a Moshi adapter built once in the constructor. Reading
 * collects the fields and records in a bit mask which keys appeared. It then builds the object
 * through the Kotlin defaults constructor, so absent keys take the class defaults. Writing emits
 * all three keys in a fixed order.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusSatisfactionNetworkPostBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSatisfactionNetworkPostBody>() {
  /**
   * Looked up on the first fromJson call and reused after that; volatile so that a value stored by
   * one thread is seen by others.
   */
  @Volatile
  private var constructorRef: Constructor<KusSatisfactionNetworkPostBody>? = null

  /**
   * selectName returns the index in this list, so the order here must match the 0, 1 and 2
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("answers", "rating", "submittedAt")

  private val nullableListOfKusSatisfactionAnswerAdapter:
      JsonAdapter<List<KusSatisfactionAnswer>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
      KusSatisfactionAnswer::class.java), emptySet(), "answers")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "rating")

  /**
   * The qualifier is read back from this field by its name, so Moshi supplies the Long adapter
   * registered for KusOptionalDate; renaming the field would break that lookup.
   */
  @KusOptionalDate
  private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "nullableLongAtKusOptionalDateAdapter"),
      "submittedAt")

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("KusSatisfactionNetworkPostBody").append(')') }

  override fun fromJson(reader: JsonReader): KusSatisfactionNetworkPostBody {
    var answers: List<KusSatisfactionAnswer>? = null
    var rating: Int? = null
    var submittedAt: Long? = null
    // Every bit starts set, which means use the default, and each key read clears its own bit. For
    // example, reading only rating leaves -3, so answers and submittedAt fall back to their
    // defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          answers = nullableListOfKusSatisfactionAnswerAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          rating = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          submittedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<KusSatisfactionNetworkPostBody> = this.constructorRef ?:
        KusSatisfactionNetworkPostBody::class.java.getDeclaredConstructor(List::class.java,
        Int::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The mask tells the defaults constructor which arguments to replace with defaults, and the
    // trailing null fills its marker parameter.
    return localConstructor.newInstance(
        answers, 
        rating, 
        submittedAt, 
        mask0, 
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusSatisfactionNetworkPostBody?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null fields are still passed to their adapters; whether a null key appears in the output
    // depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("answers")
    nullableListOfKusSatisfactionAnswerAdapter.toJson(writer, value.answers)
    writer.name("rating")
    nullableIntAdapter.toJson(writer, value.rating)
    writer.name("submittedAt")
    nullableLongAtKusOptionalDateAdapter.toJson(writer, value.submittedAt)
    writer.endObject()
  }
}
