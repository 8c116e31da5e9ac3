/*
 * Handles chat messages for one conversation: it loads history from the conversation's pubnub
 * channel, fills each message with its agent user and attachment details, posts new messages,
 * uploads attachments, sends typing status and marks messages delivered. Attachment upload has two
 * steps. First the backend registers the attachment, then the file goes as a multipart form to the
 * URL named in the returned metadata. The localAttachmentDetails set is shared state:
 * uploadAttachments fills it, fetchAttachmentDetails reads it before going to the network, and
 * clear empties it. Most public methods switch to ioDispatcher and catch exceptions, returning
 * them as KusResult errors. History and delivery use the CONVERSATION channel, while typing status
 * uses the SHARED_CONVERSATION channel.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatAttachmentMeta
import com.dranebex.core.models.chat.KusChatAttachmentNetworkPostBody
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusChatMessageNetworkPostBody
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Every withContext call in this class uses ioDispatcher, so a different dispatcher passed here
 * moves all of this work to it. localAttachmentDetails is a mutable set that lives as long as this
 * instance, and lookups in it scan by id.
 */
internal class KusChatMessageRepositoryImpl(
    private val moshi: Moshi,
    private val service: KusClientChatApi,
    private val pubnubService: KusPubnubApi,
    private val conversationRepository: KusConversationRepository,
    private val userRepository: KusUserRepository,
    private var localAttachmentDetails: HashSet<KusChatAttachment> = HashSet(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KusChatMessageRepository {

    /**
     * Returns KusChatMessage items sorted by createdAt, followed by at most one KusSatisfaction.
     * If the history holds several satisfaction entries, the last one seen wins. A message whose
     * transform fails is dropped without notice. For example, history [msg createdAt=5,
     * satisfaction, msg createdAt=2] becomes [msg 2, msg 5, satisfaction].
     */
    override suspend fun fetchChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int
    ): KusResult<List<Any>> = withContext(ioDispatcher) {
        try {
            KusLog.kusLogDebug("Fetching Chat Messages for conversation id $conversationId")
            // Get conversation result
            val getConversationResult = conversationRepository.getConversation(conversationId)
            // Any result that is not Success is replaced by a new application exception, so the
            // original error from the conversation lookup is not passed on.
            if (getConversationResult !is KusResult.Success) {
                KusLog.kusLogError("Error while fetching chat messages. Conversation with id $conversationId not found")
                return@withContext KusResult.Error(KusApplicationException("Error while fetching chat messages. Conversation with id $conversationId not found"))
            }
            //Get channel of conversation for chat conversation
            val channelName = getConversationResult.data.channelInfo.data.channels?.firstOrNull {
                it.type == KusChannelType.CONVERSATION.value
            }?.name
            if (channelName == null) {
                return@withContext KusResult.Error(KusApplicationException("Error while fetching chat messages. Channel name not found in pubnub"))
            }
            //This function retrieve data and transform message and sort them in asc order
            val messagesResult = pubnubService.getChatHistory(channelName)
            // A failed pubnub result is returned as it is, so its error reaches the caller
            // unchanged.
            if (messagesResult !is KusResult.Success) {
                return@withContext messagesResult
            }

            val chatMessages = mutableListOf<KusChatMessage>()
            var satisfaction: KusSatisfaction? = null
            // Items of any other type in the history are ignored.
            messagesResult.data.forEach { any ->
                when (any) {
                    is KusChatMessage -> transformMessage(
                        conversationId, any
                    ).dataOrNull?.let { chatMessages.add(it) }
                    is KusSatisfaction -> satisfaction = any
                }
            }

            // The satisfaction entry, if any, always goes after the sorted messages
            val list: MutableList<Any> = chatMessages.sortedBy { it.createdAt }.toMutableList()
            satisfaction?.let { list.add(it) }

            KusResult.Success(list)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while fetching chat messages", e)
            // Unexpected exceptions are returned as they are, not wrapped.
            KusResult.Error(e)
        }
    }

    /**
     * Changes the given message in place and returns the same instance. If attachmentIds is null,
     * attachments become null. Ids whose details cannot be found are dropped by mapNotNull. If
     * getSentByUser throws, the exception becomes an Error result here.
     */
    override suspend fun transformMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ): KusResult<KusChatMessage> = withContext(ioDispatcher) {
        try {
            chatMessage.sentByUser = getSentByUser(chatMessage)
            chatMessage.attachments =
                chatMessage.attachmentIds?.mapNotNull {
                    fetchAttachmentDetails(chatMessage.id, it)
                }
            chatMessage.conversationId = conversationId
            KusResult.Success(chatMessage)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while fetching other details for chat message", e)
            KusResult.Error(e)
        }
    }

    /**
     * Checks if the message is sent by an agent, if yes returns that User
     */
    internal suspend fun getSentByUser(chatMessage: KusChatMessage): KusUser? = withContext(ioDispatcher) {
        // A user lookup happens only for AGENT-direction messages that have a sentById; a failed
        // lookup gives null through dataOrNull. Every other message gets null.
        val sentById = chatMessage.sentById
        return@withContext when {
            chatMessage.direction == KusChatMessageDirection.AGENT && sentById != null -> {
                userRepository.getUser(sentById).dataOrNull
            }
            else -> null
        }
    }

    /**
     * Checks if attachment is present in cache or network
     */
    internal suspend fun fetchAttachmentDetails(
        messageId: String,
        attachmentId: String
    ): KusChatAttachment? = withContext(ioDispatcher) {
        // The cache is checked first, so an attachment uploaded in this session keeps the local
        // file link set by uploadAttachments and needs no network call. Any exception is logged
        // and turned into null, which makes transformMessage drop that attachment.
        try {
            localAttachmentDetails.firstOrNull { it.id == attachmentId }
                ?: service.getAttachmentDetails(
                    messageId = messageId,
                    attachmentId = attachmentId
                )
        } catch (e: Exception) {
            KusLog.kusLogError("Error while fetching chat attachment details", e)
            null
        }
    }

    /**
     * Post chat message to the backend
     */
    internal suspend fun postMessage(
        message: String?,
        payload: String?,
        attachmentIds: List<String>?,
        conversationId: String
    ) = withContext(ioDispatcher) {
        // The conversation id is sent as the session field. Exceptions are not caught here; they
        // reach sendMessageWithAttachment, which maps HTTP errors.
        service.postChatMessage(
            postBody = KusChatMessageNetworkPostBody(
                session = conversationId,
                body = message,
                payload = payload,
                attachments = attachmentIds
            )
        )
    }

    override suspend fun sendMessageWithAttachment(
        message: String?,
        payload: String?,
        attachments: List<KusChatAttachment>?,
        conversationId: String
    ): KusResult<KusChatMessage> = withContext(ioDispatcher) {
        try {
            // A blank message passes if at least one attachment is given; for example, a message
            // of " " with one attachment is sent. A null message with an empty list throws, and
            // the general catch below turns that into an Error.
            if (message.isNullOrBlank() && attachments.isNullOrEmpty()) {
                throw KusApplicationException("Error sending chat message. Message and Attachment are both null")
            }
            val attachmentIds = attachments?.map {
                it.id
            }?.toList()
            val chatMessage = postMessage(
                message = message,
                payload = payload,
                attachmentIds = attachmentIds,
                conversationId = conversationId
            )
            // The message has already been posted at this point, so a failure in transformMessage
            // returns an Error even though the send succeeded.
            transformMessage(
                conversationId,
                chatMessage
            )
        } catch (e: HttpException) {
            // Only status 423 becomes KusConversationClosedException, which lets callers tell a
            // closed conversation apart from other failures. Every other HTTP code returns the raw
            // HttpException.
            when {
                // 423 Locked: the conversation has been closed
                e.code() == 423 -> {
                    val errorMessage = "Error while posting message, conversation is already closed"
                    KusLog.kusLogError(errorMessage, e)
                    KusResult.Error(KusConversationClosedException(errorMessage))
                }
                else -> {
                    KusLog.kusLogError("Error while sending message", e)
                    KusResult.Error(e)
                }
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Error while sending message", e)
            KusResult.Error(e)
        }
    }

    /**
     * A null list gives Success with an empty list. If one attachment fails, the whole call
     * returns Error. Attachments handled before it stay registered, uploaded and cached, but they
     * are not returned.
     */
    override suspend fun uploadAttachments(
        attachments: List<KusUploadAttachment>?
    ): KusResult<List<KusChatAttachment>> = withContext(ioDispatcher) {
        try {
            val chatAttachments = mutableListOf<KusChatAttachment>()
            attachments?.forEach {
                val attachment = service.postChatAttachment(
                    postBody = KusChatAttachmentNetworkPostBody(
                        name = it.name,
                        contentLength = it.contentLength,
                        contentType = it.contentType
                    )
                )
                // The link is replaced with the local file URI, so the cached copy later served by
                // fetchAttachmentDetails points to the local file.
                attachment.link = it.localFileUri
                // The attachment is cached before the upload, so it stays in the cache even if the
                // upload throws.
                localAttachmentDetails.add(attachment)
                val uploadMeta = moshi.adapter(KusChatAttachmentMeta::class.java)
                    .fromJson(attachment.rawJson ?: "")
                // If the metadata cannot be parsed into a value, the file upload is skipped, but
                // the attachment is still cached and returned.
                if (uploadMeta != null) {
                    uploadAttachmentOnS3(
                        attachment = it,
                        uploadMeta = uploadMeta
                    )
                }
                chatAttachments.add(attachment)
            }
            KusResult.Success(chatAttachments)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while uploading attachments", e)
            KusResult.Error(e)
        }
    }

    /**
     * Builds a multipart form in which each upload field from the metadata is a text/plain part
     * and the file bytes form a part named "file" with the attachment's name. It posts the form to
     * the metadata URL. Exceptions propagate to uploadAttachments.
     */
    internal suspend fun uploadAttachmentOnS3(
        attachment: KusUploadAttachment,
        uploadMeta: KusChatAttachmentMeta
    ) {
        withContext(ioDispatcher) {
            val multipartBodyMap =
                uploadMeta.meta.upload.fields.mapValues {
                    it.value.toRequestBody("text/plain".toMediaTypeOrNull())
                }.toMutableMap()

            // The file part takes its media type from the "Content-Type" upload field; if that
            // field is absent, the body has no media type.
            val multiPartBody = attachment.fileBytes.toRequestBody(
                uploadMeta.meta.upload.fields["Content-Type"]?.toMediaTypeOrNull()
            )
            val multiPartFileBody = MultipartBody.Part.createFormData(
                "file",
                attachment.name,
                multiPartBody
            )
            service.uploadAttachmentOnS3(
                url = uploadMeta.meta.upload.url,
                params = multipartBodyMap,
                file = multiPartFileBody
            )
        }
    }

    /**
     * The pubnub result is returned directly as this method's result. Any exception is wrapped in
     * a KusApplicationException carrying only its localized message, so the original exception
     * type is lost.
     */
    override suspend fun sendTypingStatus(
        conversationId: String,
        typingStatus: KusTypingStatus
    ): KusResult<Boolean> = withContext(ioDispatcher) {
        try {
            val getConversationResult = conversationRepository.getConversation(conversationId)
            if (getConversationResult is KusResult.Success) {
                // The elvis return exits the whole withContext block, before pubnub is called.
                val channelName = getConversationResult.data.channelInfo.data.channels
                    ?.firstOrNull {
                        it.type == KusChannelType.SHARED_CONVERSATION.value
                    }?.name
                    ?: return@withContext KusResult.Error(KusApplicationException("Error while sending typing status. Channel name not found in pubnub"))
                pubnubService.sendTypingStatus(
                    typingStatus = typingStatus,
                    channelName = channelName
                )
            } else {
                val errorMessage =
                    "Error while sending typing status. Conversation with id $conversationId does not exist"
                KusLog.kusLogError(errorMessage)
                KusResult.Error(KusApplicationException(errorMessage))
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Error while sending typing status", e)
            KusResult.Error(KusApplicationException("Error while sending typing status ${e.localizedMessage}"))
        }
    }

    /**
     * The channel is resolved before anything is sent, so a missing channel means neither the
     * backend nor pubnub is updated. The results of both update calls are not checked, and only an
     * exception prevents Success(true).
     */
    override suspend fun markAsDelivered(
        conversationId: String,
        messages: List<KusChatMessage>
    ): KusResult<Boolean> = withContext(ioDispatcher) {
        try {
            //Get conversation result
            val getConversationResult = conversationRepository.getConversation(conversationId)
            if (getConversationResult !is KusResult.Success) {
                val errorMessage = "Error while marking message as delivered. Conversation with id $conversationId does not exist"
                KusLog.kusLogError(errorMessage)
                return@withContext KusResult.Error(KusApplicationException(errorMessage))
            }
            //Get channel of conversation for updating delivery status
            val channelName = getConversationResult.data.channelInfo.data.channels
                ?.firstOrNull {
                    it.type == KusChannelType.CONVERSATION.value
                }?.name
                ?: return@withContext KusResult.Error(
                    KusApplicationException("Error while marking message as delivered. Channel name not found in pubnub")
                )
            //Form delivery body and update statues
            val markAsDeliveredBody =
                messages.joinToString(separator = ",") {
                    it.id
                }
            service.markAsDelivered(
                conversationId = conversationId,
                messageIds = markAsDeliveredBody
            )
            //Update Pubnub channel for marking messages as delivered
            messages.forEach {
                // A message without a pubnub timetoken is still marked delivered on the backend,
                // but its pubnub channel update is skipped.
                it.pubnubTimetoken?.let { timeToken ->
                    pubnubService.markAsDelivered(
                        messageTimeToken = timeToken,
                        channelName = channelName
                    )
                }
            }
            KusResult.Success(true)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while marking message as delivered", e)
            KusResult.Error(KusApplicationException("Error while marking message as delivered ${e.localizedMessage}"))
        }
    }

    /**
     * For each pubnub channel, it fetches a pair of the conversation id and that channel's
     * messages that have no delivery action. It then marks those messages in batches of 10.
     * markAsDelivered catches its own exceptions, so a failing batch does not stop later batches.
     * An exception anywhere else stops the remaining channels and is only logged.
     */
    override suspend fun markNewAgentMessagesDelivered() {
        withContext(ioDispatcher) {
            try {
                val batchSize = 10
                val allChannelList = pubnubService.fetchAllChannelList()
                if (allChannelList is KusResult.Success) {
                    allChannelList.data.forEach { pubnubConversationId ->
                        val messagesWithoutDeliveryAction =
                            pubnubService.fetchMessagesWithoutDeliveryAction(
                                channelName = pubnubConversationId,
                            )
                        // A null pair skips this channel. Null entries in the message list are
                        // removed before batching.
                        messagesWithoutDeliveryAction?.let {
                            val kusConversationId = it.first
                            val messageList = it.second.filterNotNull()
                            // With 23 messages, index takes the values 0, 10 and 20, which give
                            // the sublists [0,10), [10,20) and [20,23); minOf keeps the last bound
                            // inside the list.
                            for (index in 0 until messageList.size step batchSize) {
                                val sublist = messageList.subList(
                                    index,
                                    minOf(index + batchSize, messageList.size)
                                )
                                markAsDelivered(
                                    conversationId = kusConversationId,
                                    messages = sublist
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while marking message as delivered on init", e)
            }
        }
    }

    override fun clear() {
        // After this, attachments uploaded earlier are no longer found in the cache, so
        // fetchAttachmentDetails fetches them from the network again.
        localAttachmentDetails.clear()
    }
}
