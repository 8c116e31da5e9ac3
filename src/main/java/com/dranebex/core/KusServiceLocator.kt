/*
 * Builds the SDK's JSON parser, HTTP client builder, network managers, repositories and providers,
 * and caches one of each for the life of the process. Each getter returns its cached field when
 * that field is set. Otherwise it locks this object and calls a create method, which builds the
 * instance, fetches its dependencies through their own getters and stores the result with also.
 * JVM monitors are reentrant, so these nested getter calls can take the same lock again without
 * blocking. A Context matters only when the object that needs it is first built; later calls
 * return the cached object whatever Context they pass.
 */
package com.dranebex.core

import android.content.Context

import com.dranebex.core.adapters.moshi.KusChatSettingJsonAdapter
import com.dranebex.core.adapters.moshi.KusDateJsonAdapter
import com.dranebex.core.adapters.moshi.KusIdentityJsonAdapter
import com.dranebex.core.adapters.moshi.KusOptionalDateJsonAdapter
import com.dranebex.core.adapters.moshi.KusScheduleJsonAdapter
import com.dranebex.core.adapters.moshi.KusTrackingTokenJsonAdapter
import com.dranebex.core.adapters.moshi.KusUserJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusAssistantJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatMessageJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatSatisfactionFormJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatSatisfactionJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusConversationJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusConvoPreviewJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbArticleJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbCategoryJsonAdapter
import com.dranebex.core.listeners.KusListenerManagerImpl
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusListMessageTemplate
import com.dranebex.core.models.chat.KusMLLMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.models.chat.KusTextMessageTemplate
import com.dranebex.core.network.interceptors.KusHeadersInterceptor
import com.dranebex.core.network.services.KusClientNetworkManager
import com.dranebex.core.network.services.KusPublicNetworkManager
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.network.services.KusPubnubListener
import com.dranebex.core.network.services.KusPubnubService
import com.dranebex.core.network.services.KusTTNetworkManager
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusChatProviderImpl
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.providers.KusKbProviderImpl
import com.dranebex.core.providers.KusPushRegistrationProvider
import com.dranebex.core.providers.KusPushRegistrationProviderImpl
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusChatSettingRepositoryImpl
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.KusTrackingTokenRepositoryImpl
import com.dranebex.core.repository.chat.KusAssistantRepository
import com.dranebex.core.repository.chat.KusAssistantRepositoryImpl
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusChatMessageRepositoryImpl
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusConversationRepositoryImpl
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.repository.chat.KusUserRepositoryImpl
import com.dranebex.core.repository.kb.KusKbRepository
import com.dranebex.core.repository.kb.KusKbRepositoryImpl
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.helpers.KusSharedPreferencesImpl
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Service locator class to provide the dependencies.
 */
internal object KusServiceLocator {
    /**
     * Read once, when the object is first initialized. Each network manager copies the value when
     * it is constructed, so assigning a new value here changes only managers that have not been
     * built yet.
     */
    var baseUrl: String = DranebexCore.baseUrl()

    /**
     * A single Moshi instance is shared by all three network managers, the chat message
     * repository, the PubNub service and the chat provider. The polymorphic factory reads the
     * "templateType" field of a JSON object and picks the KusMessageTemplate subclass whose enum
     * value matches it. Moshi rejects a label that no subtype is registered for, because no
     * default adapter is set.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(KusChatSettingJsonAdapter())
        .add(KusDateJsonAdapter())
        .add(KusConvoPreviewJsonAdapter())
        .add(KusIdentityJsonAdapter())
        .add(KusScheduleJsonAdapter())
        .add(KusTrackingTokenJsonAdapter())
        .add(KusUserJsonAdapter())
        .add(KusOptionalDateJsonAdapter())
        .add(KusDateJsonAdapter())
        .add(KusConversationJsonAdapter())
        .add(KusChatMessageJsonAdapter())
        .add(KusKbCategoryJsonAdapter())
        .add(KusKbArticleJsonAdapter())
        .add(KusChatSatisfactionFormJsonAdapter())
        .add(KusChatSatisfactionJsonAdapter())
        .add(
            PolymorphicJsonAdapterFactory.of(
                KusMessageTemplate::class.java, "templateType"
            )
                .withSubtype(
                    KusTextMessageTemplate::class.java,
                    KusMessageTemplateType.TEXT.value
                )
                .withSubtype(
                    KusQuickReplyMessageTemplate::class.java,
                    KusMessageTemplateType.QUICK_REPLY.value
                )
                .withSubtype(
                    KusKbDeflectMessageTemplate::class.java,
                    KusMessageTemplateType.DEFLECTION.value
                )
                .withSubtype(
                    KusMLLMessageTemplate::class.java,
                    KusMessageTemplateType.MLL.value
                )
                .withSubtype(
                    KusListMessageTemplate::class.java,
                    KusMessageTemplateType.LIST.value
                )
        )
        .add(KusAssistantJsonAdapter())
        .build()


    @Volatile
    private var httpClientBuilder: OkHttpClient.Builder? = null

    /**
     * Returns the cached builder if there is one; otherwise it builds a new one under the lock,
     * and createHttpClient stores it.
     */
    internal fun provideHttpClient(): OkHttpClient.Builder =
        httpClientBuilder ?: synchronized(this) { createHttpClient() }

    /**
     * Reads DranebexCore.dranebexOptions each time it runs, so the header locale is taken from
     * whatever options exist when the builder is created. The locale is null if the options are
     * null. The finished builder is stored in httpClientBuilder before it is returned.
     */
    private fun createHttpClient(): OkHttpClient.Builder {
        val dranebexOptions = DranebexCore.dranebexOptions
        // Applies to reads and writes only. Connecting has its own 10-second limit, so a slow
        // response can take up to 180 seconds while a host that cannot be reached fails within 10.
        val timeOut = 180L
        return OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(timeOut, TimeUnit.SECONDS)
            .writeTimeout(timeOut, TimeUnit.SECONDS)
            .addInterceptor(KusHeadersInterceptor(dranebexOptions?.locale))
            .apply {
                // The logging interceptor at level BODY is added only when logLevel() returns
                // exactly 5. With any other value, no logging interceptor is installed.
                if (DranebexCore.logLevel() == 5) {
                    addInterceptor(
                        HttpLoggingInterceptor()
                            .apply { level = HttpLoggingInterceptor.Level.BODY }
                    )
                }
            }
            .also { httpClientBuilder = it }
    }

    /**
     * Gives the cached client network manager. Its chatService is shared by the conversation, chat
     * message, user and assistant repositories, and its pubnubService goes to the PubNub service.
     */
    private fun provideClientKusNetworkManager(context: Context) =
        clientKusNetworkManager ?: synchronized(this) {
            createClientKusNetworkManager(context)
        }

    @Volatile
    private var clientKusNetworkManager: KusClientNetworkManager? = null

    /**
     * Needs the tracking token repository. On a first call, building this manager can therefore
     * also build the TT network manager, the shared preferences wrapper and the tracking token
     * repository.
     */
    private fun createClientKusNetworkManager(context: Context): KusClientNetworkManager =
        KusClientNetworkManager(
            provideHttpClient(),
            moshi,
            baseUrl,
            provideTrackingTokenRepository(context)
        ).also { clientKusNetworkManager = it }

    /**
     * Gives the cached public network manager. Its chatService feeds the chat setting repository
     * and its kbService feeds the KB repository.
     */
    private fun providePublicKusNetworkManager(context: Context): KusPublicNetworkManager =
        publicKusNetworkManager ?: synchronized(this) {
            createPublicKusNetworkManager(context)
        }

    @Volatile
    private var publicKusNetworkManager: KusPublicNetworkManager? = null

    /**
     * Unlike the client and TT managers, this manager receives the Context directly, so it keeps
     * whichever Context was passed on the first call.
     */
    private fun createPublicKusNetworkManager(context: Context): KusPublicNetworkManager =
        KusPublicNetworkManager(provideHttpClient(), moshi, baseUrl, context).also {
            publicKusNetworkManager = it
        }

    /**
     * The only network manager getter that takes no Context, because the TT manager is built from
     * the HTTP client, moshi and baseUrl alone.
     */
    private fun provideKusTTNetworkManager(): KusTTNetworkManager =
        ttNetworkManager ?: synchronized(this) { createKusTTNetworkManager() }

    @Volatile
    private var ttNetworkManager: KusTTNetworkManager? = null

    private fun createKusTTNetworkManager(): KusTTNetworkManager =
        KusTTNetworkManager(provideHttpClient(), moshi, baseUrl).also {
            ttNetworkManager = it
        }

    @Volatile
    private var trackingTokenRepository: KusTrackingTokenRepository? = null

    /**
     * Internal so that code outside this object can reach the same tracking token repository that
     * the network managers, PubNub service, listener and chat provider receive.
     */
    internal fun provideTrackingTokenRepository(context: Context): KusTrackingTokenRepository =
        trackingTokenRepository ?: synchronized(this) {
            createTrackingTokenRepository(context)
        }

    /**
     * Built from the TT manager's ttService and the shared preferences wrapper. It does not depend
     * on the client manager, which is what lets the client manager depend on it.
     */
    private fun createTrackingTokenRepository(context: Context): KusTrackingTokenRepository =
        KusTrackingTokenRepositoryImpl(
            provideKusTTNetworkManager().ttService,
            provideSharedPreferences(context)
        )
            .also { trackingTokenRepository = it }


    /**
     * Returns whatever chatSettingRepository holds, including an instance assigned through the
     * internal setter. Only when the field is null does it build a KusChatSettingRepositoryImpl.
     */
    private fun provideChatSettingRepository(context: Context): KusChatSettingRepository =
        chatSettingRepository ?: synchronized(this) {
            createChatSettingRepository(context)
        }

    /**
     * Readable from anywhere but writable only inside the module. An assigned repository replaces
     * the default for every object built afterwards; objects already built keep the one they
     * received.
     */
    @Volatile
    var chatSettingRepository: KusChatSettingRepository? = null
        internal set

    private fun createChatSettingRepository(context: Context): KusChatSettingRepository =
        KusChatSettingRepositoryImpl(
            providePublicKusNetworkManager(context).chatService
        ).also { chatSettingRepository = it }

    @Volatile
    private var conversationRepository: KusConversationRepository? = null

    /**
     * Provides the cached conversation repository to the chat message repository, the PubNub
     * listener and the chat provider.
     */
    private fun provideConversationRepository(context: Context): KusConversationRepository =
        conversationRepository ?: synchronized(this) {
            createConversationRepository(context)
        }

    /**
     * The first call can build the client manager, the PubNub service, the user and assistant
     * repositories and the chat setting repository, in that argument order.
     */
    private fun createConversationRepository(context: Context): KusConversationRepository =
        KusConversationRepositoryImpl(
            provideClientKusNetworkManager(context).chatService,
            providePubNubService(context),
            provideUserRepository(context),
            provideChatSettingRepository(context)
        ).also { conversationRepository = it }

    @Volatile
    private var chatMessageRepository: KusChatMessageRepository? = null

    /**
     * Internal, so the chat message repository can be fetched without going through the chat
     * provider.
     */
    internal fun provideChatMessageRepository(context: Context): KusChatMessageRepository =
        chatMessageRepository ?: synchronized(this) { createChatMessageRepository(context) }

    /**
     * Needs moshi directly, as well as the conversation and user repositories. A first call may
     * therefore build most of the chat graph before this constructor runs.
     */
    private fun createChatMessageRepository(context: Context): KusChatMessageRepository =
        KusChatMessageRepositoryImpl(
            moshi,
            provideClientKusNetworkManager(context).chatService,
            providePubNubService(context),
            provideConversationRepository(context),
            provideUserRepository(context)
        ).also {
            chatMessageRepository = it
        }

    @Volatile
    private var pubnubService: KusPubnubApi? = null

    /**
     * Provides the cached PubNub service shared by the conversation and chat message repositories,
     * the listener, the chat provider and the push registration provider.
     */
    internal fun providePubNubService(context: Context): KusPubnubApi =
        pubnubService ?: synchronized(this) { createPubNubService(context) }

    /**
     * Keeps the first Context it receives. It also pulls in the tracking token and chat setting
     * repositories, the client manager's pubnubService and the shared preferences.
     */
    private fun createPubNubService(context: Context): KusPubnubApi =
        KusPubnubService(
            context,
            moshi,
            provideTrackingTokenRepository(context),
            provideChatSettingRepository(context),
            provideClientKusNetworkManager(context).pubnubService,
            provideSharedPreferences(context)
        ).also { pubnubService = it }


    @Volatile
    private var pubnubListener: KusPubnubListener? = null

    /**
     * Internal; it is not used by any create method in this object. It builds and caches the
     * listener the first time it is asked for.
     */
    internal fun providePubNubListener(context: Context): KusPubnubListener =
        pubnubListener ?: synchronized(this) { createPubNubListener(context) }

    /**
     * Gets the same listener manager instance as the chat provider, so both work against one
     * KusListenerManagerImpl.
     */
    private fun createPubNubListener(context: Context): KusPubnubListener =
        KusPubnubListener(
            provideChatMessageRepository(context),
            provideConversationRepository(context),
            provideUserRepository(context),
            provideTrackingTokenRepository(context),
            providePubNubService(context),
            provideListenerManager()
        ).also {
            pubnubListener = it
        }

    @Volatile
    private var userRepository: KusUserRepository? = null

    private fun provideUserRepository(context: Context): KusUserRepository =
        userRepository ?: synchronized(this) { createUserRepository(context) }

    /**
     * Depends on the assistant repository, so the first request for a user repository also creates
     * the assistant repository if it is missing.
     */
    private fun createUserRepository(context: Context): KusUserRepository =
        KusUserRepositoryImpl(
            provideClientKusNetworkManager(context).chatService,
            provideAssistantRepository(context)
        ).also { userRepository = it }

    private fun provideKBRepository(context: Context): KusKbRepository =
        kbRepository ?: synchronized(this) { createKBRepository(context) }

    @Volatile
    private var kbRepository: KusKbRepository? = null

    /**
     * Uses the public manager's kbService, not the client manager's.
     */
    private fun createKBRepository(context: Context): KusKbRepository =
        KusKbRepositoryImpl(
            providePublicKusNetworkManager(context).kbService
        ).also { kbRepository = it }

    private fun provideAssistantRepository(context: Context): KusAssistantRepository =
        assistantRepository ?: synchronized(this) { createAssistantRepository(context) }

    @Volatile
    private var assistantRepository: KusAssistantRepository? = null

    /**
     * Takes only the client manager's chatService, so building it never touches the PubNub or
     * repository chain.
     */
    private fun createAssistantRepository(context: Context) =
        KusAssistantRepositoryImpl(provideClientKusNetworkManager(context).chatService)
            .also { assistantRepository = it }

    /**
     * A public entry point. The first call builds nearly the whole chat graph in one locked pass;
     * later calls return the cached provider and ignore the Context they pass.
     */
    fun getChatProvider(context: Context): KusChatProvider =
        chatProvider ?: synchronized(this) { createChatProvider(context) }

    @Volatile
    private var chatProvider: KusChatProvider? = null

    /**
     * Receives nine dependencies, and each one is the same cached instance that the other objects
     * here received.
     */
    private fun createChatProvider(context: Context): KusChatProvider =
        KusChatProviderImpl(
            moshi,
            provideChatSettingRepository(context),
            provideTrackingTokenRepository(context),
            provideConversationRepository(context),
            provideChatMessageRepository(context),
            provideUserRepository(context),
            this.providePubNubService(context),
            provideListenerManager(),
            provideAssistantRepository(context)
        ).also { chatProvider = it }

    /**
     * A public entry point for the knowledge base. It builds the KB and chat setting repositories,
     * and through them the public network manager, if they do not exist yet.
     */
    fun getKBProvider(context: Context): KusKbProvider =
        kbProvider ?: synchronized(this) { createKBProvider(context) }

    @Volatile
    private var kbProvider: KusKbProvider? = null

    private fun createKBProvider(context: Context): KusKbProvider =
        KusKbProviderImpl(
            provideKBRepository(context),
            provideChatSettingRepository(context)
        ).also { kbProvider = it }

    fun getPushRegistrationProvider(context: Context): KusPushRegistrationProvider =
        pushRegistrationProvider ?: synchronized(this) { createPushNotificationProvider(context) }

    @Volatile
    private var pushRegistrationProvider: KusPushRegistrationProvider? = null

    /**
     * Shares the PubNub service and the preferences wrapper with the rest of the graph, so
     * creating this provider first also builds the PubNub service chain.
     */
    private fun createPushNotificationProvider(context: Context): KusPushRegistrationProvider =
        KusPushRegistrationProviderImpl(
            providePubNubService(context), provideSharedPreferences(context)
        ).also {
            pushRegistrationProvider = it
        }

    @Volatile
    private var listenerManager: KusListenerManagerImpl? = null

    /**
     * Needs no Context, which lets the listener manager be built before or apart from any
     * Context-bound object.
     */
    internal fun provideListenerManager(): KusListenerManagerImpl =
        listenerManager ?: synchronized(this) { createListenerManager() }

    private fun createListenerManager(): KusListenerManagerImpl =
        KusListenerManagerImpl().also { listenerManager = it }

    @Volatile
    private var sharedPreferences: KusSharedPreferences? = null

    /**
     * Public, and it caches the first Context it receives. The TT repository, the PubNub service
     * and the push registration provider all share this one preferences wrapper.
     */
    fun provideSharedPreferences(context: Context): KusSharedPreferences =
        sharedPreferences ?: synchronized(this) { createSharedPreferences(context) }

    private fun createSharedPreferences(context: Context): KusSharedPreferences =
        KusSharedPreferencesImpl(context).also { sharedPreferences = it }


    /**
     * Clears only the cached builder, so the next provideHttpClient call creates a new one with
     * the current options and log level. Network managers and everything else already cached keep
     * the builder they were given.
     */
    fun resetHttpClient() {
        httpClientBuilder = null
    }
}
