/*
 * Opens the text-request dialog in Robolectric and plays the driver's side of it. A local
 * broadcast receiver collects every text sent to the smart-action text action. The dialog is shown
 * through FragmentHelper on the support screen's first fragment, and the tests then type into its
 * field and press send. One test checks that the length limit switches the send button and the
 * warning. The other sends after the dialog fragment has been paused and resumed.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.data.enums.RequestType;

/** An agent's text request without an ongoing call or chat: the length limit, then the text goes to the smart action. */
@RunWith(RobolectricTestRunner.class)
public class SupportTextRequestTest {

    /** The agent's text request on the support screen; the texts that it sends go to sent. */
    private static DialogFragment textRequest(FragmentActivity support, List<String> sent) {
        // Registered before the dialog opens, so no broadcast can be missed. Each intent it
        // receives adds its "text" extra to sent, in the order the intents arrive.
        LocalBroadcastManager.getInstance(support).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent.getStringExtra("text"));
            }
        }, new IntentFilter("co.lorbemex.broadcast.smart_action.text"));

        // get(0) throws if the support screen holds no fragment yet.
        FragmentHelper.showDialogFragment(support.getSupportFragmentManager().getFragments().get(0), RequestType.TEXT);
        // Showing a dialog fragment is posted, not run at once. Idling the main looper lets the
        // transaction run, so the tag lookup below finds the fragment instead of returning null.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) support.getSupportFragmentManager().findFragmentByTag("TextRequestDialogFragment");
    }

    @Test
    public void theTextRequestKeepsToItsLimitAndSendsTheText() {
        FragmentActivity support = SupportScreens.open();
        List<String> sent = new ArrayList<>();
        Dialog dialog = textRequest(support, sent).getDialog();
        EditText input = dialog.findViewById(R.id.text_request);
        View send = dialog.findViewById(R.id.send);
        TextView warning = dialog.findViewById(R.id.max_length_warning);

        // 256 characters is over the limit, so send turns off and the visible warning names 256.
        // The assertion prints the warning text if it fails.
        input.setText("x".repeat(256));
        assertFalse(send.isEnabled());
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString(), warning.getText().toString().contains("256"));
        // Text within the limit turns send back on and takes the warning out of the layout (GONE,
        // not INVISIBLE).
        input.setText("Plate AB-123");
        assertTrue(send.isEnabled());
        assertEquals(View.GONE, warning.getVisibility());
        send.performClick();
        // The broadcast and the dismissal are delivered on the main looper, so sent stays empty
        // until the looper is idled.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("Plate AB-123"), sent);
        assertFalse(dialog.isShowing());
    }

    /** The driver types the answer, leaves the app and comes back, then sends what the field still shows. */
    @Test
    public void theTypedTextIsSentAfterTheAppComesBack() {
        FragmentActivity support = SupportScreens.open();
        List<String> sent = new ArrayList<>();
        DialogFragment request = textRequest(support, sent);
        ((EditText) request.getDialog().findViewById(R.id.text_request)).setText("Plate AB-123");

        FragmentManager screens = support.getSupportFragmentManager();
        // Capping the fragment at STARTED pauses it, as leaving the app would, and raising the cap
        // to RESUMED resumes it. The typed text must survive both steps, and commitNow applies
        // each step at once.
        screens.beginTransaction().setMaxLifecycle(request, Lifecycle.State.STARTED).commitNow();
        screens.beginTransaction().setMaxLifecycle(request, Lifecycle.State.RESUMED).commitNow();
        request.getDialog().findViewById(R.id.send).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("Plate AB-123"), sent);
    }
}
