/*
 * Builds the ongoing chat notification and hands it to the service's startForeground, so the chat
 * service runs in the foreground while a chat is open. The constructor registers the channel that
 * the builder posts to, and the showing flag keeps the notification from being built a second
 * time.
 */
package co.lorbemex.android.service.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.PushNotifier;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.service.UjetChatService;

/**
 * A class to handle chat notification.
 */
public final class ChatNotification extends PushNotifier {
    public boolean showing;

    public final UjetChatService service;

    public ChatNotification(UjetChatService service) {
        super(service);
        this.service = service;

        // The channel is registered here, only on API level N and above, under the same channel id
        // that showOngoingNotification builds on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            createNotificationChannel("ujet_chat_channel",
                    R.string.ujet_channel_menu_chat,
                    NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    public void showOngoingNotification() {
        // Once shown, later calls return at once; nothing in this class sets showing back to
        // false.
        if (showing) return;

        Context context = this.appContext;
        String notificationText = context.getString(R.string.ujet_chat_notification_sticky_ongoing_chat);
        NotificationCompat.Builder builder = createBuilder("ujet_chat_channel")
                .setContentTitle(AndroidUtils.getAppName(context))
                .setContentText(notificationText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ujet_ic_chat_white_img)
                .setOngoing(true)
                .setContentIntent(createContentIntent(100002));

        // The message category is set only on Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }

        Notification notification = builder.build();

        // Id 100002 is also the request code of the content intent built above.
        service.startForeground(100002, notification);
        showing = true;
    }

    public void hideNotification() {
        cancelNotification(100001);
    }
}
