/*
 * Drives an action-only call from start to finish under Robolectric, with SupportApiServer
 * recording every request and holding the created call. The call service is built by hand and its
 * binder registered before support opens, so that when the app binds the service it reaches this
 * very instance, whose self-stop is checked later. The test types a callback number, checks the
 * dial intent and the created call, and then moves the shadow TelephonyManager from off-hook to
 * idle. Between those two states it reopens support and pushes an agent request. Started
 * activities are only recorded by Robolectric, so each screen is built from the next queued
 * intent, in the order the app started them.
 */
package com.driver;

import static com.driver.SupportScreens.idle;
import static com.driver.SupportScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.driver.stubs.SupportApiServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import co.lorbemex.android.Ujet;
import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.service.UjetActionOnlyCallService;

/**
 * A topic that redirects to an action-only call: the call is created, its number dialled and followed
 * until the phone hangs up; support opened meanwhile offers the call's dialog and takes the agent's requests.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportActionOnlyCallTest {

    @Test
    public void anActionOnlyCallDialsTheTopicsNumberAndEndsWithThePhoneCall() throws Exception {
        // Started first so that every request the app makes is recorded and lastCall() later
        // returns the call this topic creates.
        SupportApiServer server = SupportApiServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // The call service as Android runs it once the presenter starts and binds it.
        ServiceController<UjetActionOnlyCallService> controller = Robolectric.buildService(UjetActionOnlyCallService.class);
        // get() only constructs the service; create() is held back until after the dial, so the
        // service's lifecycle begins once the phone call is under way.
        UjetActionOnlyCallService service = controller.get();
        // Robolectric does not resolve bindService on its own, so this maps the component to the
        // service's binder; without it the app's bind would not reach the instance checked with
        // isStoppedBySelf below.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, UjetActionOnlyCallService.class), service.onBind(null));

        // Support is opened straight at the topic keyed "pickup" rather than by tapping through
        // the picker, and the returned screen is later checked for finishing.
        FragmentActivity support = SupportScreens.open(() -> Ujet.startWithMenuKey("pickup"));
        // The topic that the start opens redirects to an action-only call: the callback number is asked for.
        android.app.Dialog input = SupportScreens.waitForDialog(support, "PhoneNumberInputDialogFragment").getDialog();
        // The country code fills in after the dialog appears; waiting for "+1" keeps the number
        // from being typed into a dialog that is still settling.
        waitFor(() -> ((TextView) input.findViewById(R.id.country_code)).getText().toString().equals("+1") ? "+1" : null);
        ((EditText) input.findViewById(R.id.phone_number)).setText("4155550100");
        // Lets the work queued by setText run before Next is tapped.
        idle(2);
        input.findViewById(R.id.next_button).performClick();

        // The dialled number is the topic's own number, not the typed callback: the typed
        // 4155550100 still dials "+15550177".
        Intent dial = waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550177", dial.getData().getSchemeSpecificPart());
        // Handing off to the dialer closes support.
        assertTrue(support.isFinishing());
        JSONObject call = server.lastCall();
        // The type sits two levels down, at request.call.type, in the call the server last
        // received.
        assertEquals("action_only_call", call.getJSONObject("request").getJSONObject("call").getString("type"));

        // The phone call to that number is answered, then ends: the service stops and the call is finished.
        controller.create();
        // Listed as running on the shadow ActivityManager, because nothing else in the test
        // registers it; code that asks for running services will find it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, UjetActionOnlyCallService.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Off-hook means the phone call was answered, and the assertion below requires the service
        // to keep running through it.
        Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(2);
        assertFalse(Shadows.shadowOf(service).isStoppedBySelf());
        // Support, opened again during the call, offers to go back to the app or start a new call about the picked topic.
        ActivityController<UjetActivity> reopened = Robolectric.buildActivity(UjetActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        android.app.Dialog offer = SupportScreens.waitForDialog(reopened.get(), "ActionOnlyCallDialogFragment").getDialog();
        // The dialog names the picked topic by its menu path.
        assertEquals("Help centre / Call the pickup desk", ((TextView) offer.findViewById(R.id.ujet_menu)).getText().toString());
        offer.findViewById(R.id.back_to_app_button).performClick();
        // Support is closed fully, so the push below has no open screen to go to and must start a
        // new one.
        reopened.pause().stop().destroy();
        // The agent's request while support is closed brings it forward; the request shows over the
        // call's dialog, and its answer goes to the call.
        SupportScreens.push("ujet_noti_type", "request_text", "comm_id", call.getString("id"), "comm_class", "ActionOnlyCall");
        FragmentActivity again = Robolectric.buildActivity(UjetActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        android.app.Dialog text = SupportScreens.waitForDialog(again, "TextRequestDialogFragment").getDialog();
        ((EditText) text.findViewById(R.id.text_request)).setText("Gate 4");
        text.findViewById(R.id.send).performClick();
        // The answer is stored under the call's path; for example, id 7 gives the key
        // "calls/7/text".
        String answer = "calls/" + call.getInt("id") + "/text";
        assertEquals("Gate 4", waitFor(() -> server.stored.containsKey(answer) ? server.stored.get(answer).get(0).optString("text") : null));
        // The phone hangs up, and after idling the service is expected to have stopped itself.
        Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(2);
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        // Destroying the service runs its teardown, and the server's call must then reach
        // "finished", which is polled for because it arrives asynchronously.
        controller.destroy();
        assertEquals("finished", waitFor(() -> server.lastCall().optString("status").equals("finished") ? "finished" : null));
    }
}
