/*
 * Converts KusIdentifiedCustomer to and from JSON with Moshi. fromJson reads keys in any order
 * into locals and records in a bit mask which defaulted properties were present. It then calls the
 * Kotlin synthetic defaults constructor, found once by reflection and cached, so absent keys take
 * their declared defaults. toJson writes all ten properties in declaration order. Each kind of
 * value goes through its own delegate adapter, and the timestamps go through one that carries the
 * KusDate qualifier.
 */
package com.dranebex.core.models

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class KusIdentifiedCustomerJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusIdentifiedCustomer>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "customerId",
      "trackingId", "email", "externalId", "verified", "verifiedAt", "createdAt", "updatedAt")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "id")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter<Any?>(Any::class.java,
      emptySet(), "rawJson")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "verified")

  @field:KusDate
  private val longAtKusDateAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, Types.getFieldJsonQualifierAnnotations(javaClass, "longAtKusDateAdapter"), "verifiedAt")

  /**
   * Cached defaults constructor; Volatile makes a constructor stored by one thread visible to
   * others, and the lookup only runs while this is still null.
   */
  @Volatile
  private var constructorRef: Constructor<KusIdentifiedCustomer>? = null

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("KusIdentifiedCustomer").append(')') }

  public override fun fromJson(reader: JsonReader): KusIdentifiedCustomer {
    var id: String? = null
    var rawJson: Any? = null
    var customerId: String? = null
    var trackingId: String? = null
    var email: String? = null
    var externalId: String? = null
    var verified: Boolean = false
    var verifiedAt: Long? = null
    var createdAt: Long? = null
    var updatedAt: Long? = null
    // Bit i set means constructor parameter i takes its default; all bits start set, and each
    // present defaulted key clears its bit. Example: JSON with only email and the three dates
    // gives 0xffffffef, so id, rawJson, trackingId, externalId and verified keep their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          rawJson = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        // No mask bit is cleared for customerId because it has no default; an absent key passes
        // null.
        2 -> customerId = nullableStringAdapter.fromJson(reader)
        3 -> {
          trackingId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          externalId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // A JSON null for verified throws rather than falling back to false.
          verified = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("verified",
              "verified", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        // The timestamps have no defaults, so a JSON null throws here and an absent key throws
        // missingProperty when the constructor is called.
        7 -> verifiedAt = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("verifiedAt", "verifiedAt", reader)
        8 -> createdAt = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
        9 -> updatedAt = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST", "UNCHECKED_CAST")
    val localConstructor: Constructor<KusIdentifiedCustomer> = this.constructorRef ?: KusIdentifiedCustomer::class.java.getDeclaredConstructor(String::class.java,
        Any::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
        Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The arguments after the ten properties are the mask and the null DefaultConstructorMarker
    // that the synthetic constructor expects.
    return localConstructor.newInstance(id, rawJson, customerId, trackingId, email, externalId,
        verified, verifiedAt ?: throw Util.missingProperty("verifiedAt", "verifiedAt", reader),
        createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader),
        updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader), mask0, null)
  }

  public override fun toJson(writer: JsonWriter, value: KusIdentifiedCustomer?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value.rawJson)
    writer.name("customerId")
    nullableStringAdapter.toJson(writer, value.customerId)
    writer.name("trackingId")
    nullableStringAdapter.toJson(writer, value.trackingId)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value.email)
    writer.name("externalId")
    nullableStringAdapter.toJson(writer, value.externalId)
    writer.name("verified")
    booleanAdapter.toJson(writer, value.verified)
    writer.name("verifiedAt")
    longAtKusDateAdapter.toJson(writer, value.verifiedAt)
    writer.name("createdAt")
    longAtKusDateAdapter.toJson(writer, value.createdAt)
    writer.name("updatedAt")
    longAtKusDateAdapter.toJson(writer, value.updatedAt)
    writer.endObject()
  }
}
