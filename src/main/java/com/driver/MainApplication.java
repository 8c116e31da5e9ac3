package com.driver;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jalvibex.library.Jalvibex;

/**
 * The app's Application, named in the manifest: it creates each part of the app and sets it
 * going.
 */
public class MainApplication extends Application {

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
}
