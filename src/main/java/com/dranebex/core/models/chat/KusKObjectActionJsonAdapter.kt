/*
 * Reads and writes KusKObjectAction JSON through Moshi String adapters, matching the five field
 * names by index. fromJson collects fields into locals, then builds the object through the data
 * class's synthetic default-argument constructor, whose int mask tells it whether to keep the
 * parsed valueType or use its "kobject" default. That constructor is found by reflection on first
 * use and cached for later calls. toJson always emits the five names in declaration order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusKObjectActionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusKObjectAction>() {
    /**
     * Position in this list is the selectName result handled in fromJson, so reordering it
     * requires renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("titleText", "detailsText",
        "imageUrl", "value", "valueType")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "titleText")

    /**
     * Passes JSON null through as Kotlin null, unlike stringAdapter, whose null result triggers
     * unexpectedNull.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "detailsText")

    @Volatile
    private var constructorRef: Constructor<KusKObjectAction>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("KusKObjectAction").append(')')
    }

    override fun fromJson(reader: JsonReader): KusKObjectAction {
        var titleText: String? = null
        var detailsText: String? = null
        var imageUrl: String? = null
        var value: String? = null
        var valueType: String? = null
        // Each set bit asks the synthetic constructor to use a parameter's default; only bit 4
        // (valueType) has one, so the other bits have no effect.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys and their values are skipped rather than rejected.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> titleText = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("titleText", "titleText", reader)
                1 -> detailsText = this.nullableStringAdapter.fromJson(reader)
                2 -> imageUrl = this.nullableStringAdapter.fromJson(reader)
                3 -> value = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("value_", "value", reader)
                4 -> {
                    valueType = this.stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("valueType", "valueType", reader)
                    // Clear the default bit so the constructor keeps the parsed valueType
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // Parameters are the five properties, the default mask and a marker type that keeps this
        // signature distinct from the primary constructor.
        val localConstructor: Constructor<KusKObjectAction> = this.constructorRef ?:
                    KusKObjectAction::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
        // A missing titleText or value fails here, after the whole object is read, while an absent
        // detailsText or imageUrl stays null. Example: {"titleText":"A","value":"1"} leaves mask0
        // at -1, so the null valueType passed in is replaced by "kobject".
        return localConstructor.newInstance(
            titleText ?: throw Util.missingProperty("titleText", "titleText", reader),
            detailsText,
            imageUrl,
            value ?: throw Util.missingProperty("value_", "value", reader),
            valueType,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusKObjectAction?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("titleText")
        this.stringAdapter.toJson(writer, value.titleText)
        writer.name("detailsText")
        this.nullableStringAdapter.toJson(writer, value.detailsText)
        writer.name("imageUrl")
        this.nullableStringAdapter.toJson(writer, value.imageUrl)
        writer.name("value")
        this.stringAdapter.toJson(writer, value.value)
        writer.name("valueType")
        this.stringAdapter.toJson(writer, value.valueType)
        writer.endObject()
    }
}
