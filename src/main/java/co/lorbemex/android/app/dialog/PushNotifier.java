/*
 * Posts high-priority notifications for the SDK and wakes the screen when one is shown. The
 * constructor keeps the application context and the theme's primary color, which
 * createNotificationChannel uses as the light color of the alarm channel. showNotification builds
 * each notification through createBuilder on that channel. It attaches a content intent that opens
 * UjetActivity, posts the notification under the caller's id, and then takes a timed wake lock.
 * cancelNotification removes a notification by the same id.
 */
package co.lorbemex.android.app.dialog;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;

/**
 * <p>
 * Sends notifications on Android devices.
 * </p>
 */
public class PushNotifier {

    protected final Context appContext;
    private Boolean channelSupported;
    private int lightColor;

    public PushNotifier(Context context) {
        this.appContext = context.getApplicationContext();
        lightColor = UjetTheme.getInstance(context, ServiceLocator.getConfig()).primaryColor;

        // On API 24 and 25 this check passes, but createNotificationChannel returns at its own API
        // 26 check, so a channel is created only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            createNotificationChannel("ujet_alarm_channel", R.string.ujet_common_support,
                    NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * Creates a builder bound to the channel when the support library allows it.
     * See {@link NotificationChannel} for more detail.
     */
    protected final NotificationCompat.Builder createBuilder(String channelId) {
        // The first call tests whether NotificationCompat.Builder has the channel-id constructor.
        // The flag is set to TRUE before trying, and a NoSuchMethodError flips it to FALSE. Later
        // calls pick the constructor from the cached flag without trying again.
        if (channelSupported == null) {
            try {
                channelSupported = Boolean.TRUE;
                return new NotificationCompat.Builder(appContext, channelId);
            } catch (NoSuchMethodError e) {
                Logger.debug("Not using v4 support library 26.1.0 or above");
                channelSupported = Boolean.FALSE;
                return new NotificationCompat.Builder(appContext);
            }
        } else if (channelSupported) {
            return new NotificationCompat.Builder(appContext, channelId);
        } else {
            return new NotificationCompat.Builder(appContext);
        }
    }

    protected final void cancelNotification(int id) {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service, nothing is cancelled and no error is logged.
        if (manager != null) {
            manager.cancel(id);
        }
    }

    public final void showNotification(int id, String text) {
        // Null or empty text posts nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Logger.error("NotificationManager is null");
            return;
        }

        Logger.debug("Display notification for [%d] [%s]", id, text);

        String title = AndroidUtils.getAppName(appContext);
        int smallIconResId = appContext.getApplicationInfo().icon;

        // An application with no icon (resource id 0) falls back to the SDK's default drawable,
        // since a notification needs a small icon.
        if (smallIconResId == 0) {
            smallIconResId = R.drawable.ujet_agent_default;
        }

        // Public visibility shows the content on the lock screen. Auto-cancel removes the
        // notification when tapped, and the content intent opens UjetActivity.
        Notification notification = createBuilder("ujet_alarm_channel")
                .setContentTitle(title)
                .setContentText(text)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(createContentIntent(id))
                .setSmallIcon(smallIconResId)
                .setTicker(text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVibrate(new long[]{500})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();
        // Posting with an id that is already in use replaces that notification.
        manager.notify(id, notification);

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The wake lock turns the screen on and is released by its timeout of 15 * 1000 =
            // 15000 ms, so no release call follows.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ujet:notification_wake");
            wakeLock.acquire(15 * 1000L);
        }
    }

    /**
     * <p>
     * Creates a notification channel if does not exist.
     * </p>
     *
     * @param channelId    Channel identifier
     * @param textResId    Channel name string resource id
     * @param importance   Importance level as defined in {@link android.app.NotificationManager}
     *                     IMPORTANCE_NONE = 0;
     *                     IMPORTANCE_MIN = 1;
     *                     IMPORTANCE_LOW = 2;
     *                     IMPORTANCE_DEFAULT = 3;
     *                     IMPORTANCE_HIGH = 4;
     *                     IMPORTANCE_MAX = 5;
     */
    @TargetApi(26)
    protected final void createNotificationChannel(
            String channelId, @StringRes int textResId, int importance) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Logger.error("Failed to get notification service");
            return;
        }

        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // An existing channel is left untouched, so building another notifier does not reset its
        // settings.
        if (channel != null) {
            Logger.debug("Notification channel %s already exists", channelId);
            return;
        }

        // Lights use the theme's primary color, vibration uses the same {500} pattern as the
        // notification, and sound plays with notification audio attributes.
        channel = new NotificationChannel(channelId, appContext.getString(textResId), importance);
        channel.enableLights(true);
        channel.setLightColor(lightColor);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{500});
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    protected final PendingIntent createContentIntent(int id) {
        Intent startAppIntent = new Intent(appContext, UjetActivity.class);
        // The notification id is also the request code, so each id gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier intent for the same id, and FLAG_IMMUTABLE is
        // added from API 23.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(appContext, id, startAppIntent, flags);
    }

}
