/*
 * Turns PubNub history, live messages, signals and fetch results into app models by parsing the
 * string form of each payload with the shared Moshi instance. A parse failure is logged and
 * becomes null, a fallback value or a skipped item, so a bad entry in a batch does not end the
 * loop. Chat messages and satisfaction records also receive the PubNub timetoken. A satisfaction
 * record without a timetoken is dropped.
 */
package com.dranebex.core.models.pubnub

import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationMerge
import com.dranebex.core.models.chat.KusConversationMergeData
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.models.consumer.history.PNFetchMessageItem
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult
import com.pubnub.api.models.consumer.history.PNHistoryItemResult
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.squareup.moshi.Moshi

/**
 * This is read once, when the top-level code of this file is first used, so KusServiceLocator must
 * already supply moshi by then.
 */
private val moshi: Moshi = KusServiceLocator.moshi

internal fun PNHistoryResult.asList(): MutableList<Any> {
    val chatHistory = mutableListOf<Any>()
    val adapter = moshi.adapter(KusObjectBaseModel::class.java)
    messages.forEach {
        try {
            // Each entry is parsed twice: first as KusObjectBaseModel, only to read the type of
            // its data, and then again by the matching converter.
            val model: KusModel? = adapter.fromJson(it.entry.toString())?.data
            model?.let { converter ->
                when (converter.type) {
                    KusModelType.CHAT_MESSAGE -> convertToChatMessage(
                        it.entry.toString(),
                        it.timetoken
                    )?.let { chatMessage ->
                        chatHistory.add(chatMessage)
                    }
                    KusModelType.SATISFACTION_RESPONSE -> convertToSatisfaction(
                        it.entry.toString(),
                        it.timetoken
                    )?.let { satisfaction ->
                        chatHistory.add(satisfaction)
                    }
                    else -> {
                        // Types other than chat message and satisfaction response are logged and
                        // left out of the list.
                        KusLog.kusLogDebug("Chat history contains message of invalid model ${converter.type}")
                    }
                }
            }
        } catch (e: Exception) {
            // Catching per entry lets the remaining entries keep converting after one fails.
            KusLog.kusLogError("Exception while converting pubnub chat history", e)
        }
    }
    return chatHistory
}

internal fun PNMessageResult.asChatMessage(): KusChatMessage? =
    convertToChatMessage(this.message.toString(), this.timetoken)

internal fun PNFetchMessageItem.asChatMessage(): KusChatMessage? =
    convertToChatMessage(this.message.toString(), this.timetoken)

/**
 * Returns null when parsing throws or when the JSON is the literal null. Otherwise the message
 * carries the given timetoken, which may itself be null.
 */
private fun convertToChatMessage(jsonString: String, timetoken: Long?): KusChatMessage? {
    return try {
        val adapter = moshi.adapter(KusChatMessage::class.java)
        adapter.fromJson(jsonString)?.apply { pubnubTimetoken = timetoken }
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting json asChatMessage", e)
        null
    }
}

private fun convertToSatisfaction(jsonString: String, timetoken: Long?): KusSatisfaction? {
    // Unlike chat messages, a satisfaction with no timetoken is rejected before any parsing.
    return if (timetoken == null) {
        KusLog.kusLogError("Exception while converting json asSatisfaction. Timetoken is null")
        null
    } else {
        try {
            val adapter = moshi.adapter(KusSatisfaction::class.java)
            adapter.fromJson(jsonString)?.apply { this.timetoken = timetoken }
        } catch (e: Exception) {
            KusLog.kusLogError("Exception while converting json asSatisfaction", e)
            null
        }
    }
}

internal fun PNMessageResult.asConversation(): KusConversation? {
    return try {
        moshi.adapter(KusConversation::class.java)
            .fromJson(this.message.toString())
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult asConversation", e)
        null
    }
}

internal fun PNMessageResult.asSatisfaction(): KusSatisfaction? =
    convertToSatisfaction(this.message.toString(), this.timetoken)

/**
 * Never returns null: an unparseable payload or a null payload maps to TYPING_UNKNOWN.
 */
internal fun PNSignalResult.asTypingStatus(): KusTypingStatus {
    return try {
        moshi.adapter(KusTypingStatus::class.java)
            .fromJson(this.message.toString()) ?: KusTypingStatus.TYPING_UNKNOWN
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNSignalResult asTypingStatus", e)
        KusTypingStatus.TYPING_UNKNOWN
    }
}

/**
 * Returns null when the payload lacks a name or holds an unknown event string, because either one
 * makes the adapter throw.
 */
internal fun PNMessageResult.getMessageEvent(): KusPubnubMessageEvent? {
    return try {
        moshi.adapter(KusPubnubMessageEvent::class.java)
            .fromJson(this.message.toString())
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult getMessageEvent", e)
        null
    }
}

/**
 * Maps each trimmed channel id to the timetoken of its messages whose eventType is "read". When a
 * channel has several such messages, the last one in iteration order wins.
 */
internal fun PNFetchMessagesResult.asMapOfChannelWithTimeToken(customerId: String): Map<String, Long> {
    val channelMap = mutableMapOf<String, Long>()
    channels.entries.forEach { (channelId, channelData) ->
        channelData.forEach { data ->
            try {
                // A message that is not a JSON object, or that has no eventType, throws here or at
                // asString and is logged as safe to ignore.
                val eventType = data.message.asJsonObject.get("eventType")
                if (eventType.asString == "read") {
                    // removeRange(3, 8) deletes the characters at indices 3 to 7, so "abcdefghij"
                    // becomes "abcij". A channel id shorter than 8 characters throws, and that
                    // item is skipped.
                    val id =
                        channelId.removeRange(3, 8)
                    channelMap[id] = data.timetoken
                }
            } catch (e: Exception) {
                KusLog.kusLogError(
                    "Exception while converting PNFetchMessagesResult asMapOfChannelWithTimeToken",
                    e,
                    isSafeToIgnore = true
                )
            }
        }
    }
    return channelMap
}

/**
 * Every history entry is treated as a conversation. Entries that fail to parse, or that parse to
 * null, are dropped by mapNotNull.
 */
internal fun PNHistoryResult.asListOfClosedConversation(): List<KusConversation> {
    val adapter = moshi.adapter(KusConversation::class.java)
    return messages.mapNotNull {
        try {
            adapter.fromJson(it.entry.toString())
        } catch (e: Exception) {
            KusLog.kusLogError(
                "Exception while converting PNHistoryResult asListOfClosedConversation",
                e,
                isSafeToIgnore = true
            )
            null
        }
    }.toList()
}

/**
 * Returns only the inner data of the merge payload. A parse failure or a null payload gives null.
 */
internal fun PNMessageResult.asKusConversationMergeData(): KusConversationMergeData? {
    var mergeData: KusConversationMergeData? = null
    try {
        val converter = moshi.adapter(KusConversationMerge::class.java)
        mergeData = converter.fromJson(this.message.toString())?.data
    } catch (e: Exception) {
        KusLog.kusLogError("Exception while converting PNMessageResult asKusModel", e)
    }
    return mergeData
}
