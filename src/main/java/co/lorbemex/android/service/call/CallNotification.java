/*
 * Runs the call service's ongoing notification and its foreground state. buildNotification makes a
 * notification with mute and speaker actions, sent as package-scoped broadcasts that an internal
 * receiver routes back to the service. mForeground records whether the service is in the
 * foreground with the receiver registered. updateNotification promotes the service on its first
 * call and reposts the notification after that.
 */
package co.lorbemex.android.service.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.PushNotifier;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.UjetCallService;

public final class CallNotification extends PushNotifier {

    private static final String CHANNEL_CALL = "ujet_call_channel";
    private static final int NOTIFICATION_ID_CALL = 100011;
    private static final int NOTIFICATION_ID_STICKY_CALL = 100012;

    /**
     * These are the request codes for the two action PendingIntents.
     */
    private static final int NOTIFICATION_ID_MUTE = 1;
    private static final int NOTIFICATION_ID_SPEAKER = 2;

    private static final String ACTION_MUTE_INTERNAL = "b_mute_internal";
    private static final String ACTION_SPEAKER_INTERNAL = "b_speaker_internal";

    final UjetCallService mService;

    private boolean mForeground;

    public CallNotification(UjetCallService service) {
        super(service);
        mService = service;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            createNotificationChannel(CHANNEL_CALL, R.string.ujet_common_call, NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    /**
     * Registered only while in the foreground, and sends each action to the matching toggle on the
     * service.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_MUTE_INTERNAL.equals(intent.getAction())) {
                mService.toggleMute();
            } else if (ACTION_SPEAKER_INTERNAL.equals(intent.getAction())) {
                mService.toggleSpeaker();
            }
        }
    };

    /**
     * The notification is ongoing, so the user cannot swipe it away while the call lasts. Each
     * action intent is limited to this app's package.
     */
    private Notification buildNotification(String text) {
        NotificationCompat.Builder builder = createBuilder(CHANNEL_CALL)
                .setContentTitle(AndroidUtils.getAppName(appContext))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ujet_ic_call_white_img);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
        }

        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of making a new
        // one, and FLAG_IMMUTABLE stops other apps from filling in its intent.
        PendingIntent mutePending = PendingIntent.getBroadcast(appContext, NOTIFICATION_ID_MUTE,
                new Intent(ACTION_MUTE_INTERNAL).setPackage(appContext.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ujet_ic_mute_img, mService.getString(R.string.ujet_incall_mute),
                mutePending);

        PendingIntent speakerPending = PendingIntent.getBroadcast(appContext, NOTIFICATION_ID_SPEAKER,
                new Intent(ACTION_SPEAKER_INTERNAL).setPackage(appContext.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ujet_ic_volume_img,
                mService.getString(R.string.ujet_incall_speaker), speakerPending);

        builder.setContentIntent(createContentIntent(NOTIFICATION_ID_STICKY_CALL));

        return builder.build();
    }

    /**
     * This only cancels the notification with NOTIFICATION_ID_CALL and posts nothing new.
     */
    public final void showNotification() {
        cancelNotification(NOTIFICATION_ID_CALL);
    }

    /**
     * Does nothing unless showForeground succeeded earlier.
     */
    public final void hideForeground() {
        if (!mForeground) {
            return;
        }

        Logger.verbose("Hide sticky call notification");
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, and
            // that is ignored here.
            appContext.unregisterReceiver(mActionReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        NotificationManager nm = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID_STICKY_CALL);
        }
        // Passing true also removes the foreground notification.
        mService.stopForeground(true);
        mForeground = false;
    }

    /**
     * Returns early when already in the foreground, so a second call does not change the text. Use
     * updateNotification for that.
     */
    public final void showForeground(String text) {
        if (mForeground) {
            return;
        }

        Notification notification = buildNotification(text);

        // The service is promoted before the receiver is registered. mForeground becomes true even
        // if registration threw.
        mService.startForeground(NOTIFICATION_ID_STICKY_CALL, notification);
        Logger.debug("Start CallService as a foreground");
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_MUTE_INTERNAL);
            filter.addAction(ACTION_SPEAKER_INTERNAL);
            // Marked not exported, so only broadcasts from inside the app reach the receiver.
            ContextCompat.registerReceiver(appContext, mActionReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException ignored) {
        }
        mForeground = true;
    }

    /**
     * Until the service is in the foreground, this promotes it. After that it reposts under the
     * same id, which replaces the text in place.
     */
    public final void updateNotification(String text) {
        if (!mForeground) {
            // Try to start as foreground service with notification
            showForeground(text);
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID_STICKY_CALL, buildNotification(text));
        }
    }
}
