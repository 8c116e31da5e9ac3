/*
 * Exposes a React Native module that JavaScript uses to start a customer-support session.
 * startUJET saves each given non-null user detail to the activity's private "prefs"
 * SharedPreferences under a "ujet_" key. It then commits the edit and calls
 * Ujet.startWithoutSplash.
 */
package com.lorbemex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.lorbemex.android.Ujet;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class UJETHandler extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public UJETHandler(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks up this module by this exact name in the React Native module registry.
        return "UJETHandler";
    }

    @ReactMethod
    public void startUJET(String userId, String name, String email, String orderId, String appVersion, String phone) {
        // Without a current activity nothing is stored and nothing is started; the call returns
        // silently.
        Activity currentActivity = getCurrentActivity();

        if(currentActivity != null) {
            SharedPreferences prefs = currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // A null argument skips its key, so a value saved by an earlier call stays in place.
            if(userId != null) {
                editor.putString("ujet_id", userId);
            }
            if(name != null) {
                editor.putString("ujet_name", name);
            }
            if(email != null) {
                editor.putString("ujet_email", email);
            }
            if(orderId != null) {
                editor.putString("ujet_order_id", orderId);
            }
            if(appVersion != null) {
                editor.putString("ujet_app_version", appVersion);
            }
            if(phone != null) {
                editor.putString("ujet_phone", phone);
            }
            // commit writes synchronously, so the saved values are on storage before the session
            // is started on the next line.
            editor.commit();

            Ujet.startWithoutSplash();
        }
    }
}
