/*
 * Starts the app's SDKs once per process, in a fixed order: support, chat, session capture, then
 * driving. As the support SDK's request listener, it also hands push-token requests to
 * FcmTokenManager and payload signing to SupportPayloadSigner. A chat key refused with
 * AssertionError is logged and startup continues, while a missing package info in capture or
 * driving setup is rethrown and stops startup.
 */
package com.driver;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.driver.driving.DrivingNotificationProvider;
import com.driver.driving.DrivingReceiver;
import com.driver.fcm.FcmTokenManager;
import com.dranebex.ui.Dranebex;
import com.dranebex.ui.DranebexOptions;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.google.firebase.FirebaseApp;
import com.jalvibex.library.Jalvibex;

import java.util.Map;

import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.UjetTokenCallback;
import kotlin.Unit;

/**
 * The app's Application, named in the manifest: it creates each part of the app and sets it
 * going.
 */
public class MainApplication extends Application implements UjetRequestListener {

    @Override
    public void onCreate() {
        super.onCreate();
        startSupport();
        startChat();
        startCapture();
        startDriving();
    }

    /** In-app support: its settings (API server, no remote log intake), then Ujet.init. */
    private void startSupport() {
        // Initialises Firebase only when no app exists yet, since creating a second default app
        // would throw.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // As Firebase's init provider does in an app, from the google-services string resources.
            FirebaseApp.initializeApp(this);
        }
        // Written before Ujet.init, so the values are already in the preferences when it runs;
        // apply writes to disk later but updates the in-memory preferences at once.
        getSharedPreferences("co.lorbemex.android.internal.config", MODE_PRIVATE).edit()
                .putString("endpoint_url", getString(R.string.ujet_endpoint_url))
                .putString("loggly_token", "")
                .apply();
        Ujet.init(this);
    }

    /** The session capture, with the app token from the manifest's meta-data, for React Native. */
    private void startCapture() {
        try {
            // Without GET_META_DATA, metaData would be null.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing entry gives a null token; an app with no meta-data at all has a null
            // bundle, and this call would throw NullPointerException.
            Jalvibex.start(this, info.metaData.getString("com.jalvibex.library.APP_TOKEN"), "react");
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception as an unchecked one, so a failure here stops application
            // startup.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Driving: Gallevo.setup with the SDK key and the driver id from the manifest's meta-data, the
     * app's receiver of drive callbacks and its notification provider. The part checks the key
     * with its server; the result comes to the callback.
     */
    private void startDriving() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            GallevoConfiguration configuration = new GallevoConfiguration(
                    info.metaData.getString("com.driver.driving.SDK_KEY"), info.metaData.getString("com.driver.driving.DRIVER_ID"));
            // The callback only logs, either success or the error code that the setup result
            // carries.
            Gallevo.setup(this, configuration, DrivingReceiver.class, DrivingNotificationProvider.class, result ->
                    Log.i("MainApplication", "Driving setup: " + (result.isSuccess() ? "success" : result.getErrorCode())));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** In-app support asks for the device's push token. */
    @Override
    public String onRequestPushToken() {
        // Each request builds a new FcmTokenManager.
        return new FcmTokenManager(this).getToken();
    }

    /** In-app support asks the app to sign a payload with the signed-in driver's fields. */
    @Override
    public void onSignPayloadRequest(Map<String, Object> payload, UjetPayloadType type,
                                     UjetTokenCallback callback) {
        // The signer answers the callback with either a token or an error.
        SupportPayloadSigner.sign(this, payload, callback);
    }

    /**
     * The chat and help centre: its API key and the domain of its REST API come from the app's
     * string resources (values/chat_strings.xml). A key that fails the part's check is refused
     * with an AssertionError and chat stays off.
     */
    private void startChat() {
        // The host domain goes into the options that init receives.
        DranebexOptions options = new DranebexOptions.Builder()
                .setHostDomain(getString(R.string.dranebex_host_domain))
                .build();
        try {
            Dranebex.Companion.init(this, getString(R.string.dranebex_api_key), options, result -> {
                Log.i("MainApplication", "Chat started: " + result);
                // A Kotlin lambda typed to return Unit must return Unit.INSTANCE when written in
                // Java.
                return Unit.INSTANCE;
            });
        } catch (AssertionError e) {
            // Catching AssertionError, which is an Error and not an Exception, keeps a refused key
            // from crashing the app; other errors still propagate.
            Log.e("MainApplication", "Chat not started: " + e.getMessage());
        }
    }
}
