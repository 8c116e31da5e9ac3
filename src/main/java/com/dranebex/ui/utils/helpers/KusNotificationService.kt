/*
 * Builds every chat notification through the private notify; the push, in-app and satisfaction
 * entry points only choose the conversation id, title and text. The id's hash is both the
 * notification id and the pending intent's request code, so a newer notice for a conversation
 * replaces the older one along with its extras. The builder names the channel that
 * createDranebexNotificationChannel creates on API 26 and later.
 */
package com.dranebex.ui.utils.helpers

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.asPushMessage
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.utils.KusUiConstants
import com.google.firebase.messaging.RemoteMessage

internal const val DRANEBEX_NOTIFICATION_CHANNEL = "dranebex_chat"

/** The channel of the chat's notifications. */
internal fun Application.createDranebexNotificationChannel() {
    // Channels exist only from API 26; older versions post without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(DRANEBEX_NOTIFICATION_CHANNEL, "Chat", NotificationManager.IMPORTANCE_HIGH)
    )
}

/**
 * The chat's notifications: a push message, an agent's message or a satisfaction survey for a
 * conversation that is not on screen. Tapping one opens that conversation.
 */
internal object KusNotificationService {

    /** Shows the chat push message; false when the message is not the chat's. */
    fun onMessageReceived(remoteMessage: RemoteMessage, context: Context): Boolean {
        // Data that asPushMessage cannot read returns false without posting anything.
        val push = remoteMessage.data.asPushMessage() ?: return false
        notify(context, push.conversationId, push.user?.displayName, push.displayText)
        return true
    }

    fun showInAppNotification(chatMessage: KusChatMessage, context: Context) {
        // A message without a body posts with empty text.
        notify(context, chatMessage.conversationId, chatMessage.sentByUser?.displayName, chatMessage.body.orEmpty())
    }

    fun showSatisfactionNotification(
        conversationId: String,
        orgAsUser: KusUser?,
        satisfaction: KusSatisfaction,
        context: Context
    ) {
        notify(context, conversationId, orgAsUser?.displayName, satisfaction.form?.introduction.orEmpty())
    }

    private fun notify(context: Context, conversationId: String, title: String?, text: String) {
        val id = conversationId.hashCode()
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP reuses a
        // running KusMainActivity and drops the screens above it.
        val intent = Intent(context, KusMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(KusUiConstants.Intent.OPEN_CONVERSATION_WITH_ID, conversationId)
            // The chat graph's start destination requires this key, as Dranebex.showSupport puts it.
            .putExtra(KusUiConstants.Intent.OPEN_NEW_CONVERSATION_WITH_DEFAULT_MESSAGE, null as String?)
            .putExtra(KusUiConstants.Intent.PUSH_NOTIFICATION_ID, id)
            .putExtra(KusUiConstants.Intent.FROM_PUSH_NOFICATION, true)
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code,
        // and FLAG_IMMUTABLE supplies the mutability flag that newer platform versions require. A
        // missing app icon falls back to a platform icon, because a small icon is mandatory.
        val notification = NotificationCompat.Builder(context, DRANEBEX_NOTIFICATION_CHANNEL)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            .build()
        try {
            // A SecurityException from posting is logged and the notification dropped, so the
            // caller does not crash.
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            KusLog.kusLogError("Notifications are not allowed", e)
        }
    }
}
