/*
 * Converts KusChatMessage to and from JSON with Moshi, giving each property to a per-type adapter
 * built once in the constructor from the supplied Moshi. Reading walks the object's keys by index
 * through the options table and stores values in local variables. A bit mask records which
 * properties were read, and the message is built through the synthetic defaults constructor, which
 * is found by reflection and cached. Writing emits the twelve names in a fixed order using the
 * same adapters. Six constructor parameters have no JSON key and are always passed as null with
 * their mask bits left set.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class KusChatMessageJsonAdapter(moshi: Moshi) : JsonAdapter<KusChatMessage>() {
    /**
     * The position of each key here is the index selectName returns, so this list must stay in
     * step with the branches of the when in fromJson; reordering it would send values to the wrong
     * property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "trackingId",
        "body",
        "direction",
        "directionType",
        "createdAt",
        "truncated",
        "importedAt",
        "attachmentIds",
        "rawJson",
        "template",
        "lang"
    )

    /**
     * The trailing name only labels the lookup in Moshi's error messages; this adapter serves id
     * alone.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "id")

    /**
     * One instance serves trackingId, body, directionType and lang, whatever the label says.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "trackingId")

    private val kusChatMessageDirectionAdapter: JsonAdapter<KusChatMessageDirection> =
        moshi.adapter<KusChatMessageDirection>(KusChatMessageDirection::class.java, emptySet(),
        "direction")

    // Qualifier annotations are looked up reflectively by this field's name
    @field:KusDate
    private val longAtKusDateAdapter: JsonAdapter<Long> =
        moshi.adapter<Long>(Long::class.java, Types.getFieldJsonQualifierAnnotations(javaClass,
        "longAtKusDateAdapter"), "createdAt")

    /**
     * javaObjectType requests the boxed Boolean, so a JSON null can come back as null instead of
     * failing.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet(), "truncated")

    // Qualifier annotations are looked up reflectively by this field's name
    @field:KusOptionalDate
    private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
        moshi.adapter<Long?>(Long::class.javaObjectType, Types.getFieldJsonQualifierAnnotations(javaClass,
        "nullableLongAtKusOptionalDateAdapter"), "importedAt")

    /**
     * The parameterized List<String> type makes Moshi pick a collection adapter that reads each
     * element as a String.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter<List<String>?>(Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "attachmentIds")

    /**
     * An adapter for Any reads whatever sits under rawJson into Moshi's generic form of maps,
     * lists, strings, doubles, booleans or null.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> =
        moshi.adapter<Any?>(Any::class.java, emptySet(), "rawJson")

    private val nullableKusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate?> =
        moshi.adapter<KusMessageTemplate?>(KusMessageTemplate::class.java, emptySet(), "template")

    @Volatile
    private var constructorRef: Constructor<KusChatMessage>? = null

    @Suppress("DEPRECATION")
    override fun `fromJson`(reader: JsonReader): KusChatMessage {
        var id: String? = null
        var trackingId: String? = null
        var body: String? = null
        var direction: KusChatMessageDirection? = null
        var directionType: String? = null
        // Starts at 0L instead of null because its constructor slot is a primitive long, which
        // newInstance cannot fill from null; if the key is absent its bit stays set, so a declared
        // default replaces this placeholder.
        var createdAt: Long? = 0L
        var truncated: Boolean? = null
        var importedAt: Long? = null
        var attachmentIds: List<String>? = null
        var rawJson: Any? = null
        var template: KusMessageTemplate? = null
        var lang: String? = null
        // Every bit starts set, and bit n stands for constructor parameter n; a set bit tells the
        // Kotlin synthetic constructor to use that parameter's default if it declares one.
        // Example: reading id and createdAt gives -1 and 0xfffffffe and 0xffffffdf, which is
        // 0xffffffde, so bits 0 and 5 are clear.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Keys not in options are dropped with their whole value, so extra server
                    // fields do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for id fails at once; an absent id raises nothing here
                    // and only leaves bit 0 set.
                    id = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    trackingId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    body = this.nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    // A null direction fails here; an absent one fails later, when the constructor
                    // arguments are built.
                    direction = this.kusChatMessageDirectionAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("direction", "direction", reader)
                }
                4 -> {
                    directionType = this.nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    createdAt = this.longAtKusDateAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("createdAt", "createdAt", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    truncated = this.nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    importedAt = this.nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    attachmentIds = this.nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                9 -> {
                    rawJson = this.nullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                10 -> {
                    template = this.nullableKusMessageTemplateAdapter.fromJson(reader)
                }
                11 -> {
                    lang = this.nullableStringAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // The lookup lists the full synthetic signature: eighteen property types in declaration
        // order, then the Int mask and the marker type. Any change to KusChatMessage's constructor
        // must be mirrored here, or getDeclaredConstructor throws NoSuchMethodException.
        val localConstructor: Constructor<KusChatMessage>? = this.constructorRef
                ?: KusChatMessage::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, KusChatMessageDirection::class.java,
                String::class.java, java.lang.Long.TYPE, java.lang.Boolean::class.java,
                java.lang.Long::class.java, String::class.java, String::class.java,
                KusUser::class.java, String::class.java, List::class.java, List::class.java,
                Any::class.java, java.lang.Long::class.java, KusMessageTemplate::class.java,
                String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            // Concurrent first reads may each look the constructor up; each stores an equivalent
            // object, so the last write wins.
            this.constructorRef = it
        }
        // The nulls fill the parameters that have no JSON key, and the last null fills the marker
        // slot. Among all properties, only a missing direction throws missingProperty here.
        val localInstance = localConstructor!!.newInstance(
            id,
            trackingId,
            body,
            direction ?: throw Util.missingProperty("direction", "direction", reader),
            directionType,
            createdAt,
            truncated,
            importedAt,
            null,
            null,
            null,
            null,
            attachmentIds,
            null,
            rawJson,
            null,
            template,
            lang,
            mask0,
            null
        )
        return localInstance!!
    }

    @Suppress("DEPRECATION")
    override fun `toJson`(writer: JsonWriter, `value`: KusChatMessage?) {
        // Null must be handled by a nullSafe wrapper before this method is reached.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every name is written on each call; whether null values show up in the output depends on
        // the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id")
        this.stringAdapter.toJson(writer, value.id)
        writer.name("trackingId")
        this.nullableStringAdapter.toJson(writer, value.trackingId)
        writer.name("body")
        this.nullableStringAdapter.toJson(writer, value.body)
        writer.name("direction")
        this.kusChatMessageDirectionAdapter.toJson(writer, value.direction)
        writer.name("directionType")
        this.nullableStringAdapter.toJson(writer, value.directionType)
        writer.name("createdAt")
        this.longAtKusDateAdapter.toJson(writer, value.createdAt)
        writer.name("truncated")
        this.nullableBooleanAdapter.toJson(writer, value.truncated)
        writer.name("importedAt")
        this.nullableLongAtKusOptionalDateAdapter.toJson(writer, value.importedAt)
        writer.name("attachmentIds")
        this.nullableListOfStringAdapter.toJson(writer, value.attachmentIds)
        writer.name("rawJson")
        this.nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.name("template")
        this.nullableKusMessageTemplateAdapter.toJson(writer, value.template)
        writer.name("lang")
        this.nullableStringAdapter.toJson(writer, value.lang)
        writer.endObject()
    }

    public override fun toString(): String {
        // Capacity 36 is exactly the length of the text built below.
        val stringBuilder: StringBuilder = StringBuilder(36)
        stringBuilder.append("GeneratedJsonAdapter(").append("KusChatMessage").append(')')
        return stringBuilder.toString()
    }
}
