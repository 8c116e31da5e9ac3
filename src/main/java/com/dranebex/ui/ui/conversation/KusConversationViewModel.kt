/*
 * Backs a conversation list screen by joining the repository's conversation stream, chat settings,
 * chat availability and network state into LiveData for the UI. Chat settings start loading at
 * construction through a deferred. Every value that reads chatSettings waits for that deferred
 * first, either directly or through chatAvailability. Each successful conversation result is
 * turned into UI models on the default dispatcher, with the last user or the team shown as the
 * avatar. openChat turns notification taps into one-shot open-conversation events.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.Dranebex
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.model.toUIConversation
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.extensions.combine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class KusConversationViewModel(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    networkMonitor: KusNetworkMonitor
) : ViewModel() {

    /**
     * Assigned only when chatSettingsDeferred completes. Every reader below must run after it
     * completes, or reading it throws.
     */
    lateinit var chatSettings: KusResult<KusChatSetting>
    /**
     * Starts loading as soon as the ViewModel is created. Assigning chatSettings inside the block
     * lets any code that has awaited this deferred read the field directly.
     */
    private val chatSettingsDeferred = viewModelScope.async {
        chatProvider.getChatSettings().also { chatSettings = it }
    }
    /**
     * The notification id of the last openChat call that emitted an event, or null before any such
     * call.
     */
    private var pushNotificationId: Int? = null

    private val conversationResult: LiveData<KusResult<List<KusConversation>>> =
        conversationRepository.observeConversations()

    private val _openConversationWithId: MutableLiveData<KusEvent<String>> = MutableLiveData()
    val openConversationWithId: LiveData<KusEvent<String>> = _openConversationWithId

    /**
     * True only while the repository reports Loading, and false for both Success and Error.
     */
    private val _swipeRefreshValue: LiveData<Boolean> =
        conversationResult.map { it is KusResult.Loading }

    val swipeRefreshValue: LiveData<Boolean> = _swipeRefreshValue

    val conversationList = MediatorLiveData<List<KusUIConversation>>()

    /**
     * Waits for the settings so that the maps below can read chatSettings. Any availability result
     * other than Success is shown as KUS_DISABLED.
     */
    val chatAvailability: LiveData<KusChatAvailability> = liveData {
        chatSettingsDeferred.await()
        when (val result = chatProvider.isChatAvailable()) {
            is KusResult.Success -> emit(result.data)
            else -> emit(KusChatAvailability.KUS_DISABLED)
        }
    }

    /**
     * The availability value is ignored. Mapping from chatAvailability only delays reading
     * chatSettings until availability and settings have been fetched.
     */
    val chatSettingLiveData: LiveData<KusChatSetting?> = chatAvailability.map {
        chatSettings.dataOrNull
    }

    /**
     * Any availability other than KUS_ONLINE, including KUS_DISABLED, picks the off-hours message.
     */
    val greetingText: LiveData<String?> = chatAvailability.map {
        if (it == KusChatAvailability.KUS_ONLINE) {
            chatSettings.dataOrNull?.greeting
        } else {
            chatSettings.dataOrNull?.offHoursMessage
        }
    }

    /**
     * Offline gives an empty string rather than null, so the waiting text is blanked, not left
     * unset.
     */
    val waitingText: LiveData<String?> = chatAvailability.map {
        if (it == KusChatAvailability.KUS_ONLINE) {
            chatSettings.dataOrNull?.waitMessage
        } else {
            ""
        }
    }

    val networkConnected: LiveData<Boolean> = networkMonitor.observeNetworkState().map { it }

    /**
     * True only when the device is online, the latest result is Error and no list has been shown
     * yet. conversationList.value is read only when one of the two sources changes, so a later
     * list update does not recompute this flag.
     */
    val networkError: LiveData<Boolean> = combine(
        conversationResult,
        networkConnected
    ) { result, networkConnected ->
        networkConnected && result is KusResult.Error && conversationList.value.isNullOrEmpty()
    }

    /**
     * Each network change produces a new event carrying the monitor's reconnect decision for that
     * state.
     */
    val tryReconnect: LiveData<KusEvent<Boolean>> = networkConnected.map { isNetworkConnected ->
        KusEvent(networkMonitor.shouldReconnect(isNetworkConnected))
    }

    /**
     * Offline always gives false, even when the last successful result was empty.
     */
    val emptyChatHistory: LiveData<Boolean> =
        combine(conversationResult, networkConnected) { result, isNetworkConnected ->
            isNetworkConnected && result is KusResult.Success && result.data.isEmpty()
        }

    /**
     * Recomputed for every conversation result, but only after the settings load, because the
     * check reads singleSessionChat.
     */
    val hideNewConversationButton: LiveData<Boolean> =
        conversationResult.switchMap { result ->
            liveData {
                chatSettingsDeferred.await()
                emit(shouldHideNewConversationButton(result))
            }
        }

    /**
     * Depends only on the global options and gives false when no options are set.
     */
    val hideNewConversationButtonInEmptyView: LiveData<Boolean> = liveData {
        emit(Dranebex.dranebexOptions?.shouldHideNewConversationButton ?: false)
    }

    private val _dranebexBranding = MutableLiveData<Boolean>()
    val dranebexBranding: LiveData<Boolean> = _dranebexBranding

    init {
        viewModelScope.launch {
            chatSettings = chatSettingsDeferred.await()
            // Branding stays shown when the settings failed or lack the flag.
            val showBranding = chatSettings.dataOrNull?.showBrandingIdentifier ?: true
            _dranebexBranding.postValue(showBranding)
        }
        fetchConversations()
        // Converts each successful conversation result into UI models
        conversationList.addSource(conversationResult) { result ->
            if (result is KusResult.Success) {
                // The conversion runs in a coroutine so the source callback returns at once.
                // viewModelScope resumes on the main thread, where setting value is allowed.
                viewModelScope.launch {
                    conversationList.value = convertToModel(result.data)
                }
            }
        }
    }

    fun fetchConversations() {
        viewModelScope.launch { conversationRepository.fetchConversations() }
    }

    private suspend fun convertToModel(conversations: List<KusConversation>): List<KusUIConversation> =
        withContext(defaultDispatcher) {
            // Ensures chatSettings is assigned before the team fallback users below read it.
            chatSettingsDeferred.await()
            val result = mutableListOf<KusUIConversation>()
            for (conversation in conversations) {
                // Deleted conversations never reach the UI list.
                if (conversation.isConversationDeleted()) {
                    continue
                }
                // Closed conversations that have a satisfaction value show the team's name and
                // icon instead of an agent. The user is null if the settings failed.
                if (conversation.isConversationClosed() && conversation.satisfaction != null) {
                    result.add(
                        conversation.toUIConversation(
                            chatSettings.dataOrNull?.let {
                                KusUser(
                                    null,
                                    null,
                                    it.teamName,
                                    it.teamIconUrl
                                )
                            }
                        )
                    )
                } else {
                    // Other conversations show their last user. A null or empty users list falls
                    // back to the team user, or to null without settings.
                    result.add(
                        conversation.toUIConversation(
                            conversation.users?.let { user ->
                                if (user.isNotEmpty()) user.last() else chatSettings.dataOrNull?.let {
                                    KusUser(
                                        null,
                                        null,
                                        it.teamName,
                                        it.teamIconUrl
                                    )
                                }
                            } ?: chatSettings.dataOrNull?.let {
                                KusUser(
                                    null,
                                    null,
                                    it.teamName,
                                    it.teamIconUrl
                                )
                            }
                        )
                    )
                }
            }
            result
        }

    /**
     * For example, with the global hide option off, a Success holding two conversations, one of
     * them open, and singleSessionChat set, any() returns true and the button is hidden. An empty
     * Success, a Loading or an Error also hide it.
     */
    private fun shouldHideNewConversationButton(result: KusResult<List<KusConversation>>): Boolean {
        if (Dranebex.dranebexOptions?.shouldHideNewConversationButton == true) {
            return true
        } else {
            when (result) {
                is KusResult.Success -> {
                    val conversationList = result.data
                    if (conversationList.isNullOrEmpty()) {
                        return true
                    } else if (chatSettings.dataOrNull?.singleSessionChat == true) {
                        return conversationList.any { !it.isConversationClosed() }
                    }
                    return false
                }
                else -> return true
            }
        }
    }

    fun openChat(notificationId: Int, conversationId: String) {
        // For example, openChat(5, "abc") emits and stores 5, and a later openChat(5, "xyz") is
        // ignored. A conversationId of "-1" never emits and leaves the stored id unchanged, and
        // only the most recent id is remembered.
        if ((pushNotificationId == null || notificationId != pushNotificationId) && conversationId != "-1") {
            _openConversationWithId.postValue(KusEvent(conversationId))
            pushNotificationId = notificationId
        }
    }
}
