package com.driver.fcm;

import androidx.annotation.NonNull;

import com.dranebex.ui.utils.helpers.KusNotificationService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import co.lorbemex.android.UjetPushHandler;

/**
 * The app's one push-messaging service: it keeps each new token in {@link FcmTokenManager} and
 * hands each message to in-app support, then to the chat when support doesn't take it.
 */
public class AppMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        new FcmTokenManager(this).updateToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        if (!new UjetPushHandler(this).handle(message.getData())) {
            KusNotificationService.INSTANCE.onMessageReceived(message, getApplicationContext());
        }
    }
}
