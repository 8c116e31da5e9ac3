package com.driver;

import android.app.Application;
import android.util.Log;

import com.dranebex.ui.Dranebex;
import com.dranebex.ui.DranebexOptions;

import kotlin.Unit;

/**
 * The app's Application, named in the manifest: it creates each part of the app and sets it
 * going.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        startChat();
    }

    /**
     * The chat and help centre: its API key and the domain of its REST API come from the app's
     * string resources (values/chat_strings.xml). A key that fails the part's check is refused
     * with an AssertionError and chat stays off.
     */
    private void startChat() {
        DranebexOptions options = new DranebexOptions.Builder()
                .setHostDomain(getString(R.string.dranebex_host_domain))
                .build();
        try {
            Dranebex.Companion.init(this, getString(R.string.dranebex_api_key), options, result -> {
                Log.i("MainApplication", "Chat started: " + result);
                return Unit.INSTANCE;
            });
        } catch (AssertionError e) {
            Log.e("MainApplication", "Chat not started: " + e.getMessage());
        }
    }
}
