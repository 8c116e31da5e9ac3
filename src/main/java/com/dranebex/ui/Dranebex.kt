package com.dranebex.ui

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.google.firebase.iid.FirebaseInstanceId
import com.dranebex.core.DranebexCore
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.KusWidgetType
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.utils.helpers.KusApplicationLifecycleHelper
import com.dranebex.ui.utils.helpers.KusLocalization
import com.dranebex.ui.utils.helpers.createDranebexNotificationChannel
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * the entry point to the Dranebex SDK
 *
 * Please initialize Dranebex by calling [Dranebex.init] and passing in your api key.
 */
class Dranebex private constructor() {
    companion object {
        /**
         * These are volatile so a thread that does not take the lock still sees the values written
         * by init.
         */
        @Volatile
        private var dranebexInstance: Dranebex? = null

        @Volatile
        internal var dranebexOptions: DranebexOptions? = null

        /**
         * With a SupervisorJob, one failed launch does not cancel the scope or later launches. The
         * work runs on Dispatchers.Default, and callbacks are moved to mainDispatcher.
         */
        private val job = SupervisorJob()
        private var scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

        // Can be overridden in tests
        private var mainDispatcher: CoroutineDispatcher = Dispatchers.Main

        private val lock = ReentrantLock()

        /**
         * The counter and map are shared through the companion, so keys stay unique across calls
         * for as long as the process lives.
         */
        internal var openNewConversationCount = 0
        internal val openNewConversationMap = mutableMapOf<String, ((KusResult<KusConversation>) -> Unit)>()

        private val applicationLifecycleHelper = KusApplicationLifecycleHelper()

        /**
         * Background here means KusMainActivity is not visible, even if another activity of the
         * app is in front.
         */
        val isBackground: Boolean
            get() {
                return !applicationLifecycleHelper.isKusMainActivityVisible
            }

        /**
         * method to initialize **Dranebex**
         * you must call this method before using any of the methods below
         * @param application: make sure to pass in the [Application] instance
         * @param apiKey: this is your Knowledge Base API key
         * @param options: Optional [DranebexOptions]
         * @param onResponse: called to notify the result of trying to init **Dranebex**
         */
        @Throws(AssertionError::class)
        fun init(
            application: Application,
            apiKey: String,
            options: DranebexOptions? = null,
            onResponse: (KusResult<Boolean>) -> Unit
        ) {
            // The lock is held through coreInit and its callback, so getInstance on another thread
            // waits until init has finished. It is a ReentrantLock, so onResponse may call
            // getInstance on the same thread without deadlocking.
            lock.withLock {
                coreInit(
                    application = application,
                    apiKey = apiKey,
                    options = options
                ) { kusResult ->
                    if (kusResult !is KusResult.Success) {
                        onResponse(kusResult)
                        return@coreInit
                    }
                    dranebexInstance = Dranebex()
                    dranebexOptions = options
                    // The locale is changed only when options carry a userLocale, so otherwise the
                    // previous setting stays.
                    options?.userLocale?.let(KusLocalization::setLocaleFromOptions)

                    application.createDranebexNotificationChannel()
                    // Unregistering first keeps a repeated init from registering the same helper
                    // twice and counting activity events twice.
                    application.unregisterActivityLifecycleCallbacks(applicationLifecycleHelper)
                    application.registerActivityLifecycleCallbacks(applicationLifecycleHelper)

                    val chatProvider = DranebexCore.getInstance().kusChatProvider()
                    // Clearing all listeners keeps a repeated init from stacking UI listeners. It
                    // also drops any listener added earlier through addChatListener, so those must
                    // be added again after init.
                    chatProvider.removeAllListeners()
                    chatProvider.addChatListener(KusUiServiceLocator.provideChatListener(application))
                    onResponse(kusResult)
                }
            }
        }

        private fun coreInit(
            application: Application,
            apiKey: String,
            options: DranebexOptions?,
            onResponse: (KusResult<Boolean>) -> Unit
        ) {
            // With null options, null core options are passed on.
            val coreOptions = options?.toDranebexCoreOptions()
            onResponse(DranebexCore.init(application, apiKey, coreOptions))
        }

        /**
         * method to get this instance of the class.
         */
        fun getInstance(): Dranebex {
            lock.withLock {
                // This throws until init has set the instance.
                return dranebexInstance ?: throw Exception("Dranebex is not initialized")
            }
        }
    }

    /**
     * method to get the DranebexCore instance
     */
    private fun core(): DranebexCore = DranebexCore.getInstance()

    /**
     * method to get the KusChatProvider instance
     */
    private fun chatProvider(): KusChatProvider = core().kusChatProvider()

    //region Public methods

    /**
     * primary method to show the Dranebex chat widget. By default this will trigger the
     * new conversation view unless the Dranebex has a previous conversation.
     */
    fun open(preferredView: KusWidgetType = KusWidgetType.DEFAULT) {
        showSupport(preferredView, null, null)
    }

    /**
     * opens a conversation with the specified [String]
     * @param conversationId: the conversation id to open
     */
    fun openConversationWithId(
        conversationId: String,
        onResponse: (KusResult<KusConversation>) -> Unit
    ) {
        // The request runs on scope, and onResponse is always called on mainDispatcher, so callers
        // can touch views in it.
        scope.launch {
            val response = chatProvider().openConversationWithId(conversationId)

            // If we need the result in the main thread, call the callback in the main dispatcher
            withContext(mainDispatcher) {
                onResponse(response)
            }
        }
    }

    /**
     * method to open the Dranebex chat widget. In addition to opening the widget,
     * it will take in a [message] as well, that will allow you to pre-populate the
     * message that the user is about to send. This is useful if you have certain use-cases that
     * would require you to pre-populate the chat.
     *
     * @param message the optional default message
     */
    fun openNewConversation(
        message: String? = null, // only relevant if the initialConversationViewType is set to NEW_CONVERSATION
        onResponse: (KusResult<KusConversation>) -> Unit = {}
    ) {
        // The same key goes both into the widget's extras and into openNewConversationMap, so a
        // result for that widget can be matched back to this onResponse. The count is bumped only
        // after both uses. For example, the first call uses "new_0" and the next uses "new_1".
        showSupport(conversationId = "new_$openNewConversationCount", defaultMessage = message)
        openNewConversationMap["new_$openNewConversationCount"] = onResponse
        openNewConversationCount++
    }

    /**
     * method to identify the customer's email
     * @param jwtToken: the JWT token
     */
    suspend fun logIn(
        jwtToken: String
    ): KusResult<KusIdentifiedCustomer> {
        return chatProvider().logIn(jwtToken)
    }

    /**
     * method to identify the customer's email
     * @param jwtToken: the JWT token
     * @param onResponse: triggered after trying to identify the customer
     */
    fun logIn(
        jwtToken: String,
        onResponse: (KusResult<KusIdentifiedCustomer>) -> Unit
    ) {
        scope.launch {
            val response = chatProvider().logIn(jwtToken)

            // If we need the result in the main thread, call the callback in the main dispatcher
            withContext(mainDispatcher) {
                onResponse(response)
            }
        }
    }

    /**
     * method to observe the current number of unread messages and changes to it.
     * NOTE: [observeUnreadCount] is only set and available when the customer has been identified.
     * If the customer hasn't been identified then this method will return null.
     *
     * @return [LiveData]
     */
    fun observeUnreadCount(): LiveData<Int> {
        return chatProvider().observeUnreadCount()
    }

    /**
     * method to get active conversation IDs
     * NOTE: [observeActiveConversationIds] is only set and available when the customer has been identified.
     * If the customer hasn't been identified then this method will an empty set.
     * NOTE: Only active conversations are kept track of. Archived conversations are not.
     *
     * @return [LiveData]
     */
    fun observeActiveConversationIds(): LiveData<Set<String>> {
        return chatProvider().observeActiveConversationIds()
    }

    fun registerDevice() {
        KusLog.kusLogDebug("Registering device with Dranebex FCM")
        // A failed task or a null token ends here without telling the caller. The result of
        // registerDeviceToken is not returned either.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result?.token ?: return@addOnCompleteListener
            // The listener callback cannot suspend, so the registration is launched on scope.
            scope.launch {
                registerDeviceToken(token)
            }
        }
    }

    /**
     * method to register push to your Dranebex account.
     * @return KusResult<Boolean>
     */
    suspend fun registerDeviceToken(token: String): KusResult<Boolean> {
        // Registration goes through the core push provider. This method does not require the
        // caller to be on the main thread.
        return core()
            .kusPushRegistrationProvider()
            .registerDeviceToken(token)
    }

    /**
     * method to deregister push from your Dranebex account. Call this method upon logging out.
     * @return KusResult<Boolean>
     */
    suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean> {
        return core()
            .kusPushRegistrationProvider()
            .deregisterDeviceForPushNotifications()
    }

    fun addChatListener(listener: KusChatListener) {
        chatProvider().addChatListener(listener)
    }

    fun removeChatListener(listener: KusChatListener) {
        chatProvider().removeChatListener(listener)
    }

    /**
     * method to know if we can start new conversation.
     *
     * @return an instance of KusResult<KusChatAvailability>
     */
    suspend fun isChatAvailable(): KusResult<out KusChatAvailability> {
        return chatProvider().isChatAvailable()
    }

    /**
     * method to know if we can start new conversation.
     *
     * @param onResponse the callback that we call after fetching the data.
     */
    fun isChatAvailable(onResponse: (KusResult<out KusChatAvailability>) -> Unit) {
        scope.launch {
            val response = chatProvider().isChatAvailable()
            withContext(mainDispatcher) {
                onResponse(response)
            }
        }
    }

    /**
     * This method can be used to add custom attributes to the currently identified user's Dranebex customer profile.
     * This function should be called after the `logIn(jwtToken)` function has been called
     *
     * @param attributes the [KusCustomerDescribeAttributes] attributes to assign to the user. Only `custom`, `name` , `title`, `phones`, `emails` are currently supported here
     *
     * @return an instance of KusResult<Boolean>
     */
    suspend fun describeCustomer(attributes: KusCustomerDescribeAttributes): KusResult<Boolean> {
        return chatProvider().describeCustomer(attributes)
    }

    /**
     * This method can be used to add custom attributes to the currently identified user's Dranebex customer profile.
     * This function should be called after the `logIn(jwtToken)` function has been called
     *
     * @param attributes the [KusCustomerDescribeAttributes] attributes to assign to the user. Only `custom`, `name` , `title`, `phones`, `emails` are currently supported here
     * @param onResponse the callback that we call after describing the user.
     */
    fun describeCustomer(
        attributes: KusCustomerDescribeAttributes,
        onResponse: (KusResult<Boolean>) -> Unit
    ) {
        scope.launch {
            val response = chatProvider().describeCustomer(attributes)
            withContext(mainDispatcher) {
                onResponse(response)
            }
        }
    }

    /**
     * This method can be used to add custom attributes to a conversation.
     * This function should be called after the `logIn(jwtToken)` function has been called
     *
     * @param conversationId the ID of the conversation to describe
     * @param attributes the [Map] of attributes to assign to the conversation. Only `custom`, `subject`, `business_schedule` are currently supported here
     *
     * @return an instance of KusResult<Boolean>
     */
    suspend fun describeConversation(
        conversationId: String,
        attributes: Map<String, Any?>
    ): KusResult<Boolean> {
        return chatProvider().describeConversation(conversationId, attributes)
    }

    /**
     * This method can be used to add custom attributes to a conversation.
     * This function should be called after the `logIn(jwtToken)` function has been called
     *
     * @param conversationId the ID of the conversation to describe
     * @param attributes the [Map] of attributes to assign to the conversation. Only `custom`, `subject`, `business_schedule` are currently supported here
     * @param onResponse the callback that we call after describing the user.
     */
    fun describeConversation(
        conversationId: String,
        attributes: Map<String, Any?>,
        onResponse: (KusResult<Boolean>) -> Unit
    ) {
        scope.launch {
            val response = chatProvider().describeConversation(conversationId, attributes)
            withContext(mainDispatcher) {
                onResponse(response)
            }
        }
    }

    /**
     * This method can be used to view the business schedule based on the passed-in business schedule ID
     *
     * @param scheduleId the ID of the business schedule we want to check
     * @return an instance of KusResult<KusSchedule>
     */
    suspend fun overrideBusinessSchedule(
        scheduleId: String
    ): KusResult<KusSchedule> {
        return chatProvider().overrideBusinessSchedule(scheduleId)
    }

    /**
     * This method can be used to view the business schedule based on the passed-in business schedule ID
     *
     * @param scheduleId the ID of the business schedule we want to check
     * @param onResponse the callback that we call after checking the availability of the business schedule.
     */
    fun overrideBusinessSchedule(
        scheduleId: String,
        onResponse: (KusResult<KusSchedule>) -> Unit
    ) {
        scope.launch {
            val response = chatProvider().overrideBusinessSchedule(scheduleId)
            withContext(mainDispatcher) {
                onResponse(response)
            }
        }
    }

    /**
     * Method to logout the currently identified Dranebex user session.
     */
    fun logOut() {
        // The core session is ended before the local message, conversation and knowledge base
        // caches are emptied, so no data from the old user remains in the UI repositories.
        core().logOut()

        val chatMessageRepository = KusUiServiceLocator.provideChatMessageRepository()
        chatMessageRepository.clear()

        val conversationRepository = KusUiServiceLocator.provideConversationRepository()
        conversationRepository.clear()

        val kbRepository = KusUiServiceLocator.provideKbRepository()
        kbRepository.clear()
    }
    //endregion

    /**
     * method to display the Dranebex chat widget.
     * @param widgetType: this defines which type of view you want to show. It twill default to [KusWidgetType.DEFAULT]
     * @param conversationId
     * @param defaultMessage: the default message that we want to load
     */
    private fun showSupport(
        widgetType: KusWidgetType = KusWidgetType.DEFAULT,
        conversationId: String? = null,
        defaultMessage: String? = null
    ) {
        val bundle = Bundle()
        bundle.putString("widget_type", widgetType.name)
        // Null or blank ids are left out of the bundle, so open() starts the widget without
        // "openConversationWithId".
        if (conversationId?.isNotBlank() == true) {
            bundle.putString("openConversationWithId", conversationId)
        }
        // This is written even when defaultMessage is null, so the key is always present and may
        // hold null.
        bundle.putString("openNewConversationWithDefaultMessage", defaultMessage)

        val context = DranebexCore.getInstance().context
        val intent = Intent(context, KusMainActivity::class.java).apply {
            // Init passes the Application as the context, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtras(bundle)
        }
        context.startActivity(intent)
    }

    //region TEST methods
    /**
     * Lets tests replace the main dispatcher and the coroutine scope.
     */
    internal fun overrideDispatcherForTests(mockDispatcher: CoroutineDispatcher, mockScope: CoroutineScope) {
        // scope and mainDispatcher belong to the companion, so this replaces them for every
        // caller, not just this instance. The replacement scope does not use job.
        mainDispatcher = mockDispatcher
        scope = mockScope
    }
    //endregion
}
