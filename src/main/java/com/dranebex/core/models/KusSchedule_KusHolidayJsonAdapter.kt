/*
 * Converts a KusSchedule.KusHoliday to and from a JSON object with keys name, startDate, endDate
 * and enabled through Moshi. fromJson reads the object key by key and records in a bit mask which
 * of the two date parameters appeared. It then builds the holiday through a constructor found by
 * reflection and cached in constructorRef. Both dates use the same KusDate-qualified Long adapter
 * in both directions.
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

public class KusSchedule_KusHolidayJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusSchedule.KusHoliday>() {
  /**
   * The order fixes what selectName returns: 0 name, 1 startDate, 2 endDate, 3 enabled, and -1 for
   * any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "startDate", "endDate",
      "enabled")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * The annotation is on this field so that getFieldJsonQualifierAnnotations can read it back by
   * the field's name and ask Moshi for the KusDate-qualified adapter, so the string must match the
   * field name.
   */
  @field:KusDate
  private val longAtKusDateAdapter: JsonAdapter<Long> =
      moshi.adapter(Long::class.java, Types.getFieldJsonQualifierAnnotations(javaClass,
      "longAtKusDateAdapter"), "startDate")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enabled")

  /**
   * Volatile so that a constructor one thread caches is seen by the others; the lookup runs only
   * while this is still null.
   */
  @Volatile
  private var constructorRef: Constructor<KusSchedule.KusHoliday>? = null

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("KusSchedule.KusHoliday").append(')')
      }

  public override fun fromJson(reader: JsonReader): KusSchedule.KusHoliday {
    var name: String? = null
    var startDate: Long? = 0L
    var endDate: Long? = 0L
    var enabled: Boolean? = null

    // A set bit i means parameter i takes its default. Example: JSON with only name, startDate and
    // enabled clears bit 1 and leaves 0xfffffffd, so endDate gets its default.
    var mask: Int = 0xffffffff.toInt()
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A repeated key overwrites the earlier value, and an explicit JSON null throws instead
          // of falling back to a default.
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        1 -> {
          startDate = longAtKusDateAdapter.fromJson(reader)
          if (startDate == null) {
            throw Util.unexpectedNull("startDate", "startDate", reader)
          }

          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          endDate = longAtKusDateAdapter.fromJson(reader)
          if (endDate == null) {
            throw Util.unexpectedNull("endDate", "endDate", reader)
          }

          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          enabled = booleanAdapter.fromJson(reader)
          if (enabled == null) {
            throw Util.unexpectedNull("enabled", "enabled", reader)
          }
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
    val localConstructor: Constructor<KusSchedule.KusHoliday> =
        this.constructorRef ?:
        KusSchedule.KusHoliday::class.java.getDeclaredConstructor(String::class.java,
        Long::class.java, Long::class.java, Boolean::class.java, Int::class.java,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    // name and enabled have no default, so a missing key throws here, after the whole object is
    // read; the trailing null fills the marker parameter.
    return localConstructor.newInstance(
        name ?: throw Util.missingProperty("name", "name", reader),
        // default for parameter startDate
        startDate,
        // default for parameter endDate
        endDate,
        enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
        mask,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusSchedule.KusHoliday?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("startDate")
    longAtKusDateAdapter.toJson(writer, value.startDate)
    writer.name("endDate")
    longAtKusDateAdapter.toJson(writer, value.endDate)
    writer.name("enabled")
    booleanAdapter.toJson(writer, value.enabled)
    writer.endObject()
  }
}
