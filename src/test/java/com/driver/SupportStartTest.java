/*
 * Checks support start-up. Getting the application runs its start, which must leave the support
 * SDK idle and configured with the app's key, name and API address. Support opened before any push
 * token reaches the app still authenticates first and then shows its topic menu.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.driver.stubs.SupportApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.lorbemex.android.R;
import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetStatus;
import co.lorbemex.android.internal.AppConfig;

/** The app's start sets in-app support going with its settings. */
@RunWith(RobolectricTestRunner.class)
public class SupportStartTest {

    @Test
    public void theStartInitialisesSupportWithTheAppsSettings() {
        // Referenced only so the application, and with it its start, is in place before the
        // checks.
        RuntimeEnvironment.getApplication();

        assertEquals(UjetStatus.None, Ujet.getStatus());
        AppConfig config = AppConfig.instance;
        // A null config means the start never configured support.
        assertNotNull(config);
        assertEquals("driver-app-key", config.companyId);
        assertEquals("Driver Support", config.companyName);
        assertEquals("http://127.0.0.1:18761/api/v2/", config.baseUrl);
    }

    /** A fresh install: support opened before Firebase has handed the app a push token. */
    @Test
    public void supportOpensBeforeTheDeviceHasAPushToken() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        // Cleared so that the first recorded request belongs to this open.
        server.clearReceived();

        Activity support = SupportScreens.openBeforeThePushToken(SupportScreens::startUJET);

        // Authentication is the very first request, even with no push token.
        assertEquals("/api/v2/auth/token", server.received().get(0).path);
        // waitForTopics waits until "Account" is listed and returns the topics shown.
        assertTrue(SupportMenuTest.waitForTopics(support, "Account").contains("Account"));
        assertEquals("Support topics", ((TextView) support.findViewById(R.id.title_view)).getText().toString());
    }
}
