/*
 * Keeps the Firebase messaging token in the default SharedPreferences under the key fcmToken and
 * fetches one from FirebaseInstanceId only when none is stored yet.
 */
package com.driver.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class FcmTokenManager {

    private SharedPreferences sharedPreferences;

    public FcmTokenManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void updateToken(String newToken) {
        Log.i("FCM", "FCM token updated: " + newToken);

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following getToken already sees the new value.
        sharedPreferences.edit().putString("fcmToken", newToken).apply();
    }

    public String getToken() {
        String savedToken = sharedPreferences.getString("fcmToken", null);
        // With no cached token, one is fetched and stored through updateToken, so later calls read
        // it from preferences.
        if (savedToken == null) {
            savedToken = FirebaseInstanceId.getInstance().getToken();
            updateToken(savedToken);
        }
        return savedToken;
    }
}
