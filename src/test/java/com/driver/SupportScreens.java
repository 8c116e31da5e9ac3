package com.driver;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.driver.fcm.AppMessagingService;
import com.driver.stubs.SupportApiServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorbemex.UJETHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import co.lorbemex.android.activity.UjetActivity;

/** Opens support as the app's JavaScript side does (UJETHandler.startUJET), for the support tests. */
final class SupportScreens {

    private SupportScreens() {
    }

    static FragmentActivity open() {
        SupportApiServer.start();
        Robolectric.setupService(AppMessagingService.class).onNewToken("fcm-token-1");
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        ((UJETHandler) new AppPackage().createNativeModules(context).get(0))
                .startUJET("driver-42", "Ana Ruiz", null, null, null, null);
        return Robolectric.buildActivity(UjetActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }
}
