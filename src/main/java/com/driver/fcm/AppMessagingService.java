package com.driver.fcm;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The app's one push-messaging service: it keeps each new token in {@link FcmTokenManager}.
 */
public class AppMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        new FcmTokenManager(this).updateToken(token);
    }
}
