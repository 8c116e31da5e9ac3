/*
 * Converts knowledge-base category objects to and from JSON with Moshi. fromJson matches each key
 * against the options table and reads its value with the adapter for that field's type. It also
 * records in a bit mask which defaulted parameters were present. It then calls the class's
 * default-arguments constructor, which it finds by reflection and caches. toJson writes the fields
 * back under the same key names.
 */
package com.dranebex.core.models.kb

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusKbCategoryJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KusKbCategory>() {

    /**
     * The index of each name is what selectName returns, so it must match its branch in fromJson.
     * subcategories and articles have no key, so they are never read or written.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "id", "title", "description", "disabled", "positions", "categoryPositions", "parent",
            "createdAt", "updatedAt", "published", "deleted", "rawJson")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "title")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "disabled")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "positions")

    /**
     * getFieldJsonQualifierAnnotations reads the KusDate annotation on this field, so Moshi
     * returns the adapter registered for that qualifier instead of a plain Long adapter. Both
     * timestamps share it.
     */
    @field:KusDate
    private val longAtKusDateAdapter: JsonAdapter<Long> =
            moshi.adapter(Long::class.javaPrimitiveType!!,
                    Types.getFieldJsonQualifierAnnotations(javaClass, "longAtKusDateAdapter"),
                    "createdAt")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "published")

    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java,
            emptySet(), "rawJson")

    @Volatile
    private var constructorRef: Constructor<KusKbCategory>? = null

    override fun toString(): String {
        // 35 is the exact result length: 21 characters of prefix, 13 of class name and one closing
        // parenthesis.
        return buildString(35) {
            append("GeneratedJsonAdapter(").append("KusKbCategory").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): KusKbCategory {
        // Each cleared bit tells the default-arguments constructor that the parameter was read from JSON
        var mask0 = -1
        reader.beginObject()

        // Each local starts as null, so after the loop a null means the key was absent or held
        // JSON null.
        var id: String? = null
        var title: String? = null
        var description: String? = null
        var disabled: Boolean? = null
        var positions: List<String>? = null
        var categoryPositions: List<String>? = null
        var parent: String? = null
        var createdAt: Long? = null
        var updatedAt: Long? = null
        var published: Boolean? = null
        var deleted: Boolean? = null
        var rawJson: Any? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName leaves an unmatched name unread, so the name is skipped before
                    // its value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // A JSON null for id is rejected. An absent id instead keeps bit 0 set, and
                    // the constructor falls back to an empty string.
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                    // Bit n stands for constructor parameter n. Clearing bit 0 makes the
                    // constructor use the id that was read instead of its default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> title = nullableStringAdapter.fromJson(reader)
                2 -> description = nullableStringAdapter.fromJson(reader)
                3 -> {
                    disabled = nullableBooleanAdapter.fromJson(reader)
                    // Clears bit 3 even when the value read is null, so a JSON null is kept rather
                    // than replaced by the false default.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    positions = listOfStringAdapter.fromJson(reader)
                    // positions has no default. A JSON null fails here, and an absent key fails
                    // later as a missing property.
                    if (positions == null) {
                        throw Util.unexpectedNull("positions", "positions", reader)
                    }
                }
                5 -> {
                    categoryPositions = listOfStringAdapter.fromJson(reader)
                    if (categoryPositions == null) {
                        throw Util.unexpectedNull("categoryPositions", "categoryPositions", reader)
                    }
                }
                6 -> parent = nullableStringAdapter.fromJson(reader)
                7 -> {
                    // The Elvis throw rejects a JSON null for a timestamp. An absent timestamp is
                    // caught at construction.
                    createdAt = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
                }
                8 -> {
                    updatedAt = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
                }
                9 -> {
                    published = booleanAdapter.fromJson(reader)
                    if (published == null) {
                        throw Util.unexpectedNull("published", "published", reader)
                    }
                }
                10 -> {
                    deleted = nullableBooleanAdapter.fromJson(reader)
                    // Clears bit 10. If only id and deleted were read, mask0 ends as 0xfffffbfe.
                    // Bits 11 and 12 stay set, so subcategories and articles take their null
                    // defaults.
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    rawJson = nullableAnyAdapter.fromJson(reader)
                    // Bit 13 is rawJson's position, after the two transient lists in the
                    // constructor's parameter order.
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
            }
        }
        reader.endObject()

        // This signature matches the synthetic default-arguments constructor: the fourteen
        // declared parameters, then the Int mask and the marker type.
        val localConstructor: Constructor<KusKbCategory> = constructorRef ?:
        KusKbCategory::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, Boolean::class.javaObjectType, List::class.java, List::class.java,
                String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType,
                List::class.java, List::class.java, Any::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // Required values that never appeared throw missingProperty here. The two nulls fill the
        // transient lists, and the final null fills the marker parameter.
        return localConstructor.newInstance(
            id,
            title,
            description,
            disabled,
            positions ?: throw Util.missingProperty("positions", "positions", reader),
            categoryPositions ?: throw Util.missingProperty("categoryPositions", "categoryPositions", reader),
            parent,
            createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader),
            updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader),
            published ?: throw Util.missingProperty("published", "published", reader),
            deleted,
            null,
            null,
            rawJson,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusKbCategory?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options table. subcategories and articles are
        // left out, so a round trip through JSON drops them.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("disabled")
        nullableBooleanAdapter.toJson(writer, value.disabled)
        writer.name("positions")
        listOfStringAdapter.toJson(writer, value.positions)
        writer.name("categoryPositions")
        listOfStringAdapter.toJson(writer, value.categoryPositions)
        writer.name("parent")
        nullableStringAdapter.toJson(writer, value.parent)
        writer.name("createdAt")
        longAtKusDateAdapter.toJson(writer, value.createdAt)
        writer.name("updatedAt")
        longAtKusDateAdapter.toJson(writer, value.updatedAt)
        writer.name("published")
        booleanAdapter.toJson(writer, value.published)
        writer.name("deleted")
        nullableBooleanAdapter.toJson(writer, value.deleted)
        writer.name("rawJson")
        nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.endObject()
    }
}
