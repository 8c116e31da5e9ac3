/*
 * Moshi adapter that reads and writes KusSchedule JSON. It builds one delegate adapter per
 * property type from the supplied Moshi instance. fromJson collects each known key into a nullable
 * local, skips any unknown key, and then builds the schedule only if name, hours, timezone and the
 * "default" flag were all present. toJson writes all seven property names in a fixed order, with
 * the enabled property written under the key "default".
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusScheduleJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSchedule>() {
  /**
   * The position of each key here is the index that selectName returns, so the branches in
   * fromJson must follow this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "name", "hours",
      "timezone", "default", "holidays")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "rawJson")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Describes the full nested type so that JSON such as {"1": [[540, 1020]]} decodes to weekday 1
   * with a single slot.
   */
  private val mapOfIntListOfListOfIntAdapter: JsonAdapter<Map<Int, List<List<Int>>>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, Int::class.javaObjectType,
      Types.newParameterizedType(List::class.java,
      Types.newParameterizedType(List::class.java, Int::class.javaObjectType))), emptySet(),
      "hours")

  /**
   * The last argument is only a property name. Booleans decode through this adapter and are
   * checked for null by hand.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "enabled")

  private val nullableListOfKusHolidayAdapter: JsonAdapter<List<KusSchedule.KusHoliday>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, KusSchedule.KusHoliday::class.java),
      emptySet(), "holidays")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("KusSchedule").append(')')
    }

  override fun fromJson(reader: JsonReader): KusSchedule {
    var id: String? = null
    var rawJson: Any? = null
    var name: String? = null
    var hours: Map<Int, List<List<Int>>>? = null
    var timezone: String? = null
    var enabled: Boolean? = null
    var holidays: List<KusSchedule.KusHoliday>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for keys that are not in options.
      when (reader.selectName(options)) {
        0 -> id = nullableStringAdapter.fromJson(reader)
        1 -> rawJson = nullableAnyAdapter.fromJson(reader)
        2 -> {
          name = stringAdapter.fromJson(reader)
          // An explicit JSON null for a required property fails at once with unexpectedNull. An
          // absent key is caught after the loop instead.
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        3 -> {
          hours = mapOfIntListOfListOfIntAdapter.fromJson(reader)
          if (hours == null) {
            throw Util.unexpectedNull("hours", "hours", reader)
          }
        }
        4 -> {
          timezone = stringAdapter.fromJson(reader)
          if (timezone == null) {
            throw Util.unexpectedNull("timezone", "timezone", reader)
          }
        }
        // The JSON key is "default", but the error names the Kotlin property enabled first.
        5 -> {
          val value_ = booleanAdapter.fromJson(reader)
          if (value_ == null) {
            throw Util.unexpectedNull("enabled", "default", reader)
          } else {
            enabled = value_
          }
        }
        // holidays, id and rawJson are optional and remain null when absent or null.
        6 -> holidays = nullableListOfKusHolidayAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // Required properties are checked in this order, so only the first missing one is reported.
    if (name == null) {
      throw Util.missingProperty("name", "name", reader)
    } else if (hours == null) {
      throw Util.missingProperty("hours", "hours", reader)
    } else if (timezone == null) {
      throw Util.missingProperty("timezone", "timezone", reader)
    } else if (enabled == null) {
      throw Util.missingProperty("enabled", "default", reader)
    } else {
      return KusSchedule(
          id = id,
          rawJson = rawJson,
          name = name,
          hours = hours,
          timezone = timezone,
          enabled = enabled,
          holidays = holidays
      )
    }
  }

  /**
   * A null schedule is rejected. The message suggests nullSafe() for callers that need nulls
   * written.
   */
  override fun toJson(writer: JsonWriter, value: KusSchedule?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)

    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value.rawJson)

    writer.name("name")
    stringAdapter.toJson(writer, value.name)

    writer.name("hours")
    mapOfIntListOfListOfIntAdapter.toJson(writer, value.hours)

    writer.name("timezone")
    stringAdapter.toJson(writer, value.timezone)

    // Writes the enabled flag back under "default", so the output can be read again by fromJson.
    writer.name("default")
    booleanAdapter.toJson(writer, value.enabled)

    writer.name("holidays")
    nullableListOfKusHolidayAdapter.toJson(writer, value.holidays)

    writer.endObject()
  }
}
