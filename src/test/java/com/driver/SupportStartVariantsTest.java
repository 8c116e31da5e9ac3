/*
 * Checks Ujet's start variants. Deprecated and combined forms are called without opening a screen,
 * only to see what they leave in AppSettings. Then the plain, menu-key and IVR starts are opened,
 * and the fragment in the container is checked. The IVR tests also cover the alert for an empty
 * number and a locale without a country.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.driver.stubs.SupportApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetCustomData;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment;
import co.lorbemex.android.clean.presentation.entry.EntryFragment;
import co.lorbemex.android.data.AppSettings;

/** Ujet's start variants, each routed by UjetActivity to its own first screen. */
@RunWith(RobolectricTestRunner.class)
public class SupportStartVariantsTest {

    private static Fragment shown(FragmentActivity support) {
        // Null if the container holds no fragment.
        return support.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eachStartOpensTheScreenThatItRoutesTo() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        // The same settings instance is read after each start, so every assertion sees the state
        // the last start left.
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        UjetCustomData data = new UjetCustomData();
        data.put("order", "Order", "order-7");

        // The deprecated forms drop the API key and route as the current ones.
        Ujet.start("old-api-key", "trips");
        assertEquals("trips", settings.menuKey);
        assertNull(settings.signature);
        Ujet.startWithCustomData("old-api-key", data);
        // startWithCustomData clears the menu key that the previous start set.
        assertNull(settings.menuKey);
        // assertSame requires the very object that was passed, not an equal one.
        assertSame(data, settings.customData);
        Ujet.startWithMenuKeyAndCustomData("fare", data);
        assertEquals("fare", settings.menuKey);
        assertSame(data, settings.customData);
        // These starts launched activities that were never built, so they are cleared before open
        // reads the next started intent.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        assertTrue(shown(SupportScreens.open(Ujet::start)) instanceof EntryFragment);

        // Cleared so the check below only sees this start's requests.
        server.clearReceived();
        FragmentActivity topic = SupportScreens.open(() -> Ujet.startWithMenuKey("trips"));
        // the server flags the key's menu as direct access: its sub-topics show
        assertEquals(List.of("Fare question", "Refund status"), SupportMenuTest.waitForTopics(topic, "Fare question"));
        List<String> calls = new ArrayList<>();
        for (SupportApiServer.Received received : server.received()) calls.add(received.toString());
        // The menu request must carry the key as direct_access_key, along with the language.
        assertTrue(calls.toString(), calls.contains("GET /api/v2/menus?direct_access_key=trips&lang=en"));

        FragmentActivity ivr = SupportScreens.open(() -> Ujet.startIvr("host-signature"));
        // The IVR start marks its intent with the ivr_mode extra.
        assertTrue(ivr.getIntent().getBooleanExtra("ivr_mode", false));
        assertEquals("host-signature", settings.signature);
        assertTrue(shown(ivr) instanceof PhoneNumberInputFragment);
        SupportScreens.idle(20); // support's calls finish within the test
    }

    @Test
    public void theIvrStartAsksForAPhoneNumberAndAnEmptyOneGetsTheErrorAlert() throws Exception {
        FragmentActivity ivr = SupportScreens.open(Ujet::startIvr);
        SupportScreens.idle(10);
        assertEquals("Call from your phone", ((TextView) ivr.findViewById(R.id.title_view)).getText().toString());

        // Next is tapped with the number field still empty.
        ivr.findViewById(R.id.next_button).performClick();
        // Returns null if the alert never appears, and getDialog then throws.
        DialogFragment alert = SupportScreens.waitFor(() ->
                (DialogFragment) ivr.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment"));
        Dialog dialog = alert.getDialog();
        assertTrue(dialog.isShowing());
        // Collects the shown texts of the whole dialog window, title and message included.
        List<String> texts = SupportScreens.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("SOMETHING WENT WRONG", "Please enter a valid phone number.")));

        dialog.findViewById(R.id.confirm).performClick();
        SupportScreens.idle(5);
        assertFalse(dialog.isShowing());
        // Once the alert is dismissed, Next can be used again.
        assertTrue(ivr.findViewById(R.id.next_button).isEnabled());
    }

    /** A device language without a country and no saved number: the number field has no example hint. */
    @Test
    @Config(qualifiers = "en")
    public void theIvrStartOnALocaleWithoutACountryShowsAnEmptyNumberField() throws Exception {
        FragmentActivity ivr = SupportScreens.open(Ujet::startIvr);
        SupportScreens.idle(10);

        assertTrue(shown(ivr) instanceof PhoneNumberInputFragment);
        // String.valueOf turns a null hint into "null", so this expects an empty hint, not a
        // missing one.
        assertEquals("", String.valueOf(((TextView) ivr.findViewById(R.id.phone_number)).getHint()));
    }
}
