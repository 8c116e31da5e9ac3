/*
 * Decodes chat messages and attachments from document envelopes: a list of messages from an array
 * envelope, a single message from an object envelope, and an attachment. Each decoder peeks the
 * input once to keep a raw JSON string, then decodes the envelope from the reader itself.
 * convertToChatMessage builds a message from one data entry and looks up its template among the
 * included items. convertToTemplate fills in knowledge-base articles for deflection templates.
 * Moshi chooses among the three fromJson methods by their return type.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusChatMessageJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>
    ): List<KusChatMessage>? {
        // The raw string is the whole array envelope, so every message in the resulting list gets
        // the same rawJson.
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val kusArrayBaseModel = kusArrayBaseModelAdapter.fromJson(jsonReader)
        var messages: MutableList<KusChatMessage>? = null
        // A null envelope or null data gives null, while an empty data array gives an empty list.
        kusArrayBaseModel?.data?.let { data ->
            messages = mutableListOf()
            // Entries of other types are skipped without logging. A message whose conversion
            // throws is logged and dropped, so the rest of the list still decodes.
            data.forEach { kusModel ->
                if (kusModel.type == KusModelType.CHAT_MESSAGE) {
                    try {
                        val message = convertToChatMessage(
                            kusModel,
                            kusArrayBaseModel.included,
                            kusChatMessageAdapter,
                            kusMessageTemplateAdapter,
                            kusArticleAdapter,
                            rawJson
                        )
                        message?.let { messages?.add(it) }
                    } catch (ex: Exception) {
                        KusLog.kusLogError("Error in conversion of chat message object", ex)
                    }
                }
            }
        } ?: run {
            KusLog.kusLogError("Error in conversion of List of KusChatMessage")
        }
        return messages
    }

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>
    ): KusChatMessage? {
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        var message: KusChatMessage? = null
        val kusModel = kusObjectBaseModel?.data
        if (kusModel != null) {
            if (kusModel.type == KusModelType.CHAT_MESSAGE) {
                message = convertToChatMessage(
                    kusModel,
                    kusObjectBaseModel.included,
                    kusChatMessageAdapter,
                    kusMessageTemplateAdapter,
                    kusArticleAdapter,
                    rawJson
                )
            } else {
                KusLog.kusLogError("Error in conversion of KusChatMessage object. Expected Document type is: chat_message. Returned Document type is: ${kusModel.type}")
            }
        } else {
            // With no data entry the raw string is decoded directly as a flat KusChatMessage, so
            // both enveloped and plain message objects give a result.
            return kusChatMessageAdapter.fromJson(rawJson)
        }
        return message
    }

    /**
     * Shared by the list and single decoders; rawJson is passed in so each stores the text of the
     * envelope it read.
     */
    private fun convertToChatMessage(
        kusModel: KusModel,
        included: List<KusModel>?,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>,
        rawJson: String
    ): KusChatMessage? {
        var message: KusChatMessage? = null
        // attachmentIds is left as decoded when there is no attachments relationship; otherwise it
        // holds the attachment ids in order.
        message = kusChatMessageAdapter.fromJsonValue(kusModel.attributes)?.apply {
            this.id = kusModel.id
            this.rawJson = rawJson
            this.sentById = kusModel.relationships?.sentBy?.data?.id
            kusModel.relationships?.attachments?.let { attachments ->
                this.attachmentIds = attachments.data.map { it.id }
            }
        }
        // Only the first TEMPLATE item whose id matches is used; with no match the template stays
        // as decoded from the attributes.
        if (kusModel.relationships?.template?.data?.id != null && included != null) {
            val templateItem = included.firstOrNull { model ->
                model.type == KusModelType.TEMPLATE && model.id == kusModel.relationships?.template?.data?.id
            }
            templateItem?.let { model ->
                message?.template = convertToTemplate(
                    model,
                    kusMessageTemplateAdapter,
                    kusArticleAdapter,
                    included
                )
            }
        }
        return message
    }

    private fun convertToTemplate(
        kusModel: KusModel,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate>,
        kusArticleAdapter: JsonAdapter<KusKbArticle>,
        included: List<KusModel>
    ): KusMessageTemplate? {
        // The concrete template subclass comes from kusMessageTemplateAdapter, and only a
        // KusKbDeflectMessageTemplate receives articles.
        return kusMessageTemplateAdapter.fromJsonValue(kusModel.attributes)?.apply {
            this.id = kusModel.id
        }?.also { template ->
            if (template is KusKbDeflectMessageTemplate) {
                // Every KB_ARTICLE item in the included list is attached, not only ones tied to
                // this template; articles whose attributes fail to decode are dropped.
                template.articles = included.filter {
                    it.type == KusModelType.KB_ARTICLE
                }.mapNotNull {
                    kusArticleAdapter.fromJsonValue(it.attributes)?.apply {
                        this.id = it.id
                    }
                }
            }
        }
    }

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatAttachmentAdapter: JsonAdapter<KusChatAttachment>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusChatAttachment? {
        // Only an ATTACHMENT data entry is accepted; link is the envelope's related link, or an
        // empty string when it is absent.
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        var attachment: KusChatAttachment? = null
        val kusModel = kusObjectBaseModel?.data
        if (kusModel != null && kusModel.type == KusModelType.ATTACHMENT) {
            attachment = kusChatAttachmentAdapter.fromJsonValue(kusModel.attributes)
            attachment?.apply {
                this.id = kusModel.id
                this.rawJson = rawJson
                this.link = kusModel.links?.related.orEmpty()
            }
        } else {
            KusLog.kusLogError("Error in conversion of KusChatAttachment object. Expected Document type is: attachment. Returned Document type is: ${kusModel?.type}")
        }
        return attachment
    }
}
