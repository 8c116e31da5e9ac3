/*
 * Parses conversation responses in a resource-envelope shape, where each item carries a type, an
 * id, an attributes object and relationships. Both methods first snapshot the whole JSON value as
 * a string without consuming the reader, then read the same value as the envelope model. Only
 * items typed as chat sessions become conversations. Their id, merge target and, in the list case,
 * brand come from the envelope, and each gets the shared raw string.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusConversationJsonAdapter {

    @Throws(IOException::class)
    @FromJson fun fromJson(
        jsonReader: JsonReader,
        kusConversationAdapter: JsonAdapter<KusConversation>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): List<KusConversation>? {
        // peekJson reads ahead on a copy, so the read on the next line still starts at the same
        // value; swapping the two would leave nothing to snapshot.
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val model = kusArrayBaseModelAdapter.fromJson(jsonReader)
        // A missing envelope or missing data array yields null rather than an empty list, so
        // callers can tell a malformed response from one with no items.
        val data = model?.data ?: run {
            KusLog.kusLogError(
                "Error in conversion of List<KusConversation>"
            )
            return null
        }

        val conversations: MutableList<KusConversation> = mutableListOf()
        // Items of any other type are skipped silently, so a list holding only other types returns
        // an empty list.
        data.forEach {
            if (it.type == KusModelType.CHAT_SESSION) {
                try {
                    // The attributes hold the conversation fields; a null result is not added.
                    // Every conversation gets the same rawJson, the text of the whole response.
                    kusConversationAdapter.fromJsonValue(it.attributes)?.apply {
                        id = it.id
                        mergedTo = it.relationships?.mergedTo?.data?.id
                        brandId = it.relationships?.brand?.data?.id
                        this.rawJson = rawJson
                    }?.let(conversations::add)
                } catch (t: Exception) {
                    // Catching per item keeps one bad conversation from discarding the rest.
                    KusLog.kusLogError("Error in conversion of conversation object",t)
                }

            }
        }
        return conversations
    }

    @Throws(IOException::class)
    @FromJson fun fromJsonObject(
        jsonReader: JsonReader,
        kusConversationAdapter: JsonAdapter<KusConversation>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusConversation? {
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        // Without a data wrapper the body is parsed again as a flat conversation, from the
        // snapshot string.
        val data = kusObjectBaseModelAdapter.fromJson(jsonReader)?.data ?: return kusConversationAdapter.fromJson(rawJson)
        return if (data.type == KusModelType.CHAT_SESSION) {
            kusConversationAdapter.fromJsonValue(data.attributes)?.apply {
                id = data.id
                mergedTo = data.relationships?.mergedTo?.data?.id
                this.rawJson = rawJson
            }
        } else {
            KusLog.kusLogError(
                "Error in conversion of Model object." +
                        " Expected Document type is: chat_session." +
                        " Returned Document type is: ${data.type}"
            )
            null
        }
    }
}
