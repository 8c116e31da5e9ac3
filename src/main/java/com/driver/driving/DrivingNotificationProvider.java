/*
 * Supplies the SDK with the three ongoing notifications its foreground service shows: maybe in a
 * drive, waiting for a drive and in a drive. Each getter rebuilds NotificationSettings from app
 * resources and picks one NotificationConfig. It passes that config with the shared channel key to
 * container, which on Android 8.0 and later first creates the low-importance channel and then
 * builds the notification. The container pairs the id read from resources with the built
 * Notification, so the three notifications share one channel but keep their own ids.
 */
package com.driver.driving;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.driver.R;
import com.gallevo.rn.NotificationConfig;
import com.gallevo.rn.NotificationSettings;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;

/**
 * The app's notifications for the driving part's foreground service, built from
 * NotificationSettings (values/driving_strings.xml). The part creates this class by name, so it
 * keeps its public no-argument constructor.
 */
public class DrivingNotificationProvider implements GallevoNotificationProvider {

    /** The app's notification settings, as the React Native side describes them. */
    public static NotificationSettings settings(Context context) {
        // The arguments are positional: the maybe-in-drive, waiting-for-drive and in-drive
        // configs, then the channel key. Resources are read again on every call, so nothing is
        // cached between getters.
        return new NotificationSettings(
                config(context, R.integer.driving_maybe_in_drive_id, R.string.driving_maybe_in_drive_title, R.string.driving_maybe_in_drive_text),
                config(context, R.integer.driving_waiting_for_drive_id, R.string.driving_waiting_for_drive_title, R.string.driving_waiting_for_drive_text),
                config(context, R.integer.driving_in_drive_id, R.string.driving_in_drive_title, R.string.driving_in_drive_text),
                context.getString(R.string.driving_channel_key));
    }

    /**
     * Resolves the three resource ids: the notification id comes from an integer resource, the
     * title and text from strings. A missing resource makes the lookup throw.
     */
    private static NotificationConfig config(Context context, int id, int title, int text) {
        return new NotificationConfig(context.getResources().getInteger(id), context.getString(title), context.getString(text));
    }

    @Override
    public GallevoNotificationContainer getInDriveNotificationContainer(Context context) {
        NotificationSettings settings = settings(context);
        return container(context, settings.getInDriveSettings(), settings.getChannelKey());
    }

    @Override
    public GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context) {
        NotificationSettings settings = settings(context);
        return container(context, settings.getMayBeInDriveSettings(), settings.getChannelKey());
    }

    @Override
    public GallevoNotificationContainer getWaitingForDriveNotificationContainer(Context context) {
        NotificationSettings settings = settings(context);
        NotificationConfig waiting = settings.getWaitingForDriveSettings();
        // Returns null instead of a container when the settings carry no waiting-for-drive config;
        // the other two getters pass their config on without this check.
        return waiting == null ? null : container(context, waiting, settings.getChannelKey());
    }

    private static GallevoNotificationContainer container(Context context, NotificationConfig config, String channelKey) {
        // Channels exist only from API 26. Creating a channel under a key that already exists adds
        // no second channel, so this runs for every container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    channelKey, context.getString(R.string.driving_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing keeps the notification from being swiped away while the service runs; the
        // channel key must match the channel created above.
        Notification notification = new NotificationCompat.Builder(context, channelKey)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(config.getTitle())
                .setContentText(config.getText())
                .setOngoing(true)
                .build();
        return new GallevoNotificationContainer(config.getId(), notification);
    }
}
