/*
 * Converts KusTrackingToken to and from JSON through Moshi. fromJson reads each known key into a
 * local and clears a mask bit for each defaulted parameter whose key appeared. It passes the
 * values and the mask to a constructor found by reflection and cached in constructorRef, so absent
 * keys take the class's defaults. Only token is required, and toJson writes the seven keys in a
 * fixed order.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class KusTrackingTokenJsonAdapter(moshi: Moshi) : JsonAdapter<KusTrackingToken>() {
  /**
   * Positions 0 to 6 match both the when branches and the constructor's parameter order, and the
   * mask bits depend on that order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "customerId",
      "trackingId", "token", "verified", "isSharedPref")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  /**
   * Any has no fixed shape, so rawJson takes whatever JSON value appears, such as a map, list,
   * string, number or boolean.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "rawJson")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "verified")

  @Volatile
  private var constructorRef: Constructor<KusTrackingToken>? = null

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("KusTrackingToken").append(')')
      }

  public override fun fromJson(reader: JsonReader): KusTrackingToken {
    var id: String? = null
    var rawJson: Any? = null
    var customerId: String? = null
    var trackingId: String? = null
    var token: String? = null
    var verified: Boolean? = false
    var isSharedPref: Boolean? = false

    // Example: {"token":"t","verified":true} clears only bit 5, giving 0xffffffdf. id, rawJson,
    // customerId, trackingId and isSharedPref then take their defaults, and verified keeps true.
    // Bit 4 is never cleared because token has no default.
    var mask: Int = 0xffffffff.toInt()
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Nullable fields accept an explicit JSON null and still clear their bit, so that null
          // reaches the constructor as given.
          id = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          rawJson = nullableAnyAdapter.fromJson(reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          customerId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          trackingId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          // A null token throws at once, and a missing one throws after the object has been read.
          token = stringAdapter.fromJson(reader)
          if (token == null) {
            throw Util.unexpectedNull("token", "token", reader)
          }
        }
        5 -> {
          // verified and isSharedPref reject JSON null even though their locals start at false.
          verified = booleanAdapter.fromJson(reader)
          if (verified == null) {
            throw Util.unexpectedNull("verified", "verified", reader)
          }

          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          isSharedPref = booleanAdapter.fromJson(reader)
          if (isSharedPref == null) {
            throw Util.unexpectedNull("isSharedPref", "isSharedPref", reader)
          }

          mask = mask and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reflectively invoke the synthetic defaults constructor
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<KusTrackingToken> = this.constructorRef ?:
        KusTrackingToken::class.java.getDeclaredConstructor(String::class.java, Any::class.java,
        String::class.java, String::class.java, String::class.java, Boolean::class.java,
        Boolean::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    // The argument order must mirror the options order; the final null fills the marker parameter.
    return localConstructor.newInstance(
        id,
        rawJson,
        customerId,
        trackingId,
        token ?: throw Util.missingProperty("token", "token", reader),
        verified,
        isSharedPref,
        mask,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusTrackingToken?) {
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
    writer.name("token")
    stringAdapter.toJson(writer, value.token)
    writer.name("verified")
    booleanAdapter.toJson(writer, value.verified)
    writer.name("isSharedPref")
    booleanAdapter.toJson(writer, value.isSharedPref)
    writer.endObject()
  }
}
