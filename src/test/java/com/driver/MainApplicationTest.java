/*
 * Checks that Robolectric creates MainApplication from the manifest. It also checks that a token
 * given to the app's messaging service through onNewToken is the one
 * MainApplication.onRequestPushToken later returns.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.driver.fcm.AppMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startsFromTheManifestAndKeepsTheNewPushToken() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);

        // setupService creates the service and runs its onCreate before onNewToken is called.
        AppMessagingService service = Robolectric.setupService(AppMessagingService.class);
        service.onNewToken("token-1");

        // in-app support asks the app for it
        assertEquals("token-1", ((MainApplication) RuntimeEnvironment.getApplication()).onRequestPushToken());
    }
}
