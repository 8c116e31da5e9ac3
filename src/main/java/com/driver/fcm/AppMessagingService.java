/*
 * Handles push token refreshes and incoming push messages. A new token is stored through
 * FcmTokenManager first and then registered with the chat; a failure in registration is logged and
 * leaves the stored token in place. Each message's data goes to the support push handler, and the
 * whole message reaches the chat's notification service only when that handler returns false.
 */
package com.driver.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.dranebex.ui.Dranebex;
import com.dranebex.ui.utils.helpers.KusNotificationService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import co.lorbemex.android.UjetPushHandler;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The app's one push-messaging service: it keeps each new token in {@link FcmTokenManager} (and
 * registers it with the chat) and hands each message to in-app support, then to the chat when support doesn't take it.
 */
public class AppMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        new FcmTokenManager(this).updateToken(token);
        // The chat registers the token for its conversations' pushes (on this service's thread).
        try {
            // runBlocking lets Java call the suspend registerDeviceToken by passing the
            // continuation explicitly, and it waits until registration finishes or throws.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> Dranebex.Companion.getInstance().registerDeviceToken(token, continuation));
        } catch (Exception e) {
            Log.w("AppMessagingService", "Chat push token not registered: " + e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        if (!new UjetPushHandler(this).handle(message.getData())) {
            KusNotificationService.INSTANCE.onMessageReceived(message, getApplicationContext());
        }
    }
}
