package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.driver.stubs.SupportApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * An agent asks the driver to prove who they are during a call. Robolectric has no Android key
 * store, so the fingerprint scan can't start here: the device credential is the way through.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportVerificationRequestTest {

    @After
    public void hangUp() {
        SupportScreens.hangUp();
    }

    @Test
    public void theDriverConfirmsTheDeviceCredentialAndTheServerLearnsTheCallIsVerified() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        FragmentActivity screen = SupportScreens.inCall();
        String verification = "calls/" + SupportScreens.callId + "/verification";

        // No screen lock: nothing to verify with.
        SupportScreens.agentRequests("request_verification");
        SupportScreens.idle(5);
        assertEquals(screen.getString(co.lorbemex.android.R.string.ujet_verification_no_verification_method_android),
                ShadowToast.getTextOfLatestToast());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment"));

        // With a screen lock the device asks for its credential; backing out sends nothing.
        KeyguardManager keyguard = (KeyguardManager) screen.getSystemService(Context.KEYGUARD_SERVICE);
        Shadows.shadowOf(keyguard).setIsDeviceSecure(true);
        Shadows.shadowOf(keyguard).setIsKeyguardSecure(true);
        SupportScreens.agentRequests("request_verification");
        Intent credential = SupportScreens.askedFor(screen);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
        Shadows.shadowOf(screen).receiveResult(credential, Activity.RESULT_CANCELED, null);
        SupportScreens.idle(5);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment"));

        SupportScreens.agentRequests("request_verification");
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment");
        assertFalse(dialog.getDialog().isShowing());
        // The dialog's content takes the width it needs, not a couple of pixels.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, dialog.getDialog()
                .findViewById(co.lorbemex.android.R.id.content_view_container).getLayoutParams().width);
        Shadows.shadowOf(screen).receiveResult(SupportScreens.askedFor(screen), Activity.RESULT_OK, null);
        for (int i = 0; i < 50 && !server.stored.containsKey(verification); i++) SupportScreens.idle(1);
        assertEquals(1, server.stored.get(verification).size());
        assertTrue(server.stored.get(verification).get(0).getBoolean("verified"));
        SupportScreens.idle(5);
        assertFalse(dialog.isAdded());
    }
}
