package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.driver.stubs.SupportApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.lorbemex.android.R;

/** During a call, the call's smart-action receiver takes what the driver answers to the server (here, a text). */
@RunWith(RobolectricTestRunner.class)
public class SupportSmartActionTest {

    @After
    public void hangUp() {
        SupportScreens.hangUp();
    }

    @Test
    public void theTextTheDriverAnswersDuringACallReachesTheServer() throws Exception {
        FragmentActivity screen = SupportScreens.inCall();
        SupportScreens.agentRequests("request_text");
        Dialog dialog = SupportScreens.waitForDialog(screen, "TextRequestDialogFragment").getDialog();
        ((EditText) dialog.findViewById(R.id.text_request)).setText("Plate AB-123");
        dialog.findViewById(R.id.send).performClick();
        SupportApiServer server = SupportApiServer.start();
        String texts = "calls/" + SupportScreens.callId + "/text";
        for (int i = 0; i < 50 && !server.stored.containsKey(texts); i++) SupportScreens.idle(1);

        assertEquals("Plate AB-123", server.stored.get(texts).get(0).getString("text"));
        assertFalse(dialog.isShowing());
    }
}
