/*
 * Declares the contract for a realtime messaging layer: subscription setup and reset, read
 * receipts, typing and presence signals, device-token registration for push, channel listing,
 * message history, delivery marking and satisfaction ratings. Most members are suspend functions
 * and must be called from a coroutine.
 */
package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent

interface KusPubnubApi {
    suspend fun checkOrSubscribe()
    suspend fun initAndSubscribe(): Boolean
    fun resetPubnub()
    /**
     * The result wraps a nullable Boolean, so success can still carry no value.
     */
    suspend fun storeReadReceipt(channelName: String?): KusResult<Boolean?>
    fun sendPresenceActivity(presence: KusPresenceEvent?)
    suspend fun sendTypingStatus(
        typingStatus: KusTypingStatus?,
        channelName: String?
    ): KusResult<Boolean>

    suspend fun registerDeviceToken(deviceToken: String?): KusResult<Boolean>
    suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean>
    fun subscribeChannel(name: String?)
    /**
     * Always returns a non-null String, even when the channel name passed in is null.
     */
    fun channelIdFromChannelName(channelName: String?): String
    suspend fun fetchAllChannelList(): KusResult<List<String?>>
    suspend fun fetchActiveChannelList(): KusResult<List<String?>>
    /**
     * Returns null, or a pair of a String and a list whose message entries may be null.
     */
    suspend fun fetchMessagesWithoutDeliveryAction(
        channelName: String?
    ): Pair<String, List<KusChatMessage?>>?
    suspend fun fetchUnreadCountMap(): Map<String?, Int?>

    /**
     * History comes back as a list of Any, so callers must check each element's type.
     */
    suspend fun getChatHistory(
        channelName: String?
    ): KusResult<List<Any>>

    suspend fun markAsDelivered(messageTimeToken: Long, channelName: String?)
    suspend fun addSatisfactionRating(satisfaction: KusSatisfaction?, channelName: String?)
}
