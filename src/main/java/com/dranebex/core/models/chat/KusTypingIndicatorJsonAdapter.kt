/*
 * Moshi JSON adapter for KusTypingIndicator that reads and writes conversationId, userId and
 * status, but never the transient user. fromJson gathers fields into nullable locals and records
 * in a bit mask which defaulted parameters were supplied. It then builds the object through the
 * class's default-arguments constructor, found by reflection once and cached. toJson always writes
 * all three keys.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("RedundantVisibilityModifier")
public class KusTypingIndicatorJsonAdapter(moshi: Moshi) : JsonAdapter<KusTypingIndicator>() {
    private val options: JsonReader.Options = JsonReader.Options.of("conversationId", "userId",
        "status")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "conversationId")

    private val kusTypingStatusAdapter: JsonAdapter<KusTypingStatus> =
        moshi.adapter(KusTypingStatus::class.java, emptySet(), "status")

    @Volatile
    private var constructorRef: Constructor<KusTypingIndicator>? = null

    @Suppress("MagicNumber")
    public override fun toString(): String {
        return StringBuilder(40).append("GeneratedJsonAdapter(").append("KusTypingIndicator")
            .append(')').toString()
    }

    public override fun fromJson(reader: JsonReader): KusTypingIndicator {
        var tmpConversationId: String? = null
        var tmpUserId: String? = null
        var tmpStatus: KusTypingStatus? = null
        // Each set bit tells the constructor to use that parameter's default. Starting at -1 sets
        // every bit, so absent fields fall back to their defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> tmpConversationId = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("conversationId", "conversationId", reader)

                1 -> tmpUserId = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("userId", "userId", reader)

                2 -> {
                    // Status is the fourth parameter, bit 3. For example, -1 and 0xfffffff7 gives
                    // 0xfffffff7, which clears only the value-8 bit so the read status is kept.
                    tmpStatus = kusTypingStatusAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)
                    // Clear the default bit for "status" since it was read
                    mask0 = mask0 and 0xfffffff7L.toInt()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<KusTypingIndicator> = this.constructorRef ?:
            KusTypingIndicator::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, KusUser::class.java, KusTypingStatus::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        // user is passed as null, and tmpStatus is null when no status key was read. Their mask
        // bits stay set, so the constructor substitutes null and TYPING_UNKNOWN. The trailing null
        // fills the marker parameter.
        return localConstructor.newInstance(
            tmpConversationId ?: throw Util.missingProperty("conversationId", "conversationId",
                reader),
            tmpUserId ?: throw Util.missingProperty("userId", "userId", reader),
            null,
            tmpStatus,
            mask0,
            null
        )
    }

    public override fun toJson(writer: JsonWriter, value: KusTypingIndicator?): Unit {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("conversationId")
        stringAdapter.toJson(writer, value.conversationId)
        writer.name("userId")
        stringAdapter.toJson(writer, value.userId)
        writer.name("status")
        kusTypingStatusAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
