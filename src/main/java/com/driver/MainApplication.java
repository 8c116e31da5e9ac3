package com.driver;

import android.app.Application;

/**
 * The app's Application, named in the manifest: it creates each part of the app and sets it
 * going.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
