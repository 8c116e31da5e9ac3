/*
 * Holds the message list of one current conversation in memory and publishes snapshots of it, the
 * conversation itself and an agent typing indicator through LiveData. Conversations are loaded or
 * created through the chat provider and the conversation repository, and each chat message is
 * split into display pieces: text segments, image links and attachments. `_chatMessages` is
 * changed only inside `synchronized` blocks, and each change posts a copy to `_chatMessagesList`.
 * `_currentConversation` gates incoming events: new messages, satisfaction and typing updates take
 * effect only after the matching conversation has been stored as a Success.
 */
package com.dranebex.ui.repository

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.asSplitMessage
import com.dranebex.ui.utils.KusUiConstants

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of the chat message repository.
 * @param chatProvider The chat provider to handle chat-related operations.
 * @param conversationRepository The repository for handling conversation-related operations.
 * @param defaultDispatcher The coroutine dispatcher to use for default operations, defaults to Dispatchers.Default.
 * @param _chatMessages The list of chat messages.
 * @param _chatMessagesList The live data of the list of chat messages.
 * @param _currentConversation The current conversation.
 * @param _currentConversationLiveData The live data of the current conversation.
 * @param _agentTypingIndicator The live data of the agent typing indicator.
 * @param _agentTypingIndicatorTimer The timer for the agent typing indicator.
 */
internal class KusUiChatMessageRepositoryImpl(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val _chatMessages: MutableList<Any> = mutableListOf(),
    private val _chatMessagesList: MutableLiveData<KusResult<List<Any>>> = MutableLiveData(),
    private var _currentConversation :KusResult<KusConversation> = KusResult.Loading,
    private var _currentConversationLiveData: MutableLiveData<KusResult<KusConversation>> =
        MutableLiveData(KusResult.Loading),
    private val _agentTypingIndicator: MutableLiveData<KusTypingIndicator?> = MutableLiveData(),
    private var _agentTypingIndicatorTimer: Timer = Timer(),
) : KusUiChatMessageRepository {

    /**
     * `imageRegex` finds image markup inside a message body, and `urlRegex` then pulls the link
     * out of each match in `getImageSubstring`.
     */
    private val imageRegex = Regex(KusUiConstants.RegexPattern.IMAGE)
    private val urlRegex = Regex(KusUiConstants.RegexPattern.URL)

    /**
     * Exposes the mutable LiveData as read-only; every value comes from
     * `updateCurrentConversation`.
     */
    override fun getCurrentConversationLiveData(): LiveData<KusResult<KusConversation>> {
        return _currentConversationLiveData
    }

    override suspend fun setCurrentConversationFromId(conversationId: String) {
        // Reset the chat messages and the current conversation before switching to another
        // conversation.
        clearChatMessages()
        // While the state is Loading, `isCurrentConversation` is false, so messages, satisfaction
        // and typing events arriving during the switch are ignored. For an id rejected by
        // `isValidConversationId` the state stays Loading.
        updateCurrentConversation(KusResult.Loading)
        withContext(defaultDispatcher) {
            // Only an existing conversation is loaded; a new conversation starts out empty.
            if (isValidConversationId(conversationId)) {
                // The result is stored whether it is a Success or an Error; an Error also makes
                // every later `isCurrentConversation` check false.
                val result = chatProvider.getConversation(conversationId)
                updateCurrentConversation(result)
            }
        }
    }

    override suspend fun observeChatMessages(
        conversationId: String
    ): LiveData<KusResult<List<Any>>> {
        // `conversationId` is not used: one LiveData is shared for every conversation, so it shows
        // whatever was loaded or created last.
        return _chatMessagesList
    }

    override fun observeAgentTypingIndicator(
        conversationId: String
    ): LiveData<KusTypingIndicator?> {
        // `conversationId` is not used here either; the indicator is filtered by conversation
        // earlier, in `updateAgentTyping`.
        return _agentTypingIndicator
    }

    override suspend fun fetchCurrentConversation(conversationId: String):
            KusResult<KusConversation> {
        return withContext(defaultDispatcher) {
            val result = chatProvider.fetchConversation(conversationId)
            // update LiveData
            updateCurrentConversation(result)
            result
        }
    }

    override suspend fun fetchChatMessages(conversationId: String) {
        withContext(defaultDispatcher) {
            // Clearing first posts Loading, so observers see a loading state for as long as the
            // fetch takes.
            clearChatMessages()
            // Only the first page of at most 100 items is requested; nothing else is loaded here.
            val result = chatProvider.fetchChatMessages(
                conversationId,
                page = 0,
                pageSize = 100
            )
            if (result is KusResult.Success) {
                val messages = mutableListOf<Any>()
                // Items that are `KusChatMessage` are expanded into split pieces, and any other
                // item is kept unchanged. For example, a message with body "hi" and one attachment
                // becomes two entries.
                result.data.forEach {
                    if (it is KusChatMessage) {
                        messages.addAll(splitMessages(it))
                    } else {
                        messages.add(it)
                    }
                }
                replaceChatMessages(messages)
            } else if (result is KusResult.Error) {
                // On Error the Error itself is posted; a result that is neither Success nor Error
                // leaves the list at Loading.
                _chatMessagesList.postValue(result)
            }
        }
    }

    override suspend fun sendMessageWithAttachment(
        message: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData?,
    ): KusResult<KusChatMessage> {
        return withContext(defaultDispatcher) {
            // A null message is sent as an empty string and null attachments as an empty list.
            val sendMessageResult = chatProvider.sendMessageWithAttachments(
                message.orEmpty(),
                messageAction,
                attachments = attachments.orEmpty(),
                conversationId = conversationId,
                lastDeflectionData = lastDeflectionData
            )
            if (sendMessageResult is KusResult.Success<KusChatMessage>) {
                // The sent message goes through the same direction, merge and current-conversation
                // filters as received messages, so it may not be added.
                addOrIgnoreChatMessage(conversationId, sendMessageResult.data)
            }
            sendMessageResult
        }
    }

    override suspend fun onSatisfactionReceived(
        conversationId: String,
        satisfaction: KusSatisfaction
    ): Boolean {
        // Returns true only when the satisfaction was appended to the list.
        return withContext(defaultDispatcher) {
            // Show satisfaction only if the current conversation is the one for which
            // satisfaction is submitted, else ignore.
            if (isCurrentConversation(conversationId)) {
                addSatisfaction(satisfaction)
                true
            } else {
                false
            }
        }
    }

    override suspend fun updateIfCurrentConversation(
        conversation: KusConversation
    ) {
        withContext(defaultDispatcher) {
            // A conversation that does not match the current id is dropped silently.
            if (isCurrentConversation(conversation.id)) {
                updateCurrentConversation(KusResult.Success(conversation))
            }
        }
    }

    override suspend fun createConversation(
        messages: List<String>,
        attachments: List<KusUploadAttachment>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?,
    )
            : KusResult<Pair<KusConversation, List<KusChatMessage>>> {
        return withContext(defaultDispatcher) {
            // The list is emptied before creation, but `_currentConversation` is kept until a
            // Success arrives.
            clearChatMessages()
            val result = conversationRepository.createConversation(
                messages = messages,
                attachments = attachments,
                messageAction = messageAction,
                lastDeflectionData = lastDeflectionData
            )
            if (result is KusResult.Success<Pair<KusConversation, List<KusChatMessage>>>) {
                // The new conversation becomes current before the list is filled, so later
                // `addOrIgnoreChatMessage` calls for its id are accepted.
                updateCurrentConversation(KusResult.Success(result.data.first))
                chatProvider.sendPresenceActivity(KusPresenceEvent.ONLINE)
                val messagesNew: MutableList<KusSplitChatMessage> = mutableListOf()
                val assistantId = chatProvider.getChatSettings().dataOrNull?.assistantId()
                // When chat settings give an assistant id, the initial messages come before the
                // created ones. Example: two initial pieces plus one created message give three
                // entries, with the initial ones first.
                if (assistantId != null) {
                    messagesNew.addAll(getInitialMessages())
                }
                // Add newly created chat messages to the chat messages list.
                val splitMessages: MutableList<KusSplitChatMessage> = mutableListOf()
                result.data.second.forEach {
                    splitMessages.addAll(splitMessages(it))
                }
                messagesNew.addAll(splitMessages)
                // Replaces the whole list, so anything added since the clear at the start is
                // discarded.
                replaceChatMessages(messagesNew)
            } else if (result is KusResult.Error) {
                _chatMessagesList.postValue(result)
            }
            result
        }
    }

    /**
     * Not a suspend function, so the check and the timer reset run on the caller's thread.
     */
    override fun updateAgentTyping(
        conversationId: String,
        typingIndicator: KusTypingIndicator,
    ) {
        // Show agent typing indicator only if the current conversation is the one for which the
        // agent activity beacon is received, else ignore.
        if (isCurrentConversation(conversationId)) {
            resetAgentTypingTimer(typingIndicator)
        }
    }

    /**
     * Resets all three observable values. The conversation goes back to Loading, so incoming
     * events are ignored until a new one is set.
     */
    override fun clear() {
        updateCurrentConversation(KusResult.Loading)
        clearChatMessages()
        _agentTypingIndicator.postValue(null)
    }

    private fun isCurrentConversation(conversationId: String?): Boolean {
        // False while the state is Loading or Error, whatever id is passed.
        return _currentConversation is KusResult.Success
                && (_currentConversation as KusResult.Success).data.id == conversationId
    }

    private fun isMergedWith(conversationId: String?): Boolean {
        // True when the current conversation names the given id as the one it was merged into.
        return _currentConversation is KusResult.Success
                && (_currentConversation as KusResult.Success).data.mergedTo == conversationId
    }

    @VisibleForTesting
    internal suspend fun splitMessages(chatMessage: KusChatMessage): List<KusSplitChatMessage> {
        // A templated message becomes a single piece with suffix `_0` holding the template body;
        // its plain body and attachments are not used. Other messages are cut into pieces numbered
        // in order. Example: trimmed body "A<img>B", with the image match at indices 1..5, gives
        // `id_0` "A", `id_1` the image URL and `id_2` "B".
        return withContext(defaultDispatcher) {
            val messages = mutableListOf<KusSplitChatMessage>()
            val template = chatMessage.template
            if (template != null) {
                messages.add(
                    getSplitMessage(
                        chatMessage = chatMessage,
                        body = template.messageBody,
                        count = 0
                    )
                )

                return@withContext messages
            }

            val body = chatMessage.body?.trim()
            // Incremented only when a piece is actually added, so skipped blank segments leave no
            // gaps in the numbering.
            var messageSplitCount = 0

            if (!body.isNullOrBlank()) {
                // `currentIndex` marks the end of the text already consumed.
                var currentIndex = 0
                val bodyLength = body.length

                // When a match yields no URL, no piece is added for it, yet `currentIndex` still
                // moves past it, so that markup is dropped from the output.
                imageRegex.findAll(body).forEach { matchResult ->
                    if (matchResult.range.first > currentIndex) {
                        getSubstring(body, currentIndex, matchResult.range.first)?.let { messageText ->
                            messages.add(
                                getSplitMessage(
                                    chatMessage = chatMessage,
                                    body = messageText,
                                    count = messageSplitCount++
                                )
                            )
                        }
                    }

                    // Add the image link as a standalone message
                    getImageSubstring(matchResult.value)?.let { url ->
                        messages.add(
                            getSplitMessage(
                                chatMessage = chatMessage,
                                body = url,
                                count = messageSplitCount++,
                                imageLink = url
                            )
                        )
                    }

                    // `range.last` is inclusive, hence the +1 to start after the match.
                    currentIndex = matchResult.range.last + 1
                }

                // Picks up any text left after the last image match, or the whole body when there
                // was no match.
                if (currentIndex < bodyLength) {
                    getSubstring(body, currentIndex, bodyLength)?.let { messageText ->
                        messages.add(
                            getSplitMessage(
                                chatMessage = chatMessage,
                                body = messageText,
                                count = messageSplitCount++
                            )
                        )
                    }
                }
            }

            // Attachment ids use ":" instead of "_" and continue the same counter. Example: after
            // two text pieces, the first attachment gets `id:2`.
            chatMessage.attachments?.forEach { attachment ->
                messages.add(
                    chatMessage.asSplitMessage(
                        id = "${chatMessage.id}:${messageSplitCount++}",
                        body = null,
                        attachment = attachment
                    )
                )
            }

            return@withContext messages
        }
    }

    /**
     * The end index is exclusive. Blank segments become null, so no empty pieces are created.
     */
    private fun getSubstring(string: String, startIndex: Int, endIndex: Int): String? {
        return string.substring(startIndex, endIndex).trim().let {
            it.ifBlank { null }
        }
    }

    private fun getImageSubstring(string: String): String? {
        // Backslashes are removed before the URL search. Returns the first URL found, or null.
        return string.replace("\\", "").let {
            urlRegex.find(it)?.value
        }
    }

    /**
     * Build a KusSplitChatMessage from original chatMessage and details.
     */
    @VisibleForTesting
    internal suspend fun getSplitMessage(
        chatMessage: KusChatMessage,
        body: String?,
        count: Int,
        imageLink: String? = null
    ) =
        chatMessage.asSplitMessage(
            id = "${chatMessage.id}_${count}",
            body = body,
            user = chatMessage.sentByUser ?: getOrgAsUser(),
            imageLink = imageLink
        )

    /**
     * Update user typing indicator value &
     * setup timer to clear indicator after 5 seconds
     */
    @VisibleForTesting
    private fun resetAgentTypingTimer(indicator: KusTypingIndicator?) {
        // Each indicator cancels the pending timer, so a stale "ended" event from an earlier start
        // is never posted.
        if (indicator == null) return
        try {
            // A cancelled `java.util.Timer` cannot be scheduled again, which is why a new Timer is
            // created below.
            _agentTypingIndicatorTimer.cancel()
            _agentTypingIndicator.postValue(indicator)
            // Only a started status schedules the automatic end. Example: starts at 0 s and 3 s
            // post "ended" at 8 s, while any other status is posted as it is, with no timer.
            if (indicator.status == KusTypingStatus.USER_TYPING_STARTED) {
                _agentTypingIndicatorTimer = Timer()
                _agentTypingIndicatorTimer.schedule(
                    object : TimerTask() {
                        override fun run() {
                            // Runs on the Timer's background thread, so `postValue` is used
                            // instead of `setValue`.
                            _agentTypingIndicator
                                .postValue(indicator.copy(status = KusTypingStatus.USER_TYPING_ENDED))
                        }
                    },
                    5000
                )
            }
        } catch (e: Exception) {
            // Any exception from cancelling, posting or scheduling is only logged; the indicator
            // may then stay as last posted.
            KusLog.kusLogError("Error while cancelling _agentTypingIndicatorTimer", e)
        }
    }

    override suspend fun submitSatisfactionRating(
        conversationSatisfactionId: String,
        rating: Int,
        conversationId: String
    ): KusResult<KusSatisfaction> {
        // submit the rating chosen by the user.
        val kusSatisfaction = KusSatisfactionNetworkPostBody(
            rating = rating
        )

        // The provider's result is returned as is, and the local message list is not touched.
        return chatProvider.submitSatisfactionForm(
            conversationSatisfactionId = conversationSatisfactionId,
            response = kusSatisfaction,
            conversationId = conversationId
        )
    }

    override suspend fun getInitialMessages(): List<KusSplitChatMessage> {
        // A result that is not Success gives an empty list instead of an error.
        return withContext(defaultDispatcher) {
            val result = chatProvider.getInitialMessages()
            val splitMessages = mutableListOf<KusSplitChatMessage>()
            if (result is KusResult.Success<List<KusChatMessage>>) {
                result.data.forEach { message ->
                    splitMessages.addAll(splitMessages(message))
                }
            }
            splitMessages
        }
    }

    override suspend fun getOrgAsUser(): KusUser? {
        // Null when chat settings are unavailable; used as the sender for pieces whose message has
        // no `sentByUser`.
        return chatProvider.getChatSettings().dataOrNull?.let {
            KusUser(
                displayName = it.teamName,
                avatarUrl = it.teamIconUrl
            )
        }
    }

    private fun clearChatMessages() {
        // Loading is posted before the list is emptied, and the two steps are not done as one
        // locked unit.
        _chatMessagesList.postValue(KusResult.Loading)
        synchronized(_chatMessages) { _chatMessages.clear() }
    }

    private fun replaceChatMessages(messages: List<Any>) {
        synchronized(_chatMessages) {
            _chatMessages.apply {
                clear()
                addAll(messages)
            }
            // Posting a copy made inside the lock keeps later changes to the list from leaking
            // into what observers hold.
            _chatMessagesList.postValue(KusResult.Success(_chatMessages.toList()))
        }
    }

    override suspend fun addOrIgnoreChatMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ) : Boolean {
        // This should show only the received messages. The ones which belong to the current
        // conversation
        if (chatMessage.directionType != "initial-out"
            && chatMessage.directionType != "followup-out"
            // Ignore messages of the conversation the current one was merged into
            && !isMergedWith(conversationId)
        ) {
            // Add as new message only if the current conversation is the one for which
            // the message was received, else ignore.
            if (isCurrentConversation(conversationId)) {
                withContext(defaultDispatcher) {
                    // Splitting happens before taking the lock, so no suspending call runs inside
                    // `synchronized`.
                    val splitMessages = splitMessages(chatMessage)
                    synchronized(_chatMessages) {
                    val messages = _chatMessages.toMutableList()
                    var alreadyContainsSplitMessage = false

                    splitMessages.forEach {
                        // Duplicates are found by split id, so a message delivered twice adds
                        // nothing the second time.
                        if (!messages.any { msg ->
                                (msg is KusSplitChatMessage) && (msg.id == it.id)
                            }
                        ) {
                            // Despite its name, the flag is true when at least one new piece was
                            // added, and only then is the list rebuilt and posted.
                            alreadyContainsSplitMessage = true
                            messages.add(it)
                        }
                    }

                    if (alreadyContainsSplitMessage) {
                        // Split pieces are sorted by `createdAt`, and every other item, such as a
                        // satisfaction, is placed after them. Example: [m1_0, sat] plus m2_0 gives
                        // [m1_0, m2_0, sat].
                        _chatMessages.apply {
                            clear()
                            addAll(messages.filterIsInstance<KusSplitChatMessage>()
                                .sortedBy { it.createdAt })
                            addAll(messages.filterNot { it is KusSplitChatMessage })
                        }
                        _chatMessagesList.postValue(KusResult.Success(_chatMessages.toList()))
                    }
                    }
                }
            } else {
                // Message is not for current conversation
                return false
            }
        }
        return true
    }

    override fun onConversationMerged(
        source: KusConversation,
        target: KusConversation
    ) {
        // When the current conversation is the merge source, the given source object replaces it,
        // and its `mergedTo` then feeds `isMergedWith`.
        if (isCurrentConversation(source.id)) {
            updateCurrentConversation(KusResult.Success(source))
        }
    }

    override fun isValidConversationId(id: String): Boolean {
        // Rejects blank ids, ids containing "new" anywhere and the id "-1".
        return !id.isBlank() &&
                !id.contains("new") &&
                id != "-1"
    }

    /**
     * add satisfaction object to the current list of chat messages and post the list
     * to notify all the listeners that there is an updated list that is ready
     * to be displayed.
     */
    private fun addSatisfaction(satisfaction: KusSatisfaction) {
        synchronized(_chatMessages) {
            // Appended at the end without sorting; a later message rebuild keeps it after all
            // split pieces.
            _chatMessages.add(satisfaction)
            _chatMessagesList.postValue(KusResult.Success(_chatMessages.toList()))
        }
    }

    private fun updateCurrentConversation(result: KusResult<KusConversation>) {
        // The field is set at once, so `isCurrentConversation` sees the change straight away,
        // while the LiveData value arrives asynchronously.
        _currentConversation = result
        _currentConversationLiveData.postValue(result)
    }
}
