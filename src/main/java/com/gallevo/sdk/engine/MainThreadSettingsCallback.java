/*
 * Forwards a settings result to a wrapped GallevoSettingsCallback by posting it to the handler
 * from PublicApiUtility.createMainHandler, created once per wrapper.
 */
package com.gallevo.sdk.engine;

import android.os.Handler;

import com.gallevo.sdk.GallevoSettings;
import com.gallevo.sdk.GallevoSettingsCallback;
import com.gallevo.sdk.utilities.PublicApiUtility;

/**
 * Wraps a {@link com.gallevo.sdk.GallevoSettingsCallback} instance and delivers
 * its result through a {@link Handler}
 */
class MainThreadSettingsCallback implements GallevoSettingsCallback {

    private GallevoSettingsCallback callback;

    private Handler handler;

    MainThreadSettingsCallback(GallevoSettingsCallback callback) {
        this.callback = callback;
        this.handler = PublicApiUtility.createMainHandler();
    }

    @Override
    public void onComplete(final GallevoSettings settings) {
        // With no wrapped callback, the result is dropped and nothing is posted. Otherwise
        // onComplete returns at once and the callback runs later on the handler's thread.
        if (this.callback == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(settings);
            }
        });
    }
}
