package com.driver;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jalvibex.library.Jalvibex;

import com.driver.fcm.FcmTokenManager;

import java.util.Map;

import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.UjetTokenCallback;

/**
 * The app's Application, named in the manifest: it creates each part of the app and sets it
 * going.
 */
public class MainApplication extends Application implements UjetRequestListener {

    @Override
    public void onCreate() {
        super.onCreate();
        startCapture();
    }

    /** The session capture, with the app token from the manifest's meta-data, for React Native. */
    private void startCapture() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Jalvibex.start(this, info.metaData.getString("com.jalvibex.library.APP_TOKEN"), "react");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** In-app support asks for the device's push token. */
    @Override
    public String onRequestPushToken() {
        return new FcmTokenManager(this).getToken();
    }

    /** In-app support asks the app to sign a payload with the signed-in driver's fields. */
    @Override
    public void onSignPayloadRequest(Map<String, Object> payload, UjetPayloadType type,
                                     UjetTokenCallback callback) {
        SupportPayloadSigner.sign(this, payload, callback);
    }
}
