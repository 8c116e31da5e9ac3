/*
 * Owns the single pub/sub client and every call made through it. setUpClient runs under the setUp
 * mutex, started by checkOrSubscribe or initAndSubscribe. It fetches the settings, authorizes the
 * customer with the backend, then replaces any old client with one built from the settings' keys
 * and resubscribes the remembered channels. Most other calls go through call, which sets the
 * client up on demand, runs the request on the IO dispatcher and turns a null or thrown result
 * into an Error. The channels set is the shared state: subscribeChannel adds to it, and the
 * channel listings and unread counts are derived from it.
 */
package com.dranebex.core.network.services

import android.content.Context
import android.content.pm.PackageManager
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.models.pubnub.asChatMessage
import com.dranebex.core.models.pubnub.asList
import com.dranebex.core.models.pubnub.asMapOfChannelWithTimeToken
import com.dranebex.core.network.api.KusPubNubAuthBody
import com.dranebex.core.network.api.KusPubnubDranebexApi
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.net.URI

/**
 * The realtime side of chat, over the pub/sub client: one client per customer (its user id is the
 * customer id), keyed by the chat settings' shared key set. Each conversation has a CONVERSATION
 * channel (messages and events), a SHARED_CONVERSATION channel (typing signals) and a read channel
 * that holds the customer's read receipts. KusPubnubListener gets everything that arrives.
 *
 * The app's manifest may name the pub/sub origin (meta-data PUBNUB_ORIGIN_META_DATA, a URL such as
 * "https://host:port"); without it the client's own origin is used.
 */
internal class KusPubnubService(
    private val context: Context,
    private val moshi: Moshi,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val chatSettingRepository: KusChatSettingRepository,
    private val pubnubDranebexApi: KusPubnubDranebexApi,
    private val sharedPreferences: KusSharedPreferences
) : KusPubnubApi {

    /**
     * Volatile because it is replaced under the mutex but read without it from IO and caller
     * threads.
     */
    @Volatile
    private var pubnub: PubNub? = null

    /** The channels to be subscribed, kept across a rebuild of the client. */
    private val channels: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** One set-up at a time: the chat's start and a new conversation may both ask for one. */
    private val setUp = Mutex()

    override suspend fun checkOrSubscribe() {
        setUp.withLock {
            val customerId = trackingTokenRepository.getCustomerId()
            // A client is rebuilt only when its user id differs from the stored customer id. With
            // no client and no customer id both sides are null, so nothing is set up and later
            // calls get an Error.
            if (pubnub?.configuration?.userId?.value != customerId) setUpClient()
        }
    }

    /**
     * Always rebuilds, even when a client for the same customer exists.
     */
    override suspend fun initAndSubscribe(): Boolean = setUp.withLock { setUpClient() }

    private suspend fun setUpClient(): Boolean = withContext(Dispatchers.IO) {
        try {
            // A missing setting or customer id returns false before destroyClient, leaving any old
            // client running.
            val settings = chatSettingRepository.getChatSettings().dataOrNull ?: return@withContext false
            // The customer's calls carry its tracking token, which names the customer.
            pubnubDranebexApi.postPubnubAuth(KusPubNubAuthBody())
            val customerId = trackingTokenRepository.getCustomerId() ?: return@withContext false
            destroyClient()
            val configuration = PNConfiguration(UserId(customerId)).apply {
                subscribeKey = settings.sharedPubNubKeySet.subscribeKey
                publishKey = settings.sharedPubNubKeySet.publishKey
                pubnubOrigin?.let { origin ->
                    this.origin = origin.authority
                    isSecure = origin.scheme == "https"
                }
            }
            pubnub = PubNub(configuration).apply {
                addListener(KusServiceLocator.providePubNubListener(context))
                // Channels added while no client existed are subscribed here, in one request.
                if (channels.isNotEmpty()) subscribe().channels(channels.toList()).execute()
            }
            true
        } catch (e: Exception) {
            KusLog.kusLogError("Error while setting up pubnub", e)
            false
        }
    }

    /**
     * Read from the manifest once per service, on first use.
     */
    private val pubnubOrigin: URI? by lazy {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(PUBNUB_ORIGIN_META_DATA)?.let { URI(it) }
    }

    override fun resetPubnub() {
        // Clearing the set first means the next set-up resubscribes nothing.
        channels.clear()
        destroyClient()
    }

    private fun destroyClient() {
        pubnub?.let {
            it.unsubscribeAll()
            it.destroy()
        }
        pubnub = null
    }

    /**
     * Publishes {"eventType": "read"} to the derived read channel, so "cv-12" gets it on
     * "cv-read-12". A null name returns Error, and a name shorter than three characters throws
     * inside call and also returns Error.
     */
    override suspend fun storeReadReceipt(channelName: String?): KusResult<Boolean?> =
        call("storing read receipt") { pubnub ->
            pubnub.publish().channel(readChannel(channelName ?: return@call null))
                .message(mapOf("eventType" to "read")).sync()
            true
        }

    /**
     * Uses the client's own subscribed channels, not the remembered set. Without a client, a
     * presence or a subscribed channel nothing is sent, and the outcome is only logged.
     */
    override fun sendPresenceActivity(presence: KusPresenceEvent?) {
        val pubnub = pubnub ?: return
        val channels = pubnub.subscribedChannels
        if (presence == null || channels.isEmpty()) return
        pubnub.setPresenceState().channels(channels).state(mapOf("status" to presence.value))
            .async { _, status -> KusLog.kusLogPubnub("Presence ${presence.value}: ${status.isError}") }
    }

    /**
     * A null status or channel returns Error without signalling.
     */
    override suspend fun sendTypingStatus(
        typingStatus: KusTypingStatus?,
        channelName: String?
    ): KusResult<Boolean> = call("sending typing status") { pubnub ->
        val status = moshi.adapter(KusTypingStatus::class.java).toJsonValue(typingStatus ?: return@call null)
        pubnub.signal().channel(channelName ?: return@call null).message(status).sync()
        true
    }

    /**
     * Runs only when the settings enable push, and registers the FCM token on the channels
     * subscribed at that moment; channels subscribed later are not covered by this call.
     */
    override suspend fun registerDeviceToken(deviceToken: String?): KusResult<Boolean> =
        call("registering device token") { pubnub ->
            if (chatSettingRepository.getChatSettings().dataOrNull?.isPushNotificationEnabled() != true) {
                return@call null
            }
            pubnub.addPushNotificationsOnChannels().pushType(PNPushType.FCM)
                .deviceId(deviceToken ?: return@call null)
                .channels(pubnub.subscribedChannels).sync()
            true
        }

    /**
     * Removes the token saved in shared preferences, not one passed in; with none saved it returns
     * Error.
     */
    override suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean> =
        call("deregistering device") { pubnub ->
            pubnub.removeAllPushNotificationsFromDeviceWithPushToken().pushType(PNPushType.FCM)
                .deviceId(sharedPreferences.newDeviceToken ?: return@call null).sync()
            true
        }

    override fun subscribeChannel(name: String?) {
        // add returns false for a name already held, so a duplicate is not subscribed twice. With
        // no client the name waits in the set for the next set-up.
        if (name == null || !channels.add(name)) return
        pubnub?.subscribe()?.channels(listOf(name))?.execute()
    }

    /**
     * The conversation id is the last dash-separated part of each of its channels' names.
     */
    override fun channelIdFromChannelName(channelName: String?): String =
        channelName.orEmpty().split("-").last()

    /**
     * Reads only the local set, yet going through call makes it an Error when no client can be set
     * up.
     */
    override suspend fun fetchAllChannelList(): KusResult<List<String?>> =
        call("listing channels") { channels.filter { it.startsWith(CONVERSATION_PREFIX) } }

    /**
     * The conversation channels whose conversation is open: a conversation's channel is left when
     * it ends.
     */
    override suspend fun fetchActiveChannelList(): KusResult<List<String?>> = fetchAllChannelList()

    /**
     * The agent messages of a channel that carry no delivered receipt yet, with the conversation
     * id; null when there are none or the channel can't be read.
     */
    override suspend fun fetchMessagesWithoutDeliveryAction(
        channelName: String?
    ): Pair<String, List<KusChatMessage?>>? {
        val items = call("fetching undelivered messages") { pubnub ->
            pubnub.fetchMessages().channels(listOf(channelName ?: return@call null))
                .includeMessageActions(true).sync()?.channels?.get(channelName)
        }.dataOrNull ?: return null
        // Drops messages whose "receipt" actions include "delivered", as markAsDelivered adds.
        // Also drops those that don't convert to a chat message and those that came from the
        // customer.
        val messages = items.filter { it.actions?.get(RECEIPT)?.containsKey(DELIVERED) != true }
            .mapNotNull { it.asChatMessage() }
            .filter { it.direction == KusChatMessageDirection.AGENT }
        // For "cv-7" the pair's first part is "7".
        return if (messages.isEmpty()) null else channelIdFromChannelName(channelName) to messages
    }

    /**
     * For each conversation, the number of agent messages after the customer's last read receipt.
     */
    override suspend fun fetchUnreadCountMap(): Map<String?, Int?> {
        val channels = fetchAllChannelList().dataOrNull.orEmpty().filterNotNull()
        if (channels.isEmpty()) return emptyMap()
        val customerId = trackingTokenRepository.getCustomerId() ?: return emptyMap()
        val lastRead = call("fetching read receipts") { pubnub ->
            pubnub.fetchMessages().channels(channels.map { readChannel(it) }).maximumPerChannel(1)
                .sync()?.asMapOfChannelWithTimeToken(customerId)
        }.dataOrNull.orEmpty()
        // Each conversation counts agent messages newer than its last read timetoken. With a read
        // receipt at 150 and agent messages at 100, 200 and 300 the count is 2; with no receipt
        // every agent message counts. Only the latest HISTORY_SIZE messages are looked at, so the
        // count never passes 100.
        return channels.associate { channel ->
            val history = getChatHistory(channel).dataOrNull.orEmpty()
            channelIdFromChannelName(channel) to history.count {
                it is KusChatMessage && it.direction == KusChatMessageDirection.AGENT &&
                    (it.pubnubTimetoken ?: 0L) > (lastRead[channel] ?: 0L)
            }
        }
    }

    /**
     * The latest HISTORY_SIZE messages, with timetokens, which the unread count compares.
     */
    override suspend fun getChatHistory(channelName: String?): KusResult<List<Any>> =
        call("fetching chat history") { pubnub ->
            pubnub.history().channel(channelName ?: return@call null).includeTimetoken(true)
                .count(HISTORY_SIZE).sync()?.asList()
        }

    /**
     * The outcome is discarded; a null channel sends nothing.
     */
    override suspend fun markAsDelivered(messageTimeToken: Long, channelName: String?) {
        call("marking message delivered") { pubnub ->
            pubnub.addMessageAction().channel(channelName ?: return@call null).messageAction(
                PNMessageAction().setType(RECEIPT).setValue(DELIVERED)
                    .setMessageTimetoken(messageTimeToken)
            ).sync()
        }
    }

    /**
     * Publishes the rating's raw JSON unchanged. With no rating, raw JSON or channel nothing is
     * sent, and the discarded Error leaves no log.
     */
    override suspend fun addSatisfactionRating(satisfaction: KusSatisfaction?, channelName: String?) {
        call("publishing satisfaction") { pubnub ->
            pubnub.publish().channel(channelName ?: return@call null)
                .message(satisfaction?.rawJson ?: return@call null).sync()
        }
    }

    /**
     * Runs a pub/sub call off the main thread; a client that can't be set up, a missing argument
     * (null from the block) or a failure comes back as an Error.
     */
    private suspend fun <T> call(what: String, block: suspend (PubNub) -> T?): KusResult<T> =
        withContext(Dispatchers.IO) {
            try {
                // A call made before the chat's start has set the client up (a chat screen opened
                // from a push as the app starts reads its history) sets it up first.
                if (pubnub == null) checkOrSubscribe()
                // Still null after set-up means set-up failed, and the thrown exception becomes
                // the Error below. The set-up above runs checkOrSubscribe, which takes setUp, so
                // call must never run while setUp is held, since Mutex is not reentrant.
                val pubnub = pubnub ?: throw KusApplicationException("Pubnub is not set up")
                block(pubnub)?.let { KusResult.Success(it) }
                    ?: KusResult.Error(KusApplicationException("Error while $what"))
            } catch (e: Exception) {
                KusLog.kusLogError("Error while $what", e)
                KusResult.Error(e)
            }
        }

    /**
     * The read channel of "cv-<id>" is "cv-read-<id>"; asMapOfChannelWithTimeToken cuts the
     * "read-" back out.
     */
    private fun readChannel(channelName: String) =
        channelName.substring(0, 3) + "read-" + channelName.substring(3)

    companion object {
        // Meta-data key looked up by pubnubOrigin.
        const val PUBNUB_ORIGIN_META_DATA = "com.dranebex.core.PUBNUB_ORIGIN"
        private const val CONVERSATION_PREFIX = "cv-"
        private const val RECEIPT = "receipt"
        private const val DELIVERED = "delivered"
        private const val HISTORY_SIZE = 100
    }
}
