/*
 * Covers two cases. In the first, Robolectric's ActivityManager is made to list the chat service
 * as running, so Ujet.getStatus reports InChat, and an error then neither closes the open screen
 * nor starts an activity. In the second, the network is removed while the contact screen is
 * showing and the chat row is tapped. Instead of a chat service starting, the dialer opens with
 * the company's number and support closes.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetStatus;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.service.UjetChatService;

/**
 * Support's status, and a driver who loses the network on the contact screen: starting a chat
 * then fails, and the error dials the support number of the company settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportOfflineTest {

    @Test
    public void whileAChatRunsTheStatusSaysSoAndErrorsAreLeftToTheChat() throws Exception {
        FragmentActivity support = SupportScreens.open();
        Context app = RuntimeEnvironment.getApplication();
        // Only the component name is set; the status is read from the running-services list, so
        // this entry alone makes a chat count as running.
        ActivityManager.RunningServiceInfo chat = new ActivityManager.RunningServiceInfo();
        chat.service = new ComponentName(app, UjetChatService.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(chat));
        assertEquals(UjetStatus.InChat, Ujet.getStatus());

        // Code 1 closes support when no chat runs, so an unchanged screen shows the running chat
        // took the error.
        ServiceLocator.createErrorPresenter(app).handleError(1);
        SupportScreens.idle(2);
        assertFalse(support.isFinishing());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With no running services the status falls back to None.
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of());
        assertEquals(UjetStatus.None, Ujet.getStatus());
        SupportScreens.idle(20); // support's calls finish within the test
    }

    @Test
    public void offlineAChatCantStartAndSupportDialsTheCompanysNumber() throws Exception {
        FragmentActivity support = SupportScreens.open();
        // The Account topic leads to a contact screen with a chat row, which is awaited until
        // shown.
        SupportScreens.chooseTopic(support, "Account");
        View chat = SupportScreens.waitFor(() -> {
            View row = support.findViewById(R.id.channel_chat);
            return row != null && row.isShown() ? row : null;
        });

        ShadowConnectivityManager network = Shadows.shadowOf((ConnectivityManager) support.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both the network list and the active network info are cleared, so neither reports a
        // connection.
        network.clearAllNetworks();
        network.setActiveNetworkInfo(null);
        // Robolectric changes the state silently, so the change is broadcast here for any receiver
        // listening for it.
        support.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SupportScreens.idle(2);
        chat.performClick();
        SupportScreens.idle(10);

        ShadowApplication shadowApp = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // No chat service was started, so the chat never began.
        assertNull(shadowApp.getNextStartedService());
        Intent dial = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString()); // the company's number; the app sets no fallback
        // Support closes after handing off to the dialer.
        assertTrue(support.isFinishing());
    }
}
