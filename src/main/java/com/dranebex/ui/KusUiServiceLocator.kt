/*
 * Lazily creates and caches the UI layer's repositories, chat listener and network monitor as
 * process-wide single instances. Each provide method returns the cached object if there is one.
 * Otherwise it takes the object lock and calls its create method, which stores the new instance.
 * The listener needs the conversation and message repositories, and the message repository needs
 * the conversation repository. So the first request builds these dependencies in that order.
 */
package com.dranebex.ui

import android.content.Context
import com.dranebex.core.DranebexCore
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.listeners.KusChatListenerImpl
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiChatMessageRepositoryImpl
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.repository.KusUiConversationRepositoryImpl
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.repository.KusUiKbRepositoryImpl
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.KusNetworkMonitorImpl

internal object KusUiServiceLocator {
  /**
   * The fields are written inside the lock but read outside it by each provider's fast path.
   * Volatile makes a stored instance visible to those unlocked reads.
   */
  @Volatile
  private var conversationRepository: KusUiConversationRepository? = null

  @Volatile
  private var chatMessageRepository: KusUiChatMessageRepository? = null

  @Volatile
  private var kbRepository: KusUiKbRepository? = null

  @Volatile
  private var networkMonitor: KusNetworkMonitor? = null

  @Volatile
  private var chatListener: KusChatListener? = null

  /**
   * Once a listener is cached, later calls ignore the context they pass. Only the context given to
   * the first built listener is kept.
   */
  internal fun provideChatListener(context: Context): KusChatListener = chatListener ?: synchronized(this) {
    createChatListener(context)
  }

  /**
   * Building the listener calls the repository providers from inside this lock. JVM monitors are
   * reentrant, so the nested synchronized blocks do not deadlock.
   */
  private fun createChatListener(context: Context): KusChatListener {
    return KusChatListenerImpl(
        provideConversationRepository(),
        provideChatMessageRepository(),
        chatProvider(),
        context
    ).also { chatListener = it }
  }

  internal fun provideConversationRepository(): KusUiConversationRepository =
      conversationRepository ?: synchronized(this) {
        createConversationRepository()
      }

  private fun createConversationRepository(): KusUiConversationRepository {
    return KusUiConversationRepositoryImpl(
        chatProvider()
    ).also {
      conversationRepository = it
    }
  }

  internal fun provideChatMessageRepository(): KusUiChatMessageRepository =
      chatMessageRepository ?: synchronized(this) {
        createChatMessageRepository()
      }

  private fun createChatMessageRepository(): KusUiChatMessageRepository {
    // The message repository gets the same cached conversation repository that the listener uses.
    // If none exists yet, one is created here.
    return KusUiChatMessageRepositoryImpl(
        chatProvider(),
        provideConversationRepository()
    ).also {
      chatMessageRepository = it
    }
  }

  internal fun provideKbRepository(): KusUiKbRepository =
      kbRepository ?: synchronized(this) {
        createKbRepository()
      }

  private fun createKbRepository(): KusUiKbRepository {
    return KusUiKbRepositoryImpl().also {
      kbRepository = it
    }
  }

  /**
   * As with the listener, only the first context passed in is kept by the monitor.
   */
  internal fun provideNetworkLiveData(application: Context): KusNetworkMonitor =
      networkMonitor ?: synchronized(this) {
        createNetworkLiveData(application)
      }

  private fun createNetworkLiveData(context: Context): KusNetworkMonitor {
    return KusNetworkMonitorImpl(context).also {
      networkMonitor = it
    }
  }

  /**
   * Not cached: the providers are fetched from the core singleton on every call, so DranebexCore
   * must be initialised before any repository or listener is created.
   */
  internal fun chatProvider(): KusChatProvider = DranebexCore.getInstance().kusChatProvider()

  /**
   * Like chatProvider, this looks up DranebexCore on every call and needs the core to be
   * initialised first.
   */
  internal fun kbProvider(): KusKbProvider = DranebexCore.getInstance().kusKbProvider()
}
