/*
 * Converts KusVolumeControlSetting to and from a JSON object with one optional string field,
 * customWaitMessage. Reading walks the object's names, matches each against the options table,
 * reads a match through the nullable string adapter and drops any other name with its value.
 * Writing always names the field, passing a null message to that adapter.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class KusVolumeControlSettingJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusVolumeControlSetting>() {

    private val options: JsonReader.Options = JsonReader.Options.of("customWaitMessage")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "customWaitMessage")

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("KusVolumeControlSetting").append(')')
    }

    override fun fromJson(reader: JsonReader): KusVolumeControlSetting {
        var customWaitMessageValue: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null and an absent key both leave the message null; if the key repeats,
                // the last value read wins.
                0 -> customWaitMessageValue = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value has to be consumed too, or the next selectName would land on it
                    // instead of on a name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KusVolumeControlSetting(customWaitMessage = customWaitMessageValue)
    }

    override fun toJson(writer: JsonWriter, value: KusVolumeControlSetting?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("customWaitMessage")
        nullableStringAdapter.toJson(writer, value.customWaitMessage)
        writer.endObject()
    }
}
