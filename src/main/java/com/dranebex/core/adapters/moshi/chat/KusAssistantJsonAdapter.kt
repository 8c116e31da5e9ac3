/*
 * Builds a KusAssistant from a document envelope, with its dialog and node ids and the chat
 * messages listed among the included items. A peeked copy of the input is re-serialized to a
 * string for rawJson before the envelope decode consumes the reader itself. Included items are
 * split in one pass into messages, each kept with its template id, and templates keyed by id. Each
 * message is then linked to its template. A missing or non-ASSISTANT data entry is logged and
 * yields null.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusAssistantJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusAssistantAdapter: JsonAdapter<KusAssistant>,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusAssistant? {
        // peekJson reads ahead without advancing jsonReader, so the fromJson call that follows
        // still sees the full document.
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        var assistant: KusAssistant? = null
        val kusModel = kusObjectBaseModel?.data
        if (kusModel != null && kusModel.type == KusModelType.ASSISTANT) {
            assistant = kusAssistantAdapter.fromJsonValue(kusModel.attributes)
            assistant?.apply {
                this.id = kusModel.id
                this.rawJson = rawJson
                // An absent relationship at any level gives an empty string here, not null.
                this.dialog = kusModel.relationships?.dialog?.data?.id.orEmpty()
                this.node = kusModel.relationships?.node?.data?.id.orEmpty()

                // templates are attached only after all included items are read
                val messagesWithTemplateIds = mutableListOf<Pair<KusChatMessage, String?>>()

                val templates = mutableMapOf<String, KusMessageTemplate>()
                kusObjectBaseModel?.included?.forEach { included ->
                    when (included.type) {
                        KusModelType.CHAT_MESSAGE -> {
                            kusChatMessageAdapter.fromJsonValue(included.attributes)?.let { message ->
                                val templateId = included.relationships?.template?.data?.id

                                messagesWithTemplateIds.add(message to templateId)
                            }
                        }
                        KusModelType.TEMPLATE -> {
                            val kusMessageTemplate =
                                kusMessageTemplateAdapter.fromJsonValue(included.attributes)
                                    ?.also { it.id = included.id }

                            // A later template item with the same id replaces an earlier one in
                            // the map.
                            kusMessageTemplate?.let { templates[included.id] = kusMessageTemplate }
                        }
                        else -> {
                            /* other included types are not used */
                        }
                    }
                }

                // A message with no template id, or whose id matches no TEMPLATE item, gets a null
                // template; messages keep the order in which they appeared among the included
                // items.
                this.messages = messagesWithTemplateIds.map { (message, templateId) ->
                    message.template = templateId?.let { templates[it] }
                    message
                }
            }
        } else {
            KusLog.kusLogError("Error in conversion of KusAssistant object. Expected Document type is: assistant. Returned Document type is: ${kusModel?.type}")
        }
        return assistant
    }
}
