/*
 * Turns a KusSatisfactionResponse into a JSON object and back, with all four keys optional.
 * Reading hands each known key to its own delegate adapter and clears one bit per key seen. It
 * then builds the object through Kotlin's default-arguments constructor, found by reflection, so
 * keys missing from the JSON take the class's declared defaults. That constructor is looked up on
 * the first read and kept in constructorRef for later reads. Writing always emits all four keys in
 * a fixed order.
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

internal class KusSatisfactionResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSatisfactionResponse>() {
  /**
   * selectName returns a position in this list, so the order here must match the branches 0 to 3
   * in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "answers", "rating",
      "scheduledFor")

  private val nullableKusSatisfactionStatusAdapter: JsonAdapter<KusSatisfactionStatus?> =
      moshi.adapter(KusSatisfactionStatus::class.java, emptySet(), "status")

  private val nullableListOfKusSatisfactionAnswerAdapter:
      JsonAdapter<List<KusSatisfactionAnswer>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, KusSatisfactionAnswer::class.java),
      emptySet(), "answers")

  /**
   * The boxed Integer type lets a JSON null come back as null instead of failing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "rating")

  // The qualifier on this field is read back by name to build the adapter.
  @field:KusOptionalDate
  private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, Types.getFieldJsonQualifierAnnotations(javaClass,
      "nullableLongAtKusOptionalDateAdapter"), "scheduledFor")

  /**
   * Concurrent first reads may each look up the constructor; whichever stores last wins, and both
   * looked up the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<KusSatisfactionResponse>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("KusSatisfactionResponse").append(')') }

  override fun fromJson(reader: JsonReader): KusSatisfactionResponse {
    var status: KusSatisfactionStatus? = null
    var answers: List<KusSatisfactionAnswer>? = null
    var rating: Int? = null
    var scheduledFor: Long? = null
    // A cleared bit marks a property that was present in the JSON; set bits use the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          status = nullableKusSatisfactionStatusAdapter.fromJson(reader)
          // A key that is present with a JSON null still clears its bit, so the null is passed on
          // instead of the default. Example: if only "rating" appears, mask0 goes from -1 to -5
          // (bit 2 cleared), and status, answers and scheduledFor take their defaults.
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          answers = nullableListOfKusSatisfactionAnswerAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          rating = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          scheduledFor = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The parameter list is the four properties, then the Int mask and the marker type. If the
    // class's properties change, this list must change with them, or the lookup throws
    // NoSuchMethodException.
    val localConstructor: Constructor<KusSatisfactionResponse> = this.constructorRef ?:
        KusSatisfactionResponse::class.java.getDeclaredConstructor(KusSatisfactionStatus::class.java,
        List::class.java, Int::class.javaObjectType, Long::class.javaObjectType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The trailing null fills the marker parameter.
    return localConstructor.newInstance(
        status,
        answers,
        rating,
        scheduledFor,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusSatisfactionResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableKusSatisfactionStatusAdapter.toJson(writer, value.status)
    writer.name("answers")
    nullableListOfKusSatisfactionAnswerAdapter.toJson(writer, value.answers)
    writer.name("rating")
    nullableIntAdapter.toJson(writer, value.rating)
    writer.name("scheduledFor")
    nullableLongAtKusOptionalDateAdapter.toJson(writer, value.scheduledFor)
    writer.endObject()
  }
}
