/*
 * Runs as a foreground service of the media-projection type and acts on the intent's action. The
 * start intent opens RequestPermissionsActivity to ask for the projection, and the pause intent
 * pauses the capture's projection helper. An intent with neither action takes neither branch.
 * Every start command posts the notification again before acting, because the platform lets a
 * media projection run only inside a foreground service of this type.
 */
package com.jalvibex.library.screencapture.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.screencapture.ScreenCapture;

/**
 * The foreground service that a screen capture by media projection runs in (API 29 and up):
 * started, it asks for the projection; paused, the projection pauses; stopped, it ends.
 */
public class MediaProjectionService extends Service {

    /**
     * The actions are namespaced strings that only this class sets and compares.
     */
    private static final String ACTION_START = "jalvibex:projectionStart";
    private static final String ACTION_PAUSE = "jalvibex:projectionPause";
    private static final String CHANNEL_ID = "jalvibex_screen_capture";

    public static Intent getStartIntent(Context context) {
        return new Intent(context, MediaProjectionService.class).setAction(ACTION_START);
    }

    public static Intent getPauseIntent(Context context) {
        return new Intent(context, MediaProjectionService.class).setAction(ACTION_PAUSE);
    }

    /**
     * Carries no action: stopService with it stops the service, while startService with it reaches
     * onStartCommand and matches neither branch.
     */
    public static Intent getStopIntent(Context context) {
        return new Intent(context, MediaProjectionService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists adds no second channel, so this can run on
        // every start command.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen capture", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Screen capture")
                .build();
        // The three-argument form declares the media-projection type; the fixed id 1 makes later
        // calls replace the same notification.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        // A null intent skips both branches and leaves the service in the foreground.
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            ScreenCapture.getInstance().getProjectionHelper().pause();
        } else if (intent != null && ACTION_START.equals(intent.getAction())) {
            // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, as a service has
            // no task of its own; the extra is set to true under the jalvibex:mediaProjection key.
            startActivity(new Intent(this, RequestPermissionsActivity.class)
                    .putExtra("jalvibex:mediaProjection", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // START_NOT_STICKY: a killed process isn't restarted with a null intent, and a new
        // projection needs the user's consent in any case.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started through the intents above.
        return null;
    }
}
