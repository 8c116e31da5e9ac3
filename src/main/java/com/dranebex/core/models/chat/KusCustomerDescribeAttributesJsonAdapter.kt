/*
 * Converts KusCustomerDescribeAttributes to and from a JSON object by handing each of its four
 * fields to a Moshi adapter built for that list or map type. Reading records which names appeared
 * in a bit mask and passes it to the Kotlin defaults constructor, found by reflection, so absent
 * fields take the class defaults. Writing names all four fields in declaration order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusCustomerDescribeAttributesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusCustomerDescribeAttributes>() {

    /**
     * Index order here must match the when branches in fromJson: emails 0, phones 1, socials 2,
     * custom 3. selectName returns -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("emails",
            "phones", "socials", "custom")

    private val nullableListOfKusEmailAdapter: JsonAdapter<List<KusEmail>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, KusEmail::class.java),
            emptySet(), "emails")

    private val nullableListOfKusPhoneAdapter: JsonAdapter<List<KusPhone>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, KusPhone::class.java),
            emptySet(), "phones")

    private val nullableListOfKusSocialAdapter: JsonAdapter<List<KusSocial>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, KusSocial::class.java),
            emptySet(), "socials")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "custom")

    /**
     * Cached after the first lookup. Volatile makes the write visible to other threads, and a race
     * only repeats the same reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<KusCustomerDescribeAttributes>? = null

    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("KusCustomerDescribeAttributes").append(')')
    }

    override fun fromJson(reader: JsonReader): KusCustomerDescribeAttributes {
        var emails: List<KusEmail>? = null
        var phones: List<KusPhone>? = null
        var socials: List<KusSocial>? = null
        var custom: Map<String, Any>? = null

        // All bits start set, and each field that is read clears its bit. For example, reading
        // only phones and custom gives -1 and 2.inv() and 8.inv() = -11, so the constructor
        // applies defaults to emails and socials.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null yields null here and still clears the bit, so an explicit null
                    // counts as present. If a name repeats, the last value wins.
                    emails = nullableListOfKusEmailAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    phones = nullableListOfKusPhoneAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    socials = nullableListOfKusSocialAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    custom = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value are discarded so the reader stays positioned at
                    // the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Looks up the signature of the synthetic constructor Kotlin creates for default
        // parameters: the four fields, then the int mask, then the marker type.
        val localConstructor: Constructor<KusCustomerDescribeAttributes> =
        constructorRef ?:
                KusCustomerDescribeAttributes::class.java.getDeclaredConstructor(
                List::class.java, List::class.java, List::class.java,
                Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { constructorRef = it }
        // The trailing null fills the marker parameter. The mask decides which of the passed
        // values are replaced by defaults.
        return localConstructor.newInstance(
                emails,
                phones,
                socials,
                custom,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusCustomerDescribeAttributes?) {
        if (value == null) {
            // Only non-null values are accepted. A nullSafe wrapper is what lets a null be
            // written.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("emails")
        nullableListOfKusEmailAdapter.toJson(writer, value.emails)
        writer.name("phones")
        nullableListOfKusPhoneAdapter.toJson(writer, value.phones)
        writer.name("socials")
        nullableListOfKusSocialAdapter.toJson(writer, value.socials)
        writer.name("custom")
        nullableMapOfStringAnyAdapter.toJson(writer, value.custom)
        writer.endObject()
    }
}
