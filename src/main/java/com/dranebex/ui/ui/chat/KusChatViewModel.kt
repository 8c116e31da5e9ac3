/*
 * Backs a chat screen by chaining LiveData from a conversation id to the conversation, its
 * messages and the agent typing indicator, then merging these into one ChatUiData stream. Chat
 * settings load once in init and are stored before availability is posted, so availability-driven
 * values can read the settings. Outgoing messages either go to the loaded conversation or create a
 * new one, whose id is fed back into _conversationId to restart the chain. Failed sends appear as
 * local FAILED copies that can be retried. Customer typing status is throttled and ended by a
 * timer.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatAvailability.KUS_DISABLED
import com.dranebex.core.models.KusChatAvailability.KUS_ONLINE
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusListMessageTemplate
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMLLMessageTemplate
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.model.asChatAttachment
import com.dranebex.ui.model.asNetworkModel
import com.dranebex.ui.model.asUIModel
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.ui.chat.input.KusRequestPermission
import com.dranebex.ui.ui.chat.input.KusStartIntent
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.extensions.combine
import java.util.Calendar
import java.util.Timer
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * networkMonitor is not kept as a property: it is used only while the fields are initialized, to
 * build networkConnected and tryReconnect. defaultDispatcher runs the list conversions and
 * local-message edits.
 */
internal class KusChatViewModel(
    private val safeArgsConversationId: String,
    private val defaultMessage: String?,
    internal val chatProvider: KusChatProvider,
    internal val chatMessageRepository: KusUiChatMessageRepository,
    private val kbRepository: KusUiKbRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    networkMonitor: KusNetworkMonitor
) : ViewModel() {
    /**
     * Epoch millis of the last CUST_TYPING_STARTED send. Zero means nothing is pending, so the
     * next keystroke sends at once; stopTyping resets it to zero.
     */
    private var lastTypingStatusSentAt = 0L
    /**
     * Assigned only inside the first init coroutine, and reading it earlier throws
     * UninitializedPropertyAccessException. Readers must run after that assignment, e.g. by
     * waiting for _chatAvailability, which is posted after it.
     */
    private lateinit var chatSettings: KusResult<KusChatSetting>
    /**
     * Starts at the navigation id. After createConversation succeeds, postMessageWithAttachments
     * posts the new id here, which re-runs every switchMap below.
     */
    private var _conversationId = MutableLiveData<String?>(safeArgsConversationId)

    /**
     * Each new id replaces the upstream source with the LiveData from transformConversationId; a
     * null id is passed on as an empty string.
     */
    val conversation = _conversationId.switchMap { conversationId ->
        transformConversationId(conversationId)
    }

    /**
     * Re-derived for every conversation emission, error results included. It is read by the
     * _chatUiData source and by errorFetchingMessagesEvent.
     */
    private val chatMessagesResult =
        conversation.switchMap { result ->
            transformChatMessages(result)
        }

    /**
     * Like chatMessagesResult, this is rebuilt on each conversation emission and merged into
     * _chatUiData.
     */
    private val typingIndicator =
        conversation.switchMap { conversation ->
            transformTypingIndicator(conversation)
        }

    /**
     * Single screen state. Every writer copies the current value, or builds a new ChatUiData with
     * defaults when there is none, so each source changes only its own fields.
     */
    private val _chatUiData = MediatorLiveData<ChatUiData>()
    val chatUiData: LiveData<ChatUiData> = _chatUiData

    /**
     * Posted once, by the first init coroutine, after chatSettings is assigned. Any non-success
     * result from isChatAvailable becomes KUS_DISABLED.
     */
    private val _chatAvailability = MutableLiveData<KusChatAvailability>()
    val chatAvailability: LiveData<KusChatAvailability> = _chatAvailability

    /**
     * The customized image to be displayed when the chat is completely unavailable.
     */
    val offHoursImageUrl = _chatAvailability.map {
        // This map runs only on an availability emission, which follows the chatSettings
        // assignment, so the lateinit read here is initialized.
        chatSettings.dataOrNull?.offHoursImageUrl
    }

    /**
     * The text to be set when customer is waiting for an agent
     */
    val waitingText = _chatAvailability.map { chatAvailability ->
        if (chatAvailability == KUS_ONLINE) {
            // KUS_ONLINE selects waitMessage. Every other availability falls to offHoursMessage,
            // including the KUS_DISABLED posted after a failed availability check.
            chatSettings.dataOrNull?.waitMessage
        } else {
            chatSettings.dataOrNull?.offHoursMessage
        }
    }

    /**
     * Mapped from each messages result, errors included, by ChatMessageErrorMapper.
     */
    val errorFetchingMessagesEvent =
        chatMessagesResult.map { chatMessages ->
            transformErrorFetchingMessages(chatMessages)
        }

    /**
     * Emits a KusEvent<Boolean>. hideNewConversationButton reads it with peekContent, so it does
     * not consume the event for other observers.
     */
    val chatEndedEvent = conversation.map { result ->
        transformChatEndedEvent(result)
    }

    /**
     * Triggered to show the resolution feedback bottom sheet
     */
    private val _showSatisfactionFeedback = MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    /**
     * The getter exposes the same private MutableLiveData on every access, read-only.
     */
    val showSatisfactionFeedback: LiveData<KusEvent<KusUIChatSatisfaction>>
        get() = _showSatisfactionFeedback

    /**
     * Triggered to show the resolution confirmation bottom sheet
     */
    private val _showSatisfactionConfirmation = MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    val showSatisfactionConfirmation: LiveData<KusEvent<KusUIChatSatisfaction>>
        get() = _showSatisfactionConfirmation

    /**
     * Triggered to show an offline error when submitting a satisfaction rating fails.
     */
    private val _showOfflineErrorToast = MutableLiveData<KusEvent<Int>>()
    /**
     * The payload is a string resource id; the only one posted is kus_offline_try_again, when a
     * rating submission does not succeed.
     */
    val showOfflineErrorToast: LiveData<KusEvent<Int>> = _showOfflineErrorToast

    private val _swipeRefreshValue = MutableLiveData<Boolean>()
    /**
     * True while a fetch coroutine is running. Each fetch sets it true before launching and false
     * at the end, including the early exit for a blank id.
     */
    val swipeRefreshValue: LiveData<Boolean> = _swipeRefreshValue

    private val _requestPermissionEvent =
        MutableLiveData<KusEvent<KusRequestPermission>>()
    val requestPermissionEvent: LiveData<KusEvent<KusRequestPermission>> =
        _requestPermissionEvent

    private val _startIntentEvent = MutableLiveData<KusEvent<KusStartIntent>>()
    val startIntentEvent: LiveData<KusEvent<KusStartIntent>> = _startIntentEvent

    // LiveData for attachment
    private var inputText = MutableLiveData<String>()
    /**
     * Every value written here is a MutableList (mutableListOf, or the list just mutated), which
     * the MutableList casts in attachDocument and removeAttachment depend on.
     */
    private val _inputAttachments = MutableLiveData<List<KusThumbnailFile>>()
    val inputAttachments: LiveData<List<KusThumbnailFile>> = _inputAttachments
    /**
     * Starts true in init because both inputs begin empty. It is recomputed from whichever input
     * changed, reading the other input's current value.
     */
    val sendButtonDisabled = MediatorLiveData<Boolean>()

    /**
     * The button stays disabled when the closable-chat setting is missing. Availability is posted
     * only after chatSettings is assigned, so combining with it waits for the settings and
     * re-evaluates the button once they arrive.
     */
    val endChatButtonEnabled = conversation.combine(_chatAvailability) { result, _ ->
        result is KusResult.Success &&
                !result.data.isConversationClosed() &&
                chatSettings.dataOrNull?.closableChat ?: false
    }

    /**
     * Uses the conversation's last user when there is one. Error results pass null, so the team
     * identity from settings is used, or null if settings are not loaded yet.
     */
    val avatarView = conversation.map { conversationResult ->
        if (conversationResult is KusResult.Success) {
            getUser(conversationResult.data)
        } else {
            getUser(null)
        }
    }

    /**
     * Derived by HasConversationUsersMapper from each conversation result.
     */
    val shouldHideWaitingLabel = conversation.map { result ->
        transformShouldHideWaitingLabel(result)
    }

    /**
     * Every network state change from the monitor passes through BooleanValueMapper.
     */
    val networkConnected: LiveData<Boolean> =
        networkMonitor.observeNetworkState().map { connectionState ->
            transformNetworkState(connectionState)
        }

    /**
     * Re-evaluated on each connectivity change, with the monitor handed to ReconnectEventMapper.
     */
    val tryReconnect =
        networkConnected.map { isNetworkConnected ->
            transformTryReconnect(networkMonitor, isNetworkConnected)
        }

    private val activeConversationsIds = chatProvider.observeActiveConversationIds()
    /**
     * Recomputed whenever any of the three inputs changes; the decision rules are in
     * shouldHideNewConversationButton.
     */
    val hideNewConversationButton =
        combine(chatEndedEvent, activeConversationsIds, networkConnected) {
            event, conversationIds, hasNetworkConnection ->
            shouldHideNewConversationButton(event, conversationIds, hasNetworkConnection)
        }

    /**
     * Replaced rather than reused: a java.util.Timer that has been cancelled cannot schedule new
     * tasks, so stopTypingAfterDelay creates a fresh one after each cancel.
     */
    private var customerTypingIndicatorTimer = Timer()

    private val _satisfaction: MutableLiveData<KusUIChatSatisfaction> = MutableLiveData()

    /**
     * Triggered to hide or show the "Powered By Dranebex" display
     */
    private val _dranebexBranding = MutableLiveData<Boolean>()
    /**
     * Init defaults this to true when settings fail to load.
     */
    val dranebexBranding: LiveData<Boolean>
        get() = _dranebexBranding

    /**
     * The first two coroutines run concurrently. The message source (fetch or default message) is
     * chosen synchronously from isValidConversationId before the _chatUiData sources are attached.
     */
    init {
        viewModelScope.launch {
            // This must happen before the availability posts below, because offHoursImageUrl,
            // waitingText and endChatButtonEnabled read chatSettings when availability emits.
            chatSettings = chatProvider.getChatSettings()
            // Branding is shown when the settings are missing or the flag is null.
            _dranebexBranding.postValue(
                chatSettings.dataOrNull?.showBrandingIdentifier ?: true
            )

            when (val result = chatProvider.isChatAvailable()) {
                is KusResult.Success -> {
                    _chatAvailability.postValue(result.data)
                }
                else -> {
                    _chatAvailability.postValue(
                        KUS_DISABLED
                    )
                }
            }
        }
        // Runs independently of the settings coroutine, so neither one waits for the other.
        viewModelScope.launch {
            chatMessageRepository.setCurrentConversationFromId(safeArgsConversationId)
        }

        // An id the repository rejects is treated as a new conversation: there is nothing to
        // fetch.
        if (!chatMessageRepository.isValidConversationId(safeArgsConversationId)) {
            viewModelScope.launch {
                // The settings are fetched again here instead of reading chatSettings, because the
                // first coroutine may not have assigned it yet.
                if (chatProvider.getChatSettings().dataOrNull?.assistantId() != null) {
                    // With an assistant configured, the repository's initial messages replace the
                    // default-message path completely.
                    convertToModel(chatMessageRepository.getInitialMessages())
                    return@launch
                }

                // We do not have to fetch messages because this is a new conversation
                // We should check if we need to show there's a default message
                if (!defaultMessage.isNullOrBlank()) {
                    val defaultMessageCalendar = Calendar.getInstance().timeInMillis
                    val user = getUser(null)

                    // A synthetic incoming TEXT message with the fixed id "0". getUser(null) gives
                    // the team name and icon only if chatSettings is already initialized;
                    // otherwise user is null.
                    val chatMessage = KusUIChatMessage.OtherChatMessage(
                        id = "0",
                        message = defaultMessage,
                        createdAt = defaultMessageCalendar,
                        user = user,
                        type = KusUiChatMessageType.TEXT
                    )

                    // Replaces only chatMessages and keeps the other fields already posted, such
                    // as typing indicator or satisfaction.
                    _chatUiData.value?.let {
                        val updatedChatUiData = it.copy(chatMessages = listOf(chatMessage))
                        _chatUiData.postValue(updatedChatUiData)
                    } ?: _chatUiData.postValue(
                        ChatUiData(chatMessages = listOf(chatMessage))
                    )
                }
            }
        } else {
            // An existing conversation: load its messages, with swipeRefreshValue tracking the
            // request.
            fetchChatMessages(safeArgsConversationId)
        }

        // Only success results update the ended flag and merge target. Error results leave the
        // previous state on screen.
        _chatUiData.addSource(conversation) { result ->
            if (result is KusResult.Success) {
                val isConversationClosed = result.data.isConversationClosed()
                val mergedTo = result.data.mergedTo
                _chatUiData.value?.let {
                    val updatedChatUiData = it.copy(
                        isChatEnded = isConversationClosed,
                        conversationMergeId = mergedTo
                    )
                    _chatUiData.value = updatedChatUiData
                } ?: run {
                    _chatUiData.value = ChatUiData(
                        isChatEnded = isConversationClosed,
                        conversationMergeId = mergedTo
                    )
                }
            }
        }

        // All handling of message results is done by ConversationResultObserver through
        // onChatMessagesChanged.
        _chatUiData.addSource(chatMessagesResult) { kusResultList ->
            onChatMessagesChanged(kusResultList)
        }

        _chatUiData.addSource(_satisfaction) { satisfaction ->
            _chatUiData.value?.let {
                val value = it.copy(satisfaction = satisfaction)
                _chatUiData.value = value
            } ?: run {
                _chatUiData.value = ChatUiData(
                    satisfaction = satisfaction
                )
            }
        }

        // Stores the indicator as emitted, null included, so a null value clears it from the UI
        // state.
        _chatUiData.addSource(typingIndicator) { typingIndicatorResult ->
            _chatUiData.value?.let {
                val value = it.copy(typingIndicator = typingIndicatorResult)
                _chatUiData.value = value
            } ?: run {
                _chatUiData.value = ChatUiData(
                    typingIndicator = typingIndicatorResult
                )
            }
        }

        sendButtonDisabled.value = true
        // Example: text "  " with one attachment gives false (enabled); text "  " with no
        // attachments gives true.
        sendButtonDisabled.addSource(inputText) { inputText ->
            sendButtonDisabled.value =
                inputText.trim().isBlank() && inputAttachments.value.isNullOrEmpty()
        }
        // Read as "no attachments and no non-blank text"; a null current text counts as blank.
        sendButtonDisabled.addSource(inputAttachments) { inputAttachments ->
            sendButtonDisabled.value =
                inputAttachments.isNullOrEmpty() && inputText.value.isNullOrBlank()
        }
    }

    /**
     * Uses the argument id, or else the loaded conversation's id. It fetches the conversation and
     * then its messages in order, and clears local copies if the refreshed conversation is closed.
     */
    fun retryFetchConversation(conversationId: String? = null) {
        _swipeRefreshValue.postValue(true)
        viewModelScope.launch {
            val id = conversationId ?: conversation.value?.dataOrNull?.id
            if (id.isNullOrBlank()) {
                _swipeRefreshValue.postValue(false)
                return@launch
            }
            val result = chatMessageRepository.fetchCurrentConversation(id)
            chatMessageRepository.fetchChatMessages(id)
            val conversation = result.dataOrNull
            if (conversation != null && conversation.isConversationClosed()) {
                // Local messages are FAILED copies of earlier sends. They are removed once the
                // conversation is closed, because they can no longer be resent there.
                chatUiData.value?.localMessages?.let {
                    deleteLocalMessages(it)
                }
            }
            _swipeRefreshValue.postValue(false)
        }
    }

    /**
     * A null or blank argument falls back to the current _conversationId, so an id from a newly
     * created conversation is used.
     */
    fun fetchChatMessages(conversationId: String? = null) {
        _swipeRefreshValue.postValue(true)
        viewModelScope.launch {
            val id = if (conversationId.isNullOrBlank()) _conversationId.value else conversationId
            if (!id.isNullOrBlank()) {
                chatMessageRepository.fetchChatMessages(id)
            }
            _swipeRefreshValue.postValue(false)
        }
    }

    /**
     * Clears any quick-reply bar first, then sends into the loaded conversation or creates a new
     * one. Local copies appear only when sending fails.
     */
    private fun postMessageWithAttachments(
        message: String?,
        attachments: List<KusChatAttachment>? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        messageAction: KusMessageAction? = null
    ) {
        viewModelScope.launch {
            _chatUiData.value?.let {
                if (it.quickReply != null) {
                    _chatUiData.postValue(it.copy(quickReply = null))
                }
            }
            // Built before the network call, already in FAILED state, so they can be inserted at
            // once if the send fails and later passed to retryMessage.
            val tempChatMessage: List<KusUIChatMessage.SelfChatMessage> =
                convertToLocalMessages(
                    message, attachments, KusUIChatMessageState.FAILED
                )

            // Uses conversation.value as it is when the coroutine runs: a loaded conversation
            // receives the message, and anything else (null, error) creates a conversation.
            when (val conversationResult = conversation.value) {
                is KusResult.Success -> {
                    val result = chatMessageRepository.sendMessageWithAttachment(
                        message = message,
                        attachments = attachments?.mapNotNull { it.asNetworkModel() },
                        conversationId = conversationResult.data.id,
                        lastDeflectionData = lastDeflectionData,
                        messageAction = messageAction
                    )
                    if (result is KusResult.Error) {
                        // When the conversation is closed, the state is refreshed instead of
                        // showing a failed copy; retryFetchConversation then drops the local
                        // messages.
                        if (result.exception is KusConversationClosedException) {
                            retryFetchConversation()
                        } else {
                            upsertLocalMessages(tempChatMessage)
                        }
                    }
                }
                else -> {
                    // Only a null message stops creation, and sendClicked always passes a string.
                    // An empty message with attachments still creates a conversation whose message
                    // list is [""].
                    message ?: return@launch
                    val result = chatMessageRepository.createConversation(
                        listOf(message),
                        attachments = attachments?.mapNotNull { it.asNetworkModel() }.orEmpty(),
                        messageAction = messageAction,
                        lastDeflectionData = lastDeflectionData
                    )
                    if (result is KusResult.Success) {
                        // The callback is stored under the navigation id, not the new id, so
                        // whoever opened this screen learns the result of the creation.
                        Dranebex.openNewConversationMap[safeArgsConversationId]?.invoke(
                            KusResult.Success(result.data.first)
                        )
                        // Posting the new id switches conversation, messages and typing indicator
                        // to the created conversation.
                        _conversationId.postValue(result.data.first.id)
                    }
                    if (result is KusResult.Error) {
                        upsertLocalMessages(tempChatMessage)
                        // On failure the FAILED copies are shown and the opener's callback
                        // receives the same exception.
                        Dranebex.openNewConversationMap[safeArgsConversationId]?.invoke(
                            KusResult.Error(result.exception)
                        )
                    }
                }
            }
        }
    }

    /**
     * Sends CUST_TYPING_STARTED at most once per 3000 ms. Example: keystrokes at 0, 1000 and 3500
     * ms send at 0 and 3500, because 3500 - 0 > 3000. Each send re-arms the end timer, so it
     * counts from the last start sent, not from the last keystroke.
     */
    private fun startTyping() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (conversationId.isNullOrBlank()) return
        if (chatSettings.dataOrNull?.showTypingIndicatorWeb != true) return

        val now = Calendar.getInstance().timeInMillis
        if (now - lastTypingStatusSentAt > 3000) {
            lastTypingStatusSentAt = now
            stopTypingAfterDelay()

            viewModelScope.launch {
                chatProvider.sendTypingStatus(conversationId, KusTypingStatus.CUST_TYPING_STARTED)
            }
        }
    }

    /**
     * Cancels the pending end timer and resets the throttle so the next non-blank text sends a
     * start immediately. It then sends the end status directly.
     */
    private fun stopTyping() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (conversationId.isNullOrBlank()) return
        if (chatSettings.dataOrNull?.showTypingIndicatorWeb != true) return

        customerTypingIndicatorTimer.cancel()
        lastTypingStatusSentAt = 0
        viewModelScope.launch {
            chatProvider.sendTypingStatus(conversationId, KusTypingStatus.CUST_TYPING_ENDED)
        }
    }

    /**
     * Has the same guards as startTyping: no loaded conversation, or the web typing indicator
     * setting not true, means nothing is scheduled.
     */
    private fun stopTypingAfterDelay() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (conversationId.isNullOrBlank()) return
        if (chatSettings.dataOrNull?.showTypingIndicatorWeb != true) return

        // Cancels Timer to prevent multiple requests from firing
        customerTypingIndicatorTimer.cancel()

        customerTypingIndicatorTimer = Timer()
        // The task fires once, 3000 ms later, carrying the conversation id captured now.
        customerTypingIndicatorTimer.schedule(stopTypingTimerTask(this, conversationId), 3000)
    }

    /**
     * The thumbnails are read before the list is reset, so this send keeps its attachments while
     * the input shows none. The input text itself is not cleared here.
     */
    fun sendClicked() {
        KusLog.kusLogDebug("Send Clicked")

        // Convert thumbnails to local attachment files
        val attachments = _inputAttachments.value?.map { it.asChatAttachment() }
        _inputAttachments.value = mutableListOf()

        // A null text becomes "", so convertToLocalMessages adds no text copy and the send carries
        // only attachments.
        val message = inputText.value ?: ""
        postMessageWithAttachments(message, attachments)
    }

    /**
     * Any null or blank text counts as stopping. This includes the user clearing the field, which
     * ends typing at once rather than after the timer.
     */
    fun textChanged(text: String?) {
        inputText.value = text

        if (text.isNullOrBlank()) {
            stopTyping()
        } else {
            startTyping()
        }
    }

    fun markRead() {
        val result = conversation.value
        if (result is KusResult.Success) {
            // markRead could be triggered in onDestroy. Keeping this call in GlobalScope so that
            // it runs even after the ViewModel gets destroyed.
            @OptIn(DelicateCoroutinesApi::class)
            GlobalScope.launch {
                // result is captured before launching, so the id stays the same even if
                // conversation changes afterwards.
                chatProvider.markRead(result.data.id)
            }
        }
    }

    /**
     * markRead runs after the repository is cleared; it reads this view model's own conversation
     * value, not repository state.
     */
    fun onDestroy() {
        chatMessageRepository.clear()
        markRead()
    }

    /**
     * The old FAILED copy is removed before resending. If the resend fails too, a new copy with a
     * fresh UUID takes its place.
     */
    fun retryMessage(tempChatMessage: KusUIChatMessage.SelfChatMessage) {
        viewModelScope.launch {
            deleteLocalMessages(listOf(tempChatMessage))

            val attachments =
                tempChatMessage.attachment?.let {
                    listOf(it)
                }
            // A retried copy has either text or a single attachment, never both, because
            // convertToLocalMessages creates them one item each.
            postMessageWithAttachments(tempChatMessage.message.orEmpty(), attachments)
        }
    }

    /**
     * Returns true (hide) unless the network is up, the chat has ended and no global override
     * hides it. In that case it hides only for single-session chat with at least one active
     * conversation. Example: connected, ended, no override, single-session with {"a"} gives true;
     * with {} gives false.
     */
    private fun shouldHideNewConversationButton(
        event: KusEvent<Boolean>,
        conversationIds: Set<String>,
        hasNetworkConnection: Boolean
    ): Boolean {
        val dranebexOptions = Dranebex.dranebexOptions
        val hideOverrideEnabled = dranebexOptions?.shouldHideNewConversationButton ?: false
        // peekContent reads the event value without consuming it.
        val chatEnded = event.peekContent()

        if (hasNetworkConnection && chatEnded && !hideOverrideEnabled) {
            val singleSessionChatEnabled = chatSettings.dataOrNull?.singleSessionChat ?: false

            return singleSessionChatEnabled && conversationIds.isNotEmpty()
        }

        return true
    }

    fun requestPermission(permission: KusRequestPermission) {
        _requestPermissionEvent.value = KusEvent(permission)
    }

    fun startIntent(kusStartIntent: KusStartIntent) {
        _startIntentEvent.value = KusEvent(kusStartIntent)
    }

    /**
     * Adds to the current list and reassigns it so observers of _inputAttachments, including
     * sendButtonDisabled, are notified.
     */
    fun attachDocument(thumbnailAttachment: KusThumbnailFile) {
        val attachments =
            (_inputAttachments.value as MutableList<KusThumbnailFile>?) ?: mutableListOf()
        attachments.add(thumbnailAttachment)
        _inputAttachments.value = attachments
    }

    fun removeAttachment(thumbnailFile: KusThumbnailFile) {
        val attachments =
            (_inputAttachments.value as MutableList<KusThumbnailFile>?) ?: mutableListOf()
        // Removes the first element equal to thumbnailFile; if none matches, the list is
        // reassigned unchanged.
        attachments.remove(thumbnailFile)
        _inputAttachments.value = attachments
    }

    /**
     * Prefers the conversation's last user. Otherwise it builds the team identity from settings,
     * checking isInitialized first because callers such as init may run before chatSettings is
     * assigned. It returns null when neither source is available.
     */
    private fun getUser(conversation: KusConversation?): KusUser? {
        return conversation?.users?.takeUnless { it.isEmpty() }?.last()
            ?: (if (::chatSettings.isInitialized) chatSettings.dataOrNull else null)?.let { settings ->
                KusUser(displayName = settings.teamName, avatarUrl = settings.teamIconUrl)
            }
    }

    /**
     * Walks a mixed list in which only KusSplitChatMessage items become messages and
     * KusSatisfaction sets the satisfaction. It replaces chatMessages, satisfaction and quickReply
     * together, so a list with no satisfaction clears a previous one.
     */
    internal suspend fun convertToModel(
        chatResponse: List<Any>
    ) {
        withContext(defaultDispatcher) {
            val size = chatResponse.size
            val chatMessages = mutableListOf<KusUIChatMessage>()
            var satisfaction: KusUIChatSatisfaction? = null
            chatResponse.forEachIndexed { index, it ->
                if (it is KusSplitChatMessage) {
                    // The following element is passed whatever its type; the last element gets
                    // null.
                    val nextMessage = if (index + 1 < size) chatResponse[index + 1] else null
                    val message = convertToChatMessage(index, it, nextMessage, size)
                    chatMessages.add(message)
                }
                if (it is KusSatisfaction) {
                    // When several satisfactions appear, the last one in the list is kept.
                    satisfaction = it.asUIModel(getUser(null))
                }
            }

            val quickReply = extractQuickReply(chatResponse)

            _chatUiData.value?.let {
                val value = it.copy(
                    chatMessages = chatMessages,
                    satisfaction = satisfaction,
                    quickReply = quickReply
                )
                _chatUiData.postValue(value)
            } ?: run {
                _chatUiData.postValue(
                    ChatUiData(
                        chatMessages = chatMessages,
                        satisfaction = satisfaction,
                        quickReply = quickReply
                    )
                )
            }
        }
    }

    /**
     * A quick reply exists only for a non-empty list whose conversation is open and not merged; a
     * conversation not yet loaded counts as open. Only the last element is examined, so a trailing
     * satisfaction or a plain message gives null.
     */
    private suspend fun extractQuickReply(chatResponse: List<Any>): KusQuickReply? {
        return withContext(defaultDispatcher) {
            val currentConversation = conversation.value?.dataOrNull
            if (chatResponse.isNotEmpty() &&
                (currentConversation == null || !currentConversation.isConversationClosed()) &&
                currentConversation?.mergedTo == null
            ) {
                val lastMessage = chatResponse.last()
                if (lastMessage is KusSplitChatMessage) {
                    return@withContext when (val template = lastMessage.template) {
                        is KusQuickReplyMessageTemplate -> {
                            KusQuickReply(
                                type = KusMessageTemplateType.QUICK_REPLY,
                                actions = template.actions
                            )
                        }
                        is KusKbDeflectMessageTemplate -> {
                            KusQuickReply(
                                type = KusMessageTemplateType.DEFLECTION,
                                actions = template.actions,
                                articles = template.articles
                            )
                        }
                        is KusMLLMessageTemplate -> {
                            // MLL replies carry the option tree's top-level children instead of
                            // actions.
                            KusQuickReply(
                                type = KusMessageTemplateType.MLL,
                                children = template.actions.tree.children
                            )
                        }
                        is KusListMessageTemplate -> {
                            KusQuickReply(
                                type = KusMessageTemplateType.LIST,
                                listActions = template.actions
                            )
                        }
                        else -> null
                    }
                }
            }

            return@withContext null
        }
    }

    /**
     * Hands the conversion to ChatMessageUiConverter on the default dispatcher.
     */
    private suspend fun convertToChatMessage(
        index: Int,
        currentMessage: KusSplitChatMessage,
        nextMessage: Any?,
        size: Int
    ): KusUIChatMessage {
        return withContext(defaultDispatcher) {
            return@withContext convertChatMessageBody(nextMessage, currentMessage)
        }
    }

    /**
     * Removes entries with matching ids, then appends the new ones. Example: existing [a, b] plus
     * [b'] with b's id gives [a, b'].
     */
    internal suspend fun upsertLocalMessages(messages: List<KusUIChatMessage.SelfChatMessage>) {
        withContext(defaultDispatcher) {
            val temp = filterLocalMessages(messages)
            temp.addAll(messages)
            _chatUiData.value?.let {
                val value = it.copy(localMessages = temp)
                _chatUiData.postValue(value)
            } ?: _chatUiData.postValue(
                ChatUiData(
                    localMessages = temp
                )
            )
        }
    }

    /**
     * Keeps every local message whose id is not among the given ones and writes that list back,
     * preserving the other ChatUiData fields.
     */
    private suspend fun deleteLocalMessages(messages: List<KusUIChatMessage.SelfChatMessage>) {
        withContext(defaultDispatcher) {
            val data = filterLocalMessages(messages)
            _chatUiData.value?.let {
                val value = it.copy(localMessages = data)
                _chatUiData.postValue(value)
            } ?: _chatUiData.postValue(
                ChatUiData(
                    localMessages = data
                )
            )
        }
    }

    /**
     * Matches by id only, so a message is removed even if its content or state differs.
     */
    private suspend fun filterLocalMessages(tempMessages: List<KusUIChatMessage.SelfChatMessage>):
            MutableList<KusUIChatMessage.SelfChatMessage> {
        return withContext(defaultDispatcher) {
            _chatUiData.value?.localMessages.orEmpty().filterNot { message ->
                tempMessages.any { it.id == message.id }
            }.toMutableList()
        }
    }

    /**
     * Creates one text copy from the trimmed, non-blank text, then one copy per attachment.
     * Example: "hi " with two attachments gives three messages, the first with text "hi".
     */
    private suspend fun convertToLocalMessages(
        message: String?,
        attachments: List<KusChatAttachment>?,
        state: KusUIChatMessageState
    ): List<KusUIChatMessage.SelfChatMessage> {
        return withContext(defaultDispatcher) {
            val localMessages = mutableListOf<KusUIChatMessage.SelfChatMessage>()
            message?.trim().takeIf { !it.isNullOrBlank() }?.let {
                localMessages.add(createSelfChatMessage(state, it, null))
            }
            attachments?.forEach { attachment ->
                localMessages.add(createSelfChatMessage(state, null, attachment))
            }
            return@withContext localMessages
        }
    }

    /**
     * A random UUID keeps each local copy distinct for filterLocalMessages. The type is TEXT
     * whenever message is non-null, otherwise ATTACHMENT.
     */
    private fun createSelfChatMessage(
        state: KusUIChatMessageState,
        message: String?,
        attachment: KusChatAttachment?
    ) = KusUIChatMessage.SelfChatMessage(
        id = UUID.randomUUID().toString(),
        message = message,
        createdAt = null,
        type = if (message != null) {
            KusUiChatMessageType.TEXT
        } else {
            KusUiChatMessageType.ATTACHMENT
        },
        attachment = attachment,
        state = state
    )

    /**
     * Sends an empty conversation id when none is set. On success, feedback is shown only if a
     * conversation is loaded and the satisfaction id, question id and prompt are all non-empty;
     * otherwise the confirmation is shown. Any failure posts the offline toast.
     */
    fun submitSatisfactionRating(rating: Int, satisfaction: KusUIChatSatisfaction) {
        viewModelScope.launch {
            val result = chatMessageRepository.submitSatisfactionRating(
                satisfaction.id,
                rating,
                _conversationId.value ?: ""
            )

            if (result is KusResult.Success) {
                val hasFeedback =
                    conversation.value != null &&
                            satisfaction.id.isNotEmpty() &&
                            satisfaction.question?.id?.isNotEmpty() == true &&
                            satisfaction.question?.prompt?.isNotEmpty() == true
                if (!hasFeedback) {
                    _showSatisfactionConfirmation.postValue(KusEvent(satisfaction))
                } else {
                    _showSatisfactionFeedback.postValue(KusEvent(satisfaction))
                }
            } else {
                _showOfflineErrorToast.postValue(KusEvent(R.string.kus_offline_try_again))
            }
        }
    }

    /**
     * The action's display text is both the visible message and part of the attached action.
     */
    fun sendQuickReply(action: KusMessageAction) {
        postMessageWithAttachments(action.displayText, messageAction = action)
    }

    fun visitKbArticle(data: KusKbArticle) {
        kbRepository.addKbDeflectArticle(data)
    }

    /**
     * The deflection data is gathered from the given articles before sending, so the send waits
     * for it.
     */
    fun kbDeflectFollowupClicked(action: KusMessageAction, articles: List<KusKbArticle>?) {
        viewModelScope.launch {
            val lastDeflectionData =
                kbRepository.getKbLastDeflectionData(articles)
            postMessageWithAttachments(
                action.displayText,
                lastDeflectionData = lastDeflectionData,
                messageAction = action
            )
        }
    }

    /**
     * The child's id becomes the action value and its display name the visible text.
     */
    fun mllOptionSelected(child: KusMLLChild) {
        postMessageWithAttachments(
            child.displayName,
            messageAction = KusMessageAction(
                displayText = child.displayName,
                value = child.id
            )
        )
    }

    fun kObjectSelected(action: KusKObjectAction) {
        // Example: title "Order 12" and details "Shipped" give "Order 12 - Shipped".
        val displayMessage = action.titleText + " - " + action.detailsText
        postMessageWithAttachments(
            displayMessage,
            messageAction = KusMessageAction(
                displayText = displayMessage,
                value = action.value
            )
        )
    }
    // The pipelines' steps, each held by its own class of this package.

    private fun transformConversationId(conversationId: String?): LiveData<KusResult<KusConversation>> =
        CurrentConversationSwitchMapper(this).apply(conversationId.orEmpty())

    /**
     * The cast assumes ChatMessagesSwitchMapper emits results of List<Any>; the warning is
     * suppressed because it cannot be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private fun transformChatMessages(result: KusResult<KusConversation>): LiveData<KusResult<List<Any>>> =
        ChatMessagesSwitchMapper(this).apply(result) as LiveData<KusResult<List<Any>>>

    /**
     * The same unchecked cast, here to a nullable typing indicator.
     */
    @Suppress("UNCHECKED_CAST")
    private fun transformTypingIndicator(result: KusResult<KusConversation>): LiveData<KusTypingIndicator?> =
        AgentTypingSwitchMapper(this).apply(result) as LiveData<KusTypingIndicator?>

    private fun transformErrorFetchingMessages(result: KusResult<List<Any>>) = ChatMessageErrorMapper().apply(result)

    private fun transformChatEndedEvent(result: KusResult<KusConversation>) = ChatEndedEventMapper.apply(result)

    private fun transformShouldHideWaitingLabel(result: KusResult<KusConversation>) =
        HasConversationUsersMapper().apply(result)

    private fun transformNetworkState(connectionState: Boolean) = BooleanValueMapper().apply(connectionState)

    private fun transformTryReconnect(networkMonitor: KusNetworkMonitor, isNetworkConnected: Boolean) =
        ReconnectEventMapper(networkMonitor).apply(isNetworkConnected)

    private fun onChatMessagesChanged(result: KusResult<List<Any>>) = ConversationResultObserver(this).onChanged(result)

    private fun convertChatMessageBody(nextMessage: Any?, currentMessage: KusSplitChatMessage) =
        ChatMessageUiConverter(nextMessage, currentMessage).convert()

    /**
     * Receives the view model explicitly along with the conversation id captured at scheduling
     * time.
     */
    private fun stopTypingTimerTask(viewModel: KusChatViewModel, conversationId: String) =
        StopTypingTask(viewModel, conversationId)

    /**
     * Suspending entry point that ends typing for the given conversation through
     * TypingEndedSender.
     */
    internal suspend fun runStopTyping(conversationId: String) {
        TypingEndedSender(this, conversationId).send()
    }
}
