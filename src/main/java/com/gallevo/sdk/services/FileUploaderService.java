/*
 * Keeps an upload service in the foreground using a notification passed in the start intent, and
 * stops it when asked. Each start request carries an operation code, a notification id and a
 * Notification. Requests missing the Notification or the operation code are ignored, and every
 * path returns START_STICKY.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.utilities.SdkLogger;

public class FileUploaderService extends Service {
    @Override
    public void onDestroy() {
        SdkLogger.debug("FileUploaderService", "onDestroy", "FileUploader service destroyed.");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int operation = -1;
        int die = Service.START_STICKY;
        int notificationId = -1;
        Notification notification = null;

        // A null intent means the system restarted the sticky service without a request, so there
        // is no notification to show.
        if (intent == null) {
            // service stopped and restarted; take no action.
            return die;
        }

        // Restore service state from intent if available.
        operation = intent.getIntExtra("calledFrom", operation);
        notificationId = intent.getIntExtra("gallevoNotificationId", notificationId);
        notification = intent.getParcelableExtra("gallevoNotification");

        if (notification == null || operation == -1) {
            // Invalid notification or operation.
            return die;
        }

        SdkLogger.debug("FileUploaderService", "startServiceForeground", "Making foreground fileUploader service");

        // alert only once
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        startForeground(notificationId, notification);

        // stop self when the stop operation was requested
        if (operation == 2) {
            SdkLogger.debug("FileUploaderService", "stopFileUploaderService", "Stopping fileUploader service");
            // stopSelf(startId) stops the service only if startId is the latest start request, so
            // a newer request that arrived in the meantime keeps it running; the stop request has
            // already called startForeground above.
            stopSelf(startId);
        }

        return die;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
