/*
 * Registers push device tokens by saving them to shared preferences and then passing them to the
 * PubNub API; deregistration delegates straight to that API. A Map extension turns a push
 * payload's "data" and "included" JSON strings into a KusPushNotification using Moshi. It builds a
 * preview for satisfaction responses and chat messages, and returns null for other types, for a
 * missing session id or when any step throws.
 */
package com.dranebex.core.providers

import com.dranebex.core.KusServiceLocator
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.log.KusLog

class KusPushRegistrationProviderImpl(
    private val pubnubService: KusPubnubApi,
    private val sharedPreferences: KusSharedPreferences
) : KusPushRegistrationProvider {

    override suspend fun registerDeviceToken(deviceToken: String?): KusResult<Boolean> {
        // Null, empty or whitespace-only tokens fail before anything is saved or sent.
        if (deviceToken.isNullOrBlank())
            return KusResult.Error(KusApplicationException("Blank device token"))
        KusLog.kusLogDebug("Saving New Device Token")
        sharedPreferences.newDeviceToken = deviceToken
        // The token is saved before this call, so it stays stored even if registration throws.
        pubnubService.registerDeviceToken(deviceToken)
        return KusResult.Success(true)
    }

    override suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean> {
        return pubnubService.deregisterDeviceForPushNotifications()
    }
}

internal fun Map<String, String>.asPushMessage(): KusPushNotification? {
    try {
        val moshi = KusServiceLocator.moshi

        val chatMessage = moshi.adapter(KusModel::class.java)
            .fromJson(this["data"].toString())

        // The session id becomes the notification's conversation id; a payload without one yields
        // null.
        val sessionId = chatMessage?.relationships?.session?.data?.id
            ?: return null

        val previewText: String
        var sender: KusUser? = null

        when (chatMessage.type) {
            KusModelType.SATISFACTION_RESPONSE -> {
                val included = moshi.adapter(List::class.java)
                    .fromJson(this["included"])

                // Only the first included entry is read; a missing introduction in its attributes
                // yields null.
                previewText = (included?.get(0) as Map<*, Map<String, String>>)["attributes"]
                    ?.get("introduction")
                    ?: return null
            }
            KusModelType.CHAT_MESSAGE -> {
                // A missing sender id becomes an empty string instead of dropping the
                // notification.
                val sentById = chatMessage.relationships?.sentBy?.data?.id ?: ""

                val included = moshi.adapter(List::class.java)
                    .fromJson(this["included"])

                // The sender's avatarUrl and displayName are read from the first included entry's
                // attributes.
                val user = (included?.get(0) as Map<*, Map<String, String>>)["attributes"]

                val avatarURL = user?.get("avatarUrl")
                val name = user?.get("displayName")

                sender = KusUser(sentById, avatarUrl = avatarURL, displayName = name)

                previewText = (chatMessage.attributes as Map<*, *>)["body"] as String
            }
            else -> {
                return null
            }
        }

        return KusPushNotification(sessionId, previewText, sender)
    } catch (e: Exception) {
        KusLog.kusLogError("Error converting data to chat message", e)
    }

    return null
}
