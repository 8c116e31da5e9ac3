package com.driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.driver.fcm.AppMessagingService;
import com.driver.stubs.SupportApiServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorbemex.UJETHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.internal.ServiceLocator;

/** An error that support can't get past sends close_sdk, which closes its open screens. */
@RunWith(RobolectricTestRunner.class)
public class SupportCloseTest {

    @Test
    public void anErrorThatSupportCantGetPastClosesItsOpenScreen() {
        SupportApiServer.start();
        Robolectric.setupService(AppMessagingService.class).onNewToken("fcm-token-1");
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        ((UJETHandler) new AppPackage().createNativeModules(context).get(0))
                .startUJET("driver-42", "Ana Ruiz", null, null, null, null);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Activity support = Robolectric.buildActivity(UjetActivity.class, app.getNextStartedActivity()).setup().get();
        assertFalse(support.isFinishing());

        ServiceLocator.createErrorPresenter(RuntimeEnvironment.getApplication()).handleError(1);
        ShadowLooper.idleMainLooper();
        assertTrue(support.isFinishing());
    }
}
