/*
 * Converts KusConversation to and from a JSON object through Moshi, handing each property to a
 * per-type adapter that is resolved once from the Moshi instance when this adapter is built.
 * Reading collects recognized keys into locals and records in a bitmask which constructor
 * parameters with defaults were supplied. It then builds the object through a constructor found by
 * reflection and cached after first use. Writing emits the fourteen keys in a fixed order. Apart
 * from that cached constructor the adapter keeps no state between calls.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusConvoPreview
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Json adapter for [KusConversation]
 */
internal class KusConversationJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KusConversation>() {

    /**
     * Key order matters because selectName returns a key's position in this list and the fromJson
     * branches 0 to 13 depend on it, so inserting or reordering names here shifts every branch;
     * note that key "deleted" fills isDeleted and "brand" fills brandId.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("preview", "trackingId", "responders", "lastMessageAt", "createdAt", "lockedAt", "lockedByCustomer", "lockReason", "satisfaction", "pubnub", "rawJson", "isInAssistantMode", "deleted", "brand")

    /**
     * The annotation on this field is read back by getFieldJsonQualifierAnnotations, so Moshi
     * returns the adapter registered for that qualifier rather than a plain one; renaming the
     * field without changing the string breaks that lookup.
     */
    @KusConvoPreview
    private val nullableKusConversationPreviewAtKusConvoPreviewAdapter: JsonAdapter<KusConversationPreview?> = moshi.adapter(
            KusConversationPreview::class.java,
            Types.getFieldJsonQualifierAnnotations(javaClass, "nullableKusConversationPreviewAtKusConvoPreviewAdapter"),
            "preview"
    )

    /**
     * Shared by trackingId, lockReason, rawJson and brandId.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "trackingId")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(
            Types.newParameterizedType(
                    List::class.java, String::class.java
            ), emptySet(), "responders"
    )

    /**
     * One qualified adapter serves lastMessageAt, createdAt and lockedAt, selected through this
     * field's own annotation as with the preview adapter.
     */
    @KusOptionalDate
    private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> = moshi.adapter(
            Long::class.javaObjectType,
            Types.getFieldJsonQualifierAnnotations(javaClass, "nullableLongAtKusOptionalDateAdapter"),
            "lastMessageAt"
    )

    /**
     * Shared by lockedByCustomer and isDeleted.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "lockedByCustomer")

    private val nullableKusConversationCSATAdapter: JsonAdapter<KusConversationCSAT?> =
            moshi.adapter(KusConversationCSAT::class.java, emptySet(), "satisfaction")

    /**
     * Declared non-null, yet its fromJson can still return null for a JSON null, which fromJson
     * below turns into an error.
     */
    private val kusChannelInfoAdapter: JsonAdapter<KusChannelInfo> =
            moshi.adapter(KusChannelInfo::class.java, emptySet(), "channelInfo")

    /**
     * Primitive boolean adapter; a JSON null comes back as null and is rejected in fromJson.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(),
                    "isInAssistantMode")

    /**
     * Volatile so that a constructor looked up on one thread is visible to the others; concurrent
     * first calls may each look it up and store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<KusConversation>? = null

    /**
     * Capacity 37 is the exact length of the result: 21 characters of prefix, 15 of the class name
     * and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("KusConversation").append(')')
    }

    /**
     * Keys may arrive in any order, a repeated key overwrites the earlier value and unknown keys
     * are skipped; throws if the channel info key is null or absent, or if isInAssistantMode is
     * null.
     */
    override fun fromJson(reader: JsonReader): KusConversation {
        var preview: KusConversationPreview? = null
        var trackingId: String? = null
        var responders: List<String>? = null
        var lastMessageAt: Long? = null
        var createdAt: Long? = null
        var lockedAt: Long? = null
        var lockedByCustomer: Boolean? = null
        var lockReason: String? = null
        var satisfaction: KusConversationCSAT? = null
        var channelInfo: KusChannelInfo? = null
        var rawJson: String? = null
        // Only a placeholder: when the key is absent, bit 14 stays set and the constructor's
        // default is used instead of this false.
        var isInAssistantMode = false
        var isDeleted: Boolean? = null
        var brandId: String? = null
        // A set bit n keeps the default value of constructor parameter n
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names are consumed together with their values so that the reader
                    // stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    preview = nullableKusConversationPreviewAtKusConvoPreviewAdapter.fromJson(
                            reader
                    )
                    // This is bit 1 and not bit 0 because constructor parameter 0 is a leading
                    // String that is never read from JSON and is always passed as null.
                    mask0 = mask0 and (1 shl 1).inv()
                }
                // No mask bit is cleared for trackingId, lockedAt, satisfaction, channelInfo or
                // brandId; the read value, or null if the key is absent, goes to the constructor
                // as is.
                1 -> trackingId = nullableStringAdapter.fromJson(reader)
                2 -> {
                    responders = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                3 -> {
                    lastMessageAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                4 -> {
                    createdAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                5 -> lockedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                6 -> {
                    lockedByCustomer = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                7 -> {
                    lockReason = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                8 -> satisfaction = nullableKusConversationCSATAdapter.fromJson(reader)
                // A key that is present but null fails here with unexpectedNull, while an absent
                // key is caught later by missingProperty.
                9 -> channelInfo = kusChannelInfoAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("channelInfo", "pubnub", reader)
                10 -> {
                    rawJson = nullableStringAdapter.fromJson(reader)
                    // This is bit 13 because constructor slots 10, 11 and 12 hold an Int, a Set
                    // and channelInfo, which puts rawJson in slot 13.
                    mask0 = mask0 and (1 shl 13).inv()
                }
                11 -> {
                    isInAssistantMode = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("isInAssistantMode", "isInAssistantMode", reader)
                    mask0 = mask0 and (1 shl 14).inv()
                }
                12 -> {
                    isDeleted = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 15).inv()
                }
                13 -> brandId = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // The parameter types mirror the constructor: 18 declared values, then the Int mask and
        // the default-constructor marker; any change to KusConversation's constructor must be
        // matched here and in newInstance.
        val localConstructor: Constructor<KusConversation> = this.constructorRef
                ?: KusConversation::class.java.getDeclaredConstructor(String::class.java,
                        KusConversationPreview::class.java, String::class.java, List::class.java,
                        Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
                        Boolean::class.javaObjectType, String::class.java, KusConversationCSAT::class.java,
                        Int::class.javaPrimitiveType, Set::class.java, KusChannelInfo::class.java,
                        String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Slots 0, 10, 11 and 17 are passed as null or 0 and their mask bits are never cleared, so
        // their defaults apply; the final null fills the marker parameter.
        return localConstructor.newInstance(
                null,
                preview,
                trackingId,
                responders,
                lastMessageAt,
                createdAt,
                lockedAt,
                lockedByCustomer,
                lockReason,
                satisfaction,
                0,
                null,
                channelInfo ?: throw Util.missingProperty(
                        "channelInfo", "pubnub",
                        reader
                ),
                rawJson,
                isInAssistantMode,
                isDeleted,
                brandId,
                null,
                mask0,
                null
        )
    }

    /**
     * Throws on a null value, which callers avoid by wrapping with nullSafe; null properties are
     * passed to the nullable adapters, so whether they appear in the output depends on the
     * writer's null handling.
     */
    override fun toJson(writer: JsonWriter, value: KusConversation?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("preview")
        nullableKusConversationPreviewAtKusConvoPreviewAdapter.toJson(
                writer,
                value.preview
        )
        writer.name("trackingId")
        nullableStringAdapter.toJson(writer, value.trackingId)
        writer.name("responders")
        nullableListOfStringAdapter.toJson(writer, value.responders)
        writer.name("lastMessageAt")
        nullableLongAtKusOptionalDateAdapter.toJson(writer, value.lastMessageAt)
        writer.name("createdAt")
        nullableLongAtKusOptionalDateAdapter.toJson(writer, value.createdAt)
        writer.name("lockedAt")
        nullableLongAtKusOptionalDateAdapter.toJson(writer, value.lockedAt)
        writer.name("lockedByCustomer")
        nullableBooleanAdapter.toJson(writer, value.lockedByCustomer)
        writer.name("lockReason")
        nullableStringAdapter.toJson(writer, value.lockReason)
        writer.name("satisfaction")
        nullableKusConversationCSATAdapter.toJson(writer, value.satisfaction)
        // channelInfo is written under the same key fromJson reads it from, which keeps the two
        // directions symmetric.
        writer.name("pubnub")
        kusChannelInfoAdapter.toJson(writer, value.channelInfo)
        writer.name("rawJson")
        nullableStringAdapter.toJson(writer, value.rawJson)
        writer.name("isInAssistantMode")
        booleanAdapter.toJson(writer, value.isInAssistantMode)
        writer.name("deleted")
        nullableBooleanAdapter.toJson(writer, value.isDeleted)
        writer.name("brand")
        nullableStringAdapter.toJson(writer, value.brandId)
        writer.endObject()
    }
}
