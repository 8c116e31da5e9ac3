/*
 * Robolectric tests of the support contact flow: a topic is picked, its channel page is shown, and
 * an agent is reached by in-app call, phone call, scheduled call or e-mail. SupportApiServer
 * records every request and holds call state, which the tests can change directly. The helpers
 * chain together: channelsOf walks the picker down to a channel page, callNow starts an in-app
 * call and runs the call service, and nextActivity turns the next recorded start into a live
 * activity. Robolectric queues started activities and services instead of launching them, so tests
 * consume intents in order and drainStarted empties the queue before the step whose intent
 * matters. Call and session state in LocalRepository, and any running call, outlive a test, so the
 * @After method clears them.
 */
package com.driver;

import static com.driver.SupportScreens.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.driver.stubs.SupportApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.activity.incomingcall.UjetIncomingCallActivity;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity;
import co.lorbemex.android.app.csat.UjetCsatActivity;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.picker.Picker;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.service.UjetInAppIvrCallService;

/** A driver picks a topic, sees its contact channels and reaches an agent by call, phone or e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SupportCallTest {

    /**
     * Shorthand for the Robolectric application, which also serves as the context for the system
     * services and the repository.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns only once the view exists and is visible; a plain findViewById can return null, or a
     * hidden view, while the page is still loading, and the helper's callers need the view in its
     * final state.
     */
    private static View shown(Activity activity, int id) throws InterruptedException {
        return SupportScreens.waitFor(() -> {
            View view = activity.findViewById(id);
            return view != null && view.isShown() ? view : null;
        });
    }

    /** Opens support and the channel page of a topic (picker rows start at 2) and, if given, of its sub-topic. */
    private static FragmentActivity channelsOf(int topic, int subTopic) throws InterruptedException {
        // Opens support on its first-level topic list.
        FragmentActivity support = SupportScreens.open();
        // Waits until the topic rows, including "Trips and payments", are loaded, so the click
        // below lands on a real row.
        SupportMenuTest.waitForTopics(support, "Trips and payments");
        ((Picker) support.findViewById(R.id.picker)).performItemClick(null, topic, topic);
        SupportScreens.tapNext(support);
        // A subTopic of 0 or less skips the second level; topic 3 goes straight to its channel
        // page.
        if (subTopic > 0) {
            SupportMenuTest.waitForTopics(support, "Fare question");
            ((Picker) support.findViewById(R.id.picker)).performItemClick(null, subTopic, subTopic);
            SupportScreens.tapNext(support);
        }
        // The instant-call row serves as the sign that the channel page has loaded, and every
        // caller relies on it.
        assertNotNull(shown(support, R.id.channel_instant_call));
        return support;
    }

    /**
     * Taps "call now" on a channel page (the microphone allowed) and runs the call service that
     * the app starts, as the system would, letting the app bind it; the server's id of the call.
     */
    private static String callNow(Activity support, SupportApiServer server) throws Exception {
        // Granted up front, so the tap is not held up asking for the microphone.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        support.findViewById(R.id.channel_instant_call).performClick();
        // Gives the app time to create the call before the started service is read.
        SupportScreens.idle(40);
        // The service start is only recorded; SupportScreens.runCall then does what the system
        // would do to run it.
        Intent callIntent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UjetCallService.class.getName(), callIntent.getComponent().getClassName());
        SupportScreens.runCall(callIntent);
        SupportScreens.idle(60);
        // Returned as a string because the request paths and server.call(...) use the id as text.
        return String.valueOf(server.lastCall().getInt("id"));
    }

    /**
     * Each getNextStartedActivity() removes one queued intent, so the loop with an empty body ends
     * once the queue is empty.
     */
    private static void drainStarted() {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started before the step under test
        }
    }

    /**
     * The app keeps its call and rating state in a long-lived store, and a call service that runs on
     * would take the next test's pushes: leave none of them to the next test.
     */
    @After
    public void leaveNoCallBehind() {
        // The call is hung up first, so that nothing still running writes a call back into the
        // repository after it has been cleared.
        SupportScreens.hangUp();
        LocalRepository repository = LocalRepository.getInstance(app(), ServiceLocator.getConfig());
        repository.setCall(null);
        repository.clearSessionData();
    }

    /**
     * Fails unless the next started intent targets the given class; setup() then takes the
     * activity through create, start and resume.
     */
    private static Activity nextActivity(Class<? extends Activity> type) {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Each Received is turned into text such as "POST /api/v2/calls", so assertions can compare
     * plain strings.
     */
    private static List<String> received(SupportApiServer server) {
        List<String> calls = new ArrayList<>();
        for (SupportApiServer.Received received : server.received()) calls.add(received.toString());
        return calls;
    }

    @Test
    public void theDriverSeesTheChannelsOfATopicAndCallsAnAgent() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        Activity support = SupportScreens.open();

        SupportMenuTest.waitForTopics(support, "Trips and payments");
        ((Picker) support.findViewById(R.id.picker)).performItemClick(null, 2, 2);
        SupportScreens.tapNext(support);
        // The second level lists the chosen topic's sub-topics in order.
        assertEquals(List.of("Fare question", "Refund status"), SupportMenuTest.waitForTopics(support, "Fare question"));
        ((Picker) support.findViewById(R.id.picker)).performItemClick(null, 2, 2);
        SupportScreens.tapNext(support);
        View instant = shown(support, R.id.channel_instant_call);
        assertEquals("Contact us", ((TextView) support.findViewById(R.id.title_view)).getText().toString());
        // The rows show "Wait time " at first, and the minutes are filled in later, so the waiting
        // stops on the first complete text.
        assertEquals("Wait time 5 min", SupportScreens.waitFor(() -> {
            String waitTime = ((TextView) instant.findViewById(R.id.channel_description)).getText().toString();
            return waitTime.equals("Wait time ") ? null : waitTime; // the wait times arrive after the rows
        }));
        assertTrue(support.findViewById(R.id.channel_chat).isShown());
        assertTrue(support.findViewById(R.id.channel_email).isShown());
        assertTrue(support.findViewById(R.id.channel_scheduled_call).isShown());
        // Cleared so that the request list below holds only what "call now" sent.
        server.clearReceived();
        String id = callNow(support, server);
        // The first argument prints the whole list when the check fails; containsAll ignores order
        // and any other requests.
        assertTrue(received(server).toString(), received(server).containsAll(List.of(
                "POST /api/v2/calls", "POST /api/v2/calls/" + id + "/tokens", "POST /api/v2/voice/" + id)));
        assertEquals("connected", server.call(id).getString("status"));
        // 11 is the menu id of the picked sub-topic, the same id that the scheduled-call test sees
        // in its time-slot request.
        assertEquals(11, server.call(id).getJSONObject("request").getJSONObject("call").getInt("menu_id"));
        Activity screen = nextActivity(UjetCallActivity.class);
        // Gives the call screen time to receive the agent's details.
        SupportScreens.idle(20);
        assertEquals("Sam Agent", ((TextView) screen.findViewById(R.id.agent_name)).getText().toString());
        assertTrue(screen.findViewById(R.id.ujet_chronometer).isShown());
        android.media.AudioManager audio = (android.media.AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Muting leaves the speaker off, as the check two lines down shows, so the two buttons are
        // independent.
        screen.findViewById(R.id.ujet_mute_button).performClick();
        SupportScreens.idle(5);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(!audio.isSpeakerphoneOn());
        screen.findViewById(R.id.ujet_speaker_button).performClick();
        SupportScreens.idle(5);
        assertTrue(audio.isSpeakerphoneOn());
        // Cancelling ends the call on the server and leads to the rating screen as the next
        // started activity.
        screen.findViewById(R.id.ujet_cancel_call_button).performClick();
        SupportScreens.idle(30);
        assertEquals("finished", server.call(id).getString("status"));
        Activity csat = nextActivity(UjetCsatActivity.class);
        SupportScreens.idle(20);
        assertEquals("Sam Agent", ((TextView) csat.findViewById(R.id.agent_name)).getText().toString());
        ((android.widget.RatingBar) csat.findViewById(R.id.rating_bar)).setRating(4);
        csat.findViewById(R.id.send).performClick();
        SupportScreens.idle(30);
        assertEquals(4, server.stored.get("calls/" + id + "/rating").get(0).getInt("rating"));
    }

    @Test
    public void aTopicClosedForTheNightSaysSoAboveItsChannels() throws Exception {
        // Topic 3 has no sub-topics and is set up as closed, so its channel page leads with a
        // closed notice.
        Activity support = channelsOf(3, 0);
        // The title starts out as "Contact us" and changes once the opening hours are known, so
        // the wait skips that first value.
        assertEquals("We are closed", SupportScreens.waitFor(() -> {
            String title = ((TextView) support.findViewById(R.id.title_view)).getText().toString();
            return title.equals("Contact us") ? null : title;
        }));
        assertEquals("Support is open 8am to 8pm", ((TextView) support.findViewById(R.id.description)).getText().toString());
        // Chat is still offered while the topic is closed.
        assertTrue(support.findViewById(R.id.channel_chat).isShown());
    }

    /** A mail app on the device; the mail that the app then hands to the chooser it starts. */
    private static Intent mailFrom(View tapped) throws InterruptedException {
        // Registered for ACTION_SEND with message/rfc822 so that a query for mail apps on the
        // device finds one.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        Shadows.shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        tapped.performClick();
        Intent chooser = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent in its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theEmailChannelOpensAMailToTheTopicsAddress() throws Exception {
        Activity support = channelsOf(2, 2);
        Intent mail = mailFrom(support.findViewById(R.id.channel_email));
        // A SENDTO intent with a mailto URI, where the address is the scheme-specific part.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("fares@driver.example", mail.getData().getSchemeSpecificPart());
        // Any text may come before the topic name inside the brackets, so both "[Fare question]"
        // and "[X / Fare question]" match.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("\\[.*Fare question\\]"));
        assertTrue(support.isFinishing());
    }

    /**
     * The country code changes asynchronously, for example after a region is picked, so the wait
     * is for the exact expected code and not just for a visible field.
     */
    private static TextView countryCode(Activity support, String code) throws InterruptedException {
        return SupportScreens.waitFor(() -> {
            TextView shown = support.findViewById(R.id.country_code);
            return shown != null && shown.isShown() && shown.getText().toString().equals(code) ? shown : null;
        });
    }

    @Test
    public void theCallbackNumberTakesACountryCodeIsFormattedAsTypedAndCanBeSkipped() throws Exception {
        Activity support = channelsOf(2, 2);
        shown(support, R.id.channel_phone_call).performClick();
        // The skip button is present before any number is typed.
        assertNotNull(shown(support, R.id.skip_and_call_button));
        assertNotNull(countryCode(support, "+1"));

        // the region picker opens from the icon beside the code, which shows its picture
        ImageView icon = support.findViewById(R.id.country_code_icon);
        // A width above zero shows the icon has been laid out, and a non-null drawable shows it
        // has its picture.
        assertTrue(icon.getWidth() > 0 && icon.getDrawable() != null);
        icon.performClick();
        Picker regions = (Picker) SupportScreens.waitFor(() -> {
            View picker = support.findViewById(R.id.picker);
            // More than 100 rows marks the region list, since the topic picker uses the same
            // R.id.picker.
            return picker != null && picker.isShown() && ((Picker) picker).getCount() > 100 ? picker : null;
        });
        // The region row is searched for by its label, not by a fixed position.
        int germany = -1;
        for (int i = 0; i < regions.getCount(); i++) {
            if (regions.getAdapter().getItem(i).toString().equals("Germany (+49)")) germany = i;
        }
        regions.performItemClick(null, germany, germany);
        // Next confirms the picked region, and the code field must then show "+49".
        support.findViewById(R.id.next_button).performClick();
        assertNotNull(countryCode(support, "+49"));

        EditText number = support.findViewById(R.id.phone_number);
        // Formatting follows the chosen region: with "+49", "15123456789" becomes "1512 3456789",
        // whereas with "+1" the number "4155550100" becomes "415-555-0100".
        number.setText("15123456789");
        SupportScreens.idle(2);
        assertEquals("1512 3456789", number.getText().toString());
        assertTrue(support.findViewById(R.id.next_button).isEnabled());

        // Skipping dials the topic's support number and ignores the typed callback number.
        support.findViewById(R.id.skip_and_call_button).performClick();
        Intent dial = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        assertTrue(support.isFinishing());
    }

    @Test
    public void aPhoneCallPlacedFromTheAppIsFollowedUntilThePhoneHangsUp() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        Activity support = channelsOf(2, 2);
        shown(support, R.id.channel_phone_call).performClick();
        EditText number = (EditText) shown(support, R.id.phone_number);
        assertNotNull(countryCode(support, "+1"));
        number.setText("4155550100");
        SupportScreens.idle(2);
        assertEquals("415-555-0100", number.getText().toString());
        // Cleared so that the call request sent by Next is the newest one on the server.
        server.clearReceived();
        support.findViewById(R.id.next_button).performClick();
        Intent dial = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        JSONObject call = server.lastCall();
        assertEquals("InAppIvrCall", call.getString("type"));
        // The server stores the code, a space and the number as formatted, giving "+1
        // 415-555-0100".
        assertEquals("+1 415-555-0100", call.getString("phone_number"));
        assertEquals(11, call.getJSONObject("request").getInt("menu_id"));

        // The phone call reaches the IVR: the server tells the app, which follows the call.
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The phone call has to be off-hook before the connected push arrives, because the app
        // follows a call that is already in progress.
        Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        String id = String.valueOf(call.getInt("id"));
        push("ujet_noti_type", "call_connected", "call_id", id, "call_type", "InAppIvrCall");
        // The push first starts UjetActivity, which in turn starts the IVR screen, so the two
        // intents are taken from the queue in that order.
        nextActivity(UjetActivity.class);
        Intent ivrScreen = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UjetInAppIvrActivity.class.getName(), ivrScreen.getComponent().getClassName());
        // The service binding is registered before the IVR screen is built, so the screen's bind
        // reaches this instance.
        UjetInAppIvrCallService service = Robolectric.buildService(UjetInAppIvrCallService.class).get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app(), UjetInAppIvrCallService.class), service.onBind(null));
        Activity screen = Robolectric.buildActivity(UjetInAppIvrActivity.class, ivrScreen).setup().get();
        // Building the screen starts the follow-up service; the start is only recorded, so
        // onCreate is called by hand.
        Intent follow = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UjetInAppIvrCallService.class.getName(), follow.getComponent().getClassName());
        service.onCreate();
        // Once the service runs, it posts smart actions for the call and reads the call back, and
        // both requests are checked.
        assertNotNull(SupportScreens.waitFor(() -> received(server).contains("POST /api/v2/calls/" + id + "/smart_actions") ? id : null));
        assertTrue(received(server).contains("GET /api/v2/calls/" + id));
        assertFalse(Shadows.shadowOf(service).isStoppedBySelf());

        // The hang-up alone must stop the service and close the IVR screen.
        Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        SupportScreens.idle(2);
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDriverSchedulesACallAndAnswersItWhenTheAgentCalls() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        FragmentActivity support = channelsOf(2, 2);
        // Cleared so that the time-slot request sent after the tap can be found.
        server.clearReceived();
        shown(support, R.id.channel_scheduled_call).performClick();
        // Next is enabled only after the slots have loaded, which is why the time-slot request can
        // be asserted right after.
        View next = SupportScreens.waitFor(() -> {
            View button = support.findViewById(R.id.next_button);
            return button != null && button.isShown() && button.isEnabled() ? button : null;
        });
        assertTrue(received(server).contains("GET /api/v2/menus/11/time_slots?lang=en"));
        Picker slots = support.findViewById(R.id.picker);
        // Rows start at 2, so a count above 2 means at least one slot is offered.
        assertTrue(slots.getCount() > 2);
        next.performClick();

        EditText number = (EditText) shown(support, R.id.phone_number);
        assertNotNull(countryCode(support, "+1"));
        number.setText("4155550100");
        SupportScreens.idle(2);
        // The driver took so long that the picked time went by: the server refuses it.
        try {
            // The server's clock runs three days ahead, so the picked slot lies in the past; the
            // finally block restores it even when an assertion fails, so later steps see real
            // time.
            server.setClock(Clock.offset(Clock.systemUTC(), java.time.Duration.ofDays(3)));
            support.findViewById(R.id.next_button).performClick();
            DialogFragment error = SupportScreens.waitForDialog(support, "AlertDialogFragment");
            assertEquals("This time has passed, please pick another one",
                    ((TextView) error.getDialog().findViewById(R.id.description)).getText().toString());
            error.getDialog().findViewById(R.id.confirm).performClick();
        } finally {
            server.setClock(Clock.systemUTC());
        }
        SupportScreens.idle(2);
        // The same slot is sent again at real time and is now accepted.
        support.findViewById(R.id.next_button).performClick();
        DialogFragment confirm = SupportScreens.waitForDialog(support, "ScheduleConfirmDialogFragment");
        assertNotNull(confirm);
        JSONObject call = server.lastCall();
        assertEquals("scheduled", call.getString("status"));
        assertEquals("+1 415-555-0100", call.getJSONObject("request").getString("phone_number"));
        // scheduled_at is an ISO-8601 time with an offset, and it must lie in the future.
        Instant at = java.time.OffsetDateTime.parse(call.getString("scheduled_at")).toInstant();
        assertTrue(at.isAfter(Instant.now()));
        confirm.getDialog().findViewById(R.id.confirm).performClick();
        SupportScreens.idle(2);
        assertTrue(support.isFinishing());

        // At that time the agent calls: a push announces it and the driver answers.
        String id = String.valueOf(call.getInt("id"));
        try {
            // The server's clock is fixed at the scheduled instant, so the call is due when the
            // push arrives.
            server.setClock(Clock.fixed(at, ZoneOffset.UTC));
            // This push uses the key "noti_type" and not the "ujet_noti_type" used elsewhere.
            push("noti_type", "connect_call", "call_id", id, "call_type", "ScheduledCall");
            Intent incoming = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(UjetIncomingCallActivity.class.getName(), incoming.getComponent().getClassName());
            assertEquals("Sam Agent", server.call(id).getJSONObject("agent").getString("name"));
            Activity ringing = Robolectric.buildActivity(UjetIncomingCallActivity.class, incoming).setup().get();
            ringing.findViewById(R.id.answer_button).performClick();
            Intent attach = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(UjetCallService.class.getName(), attach.getComponent().getClassName());
            // The answered call's id is passed to the call service; the default of 0 makes a
            // missing extra fail the check.
            assertEquals(call.getInt("id"), attach.getIntExtra("call_id", 0));
        } finally {
            server.setClock(Clock.systemUTC());
        }
    }

    /** The in-call screen of the call just made, once the expected connect time goes by with no agent: its deflection dialog. */
    private static android.app.Dialog longWait() throws InterruptedException {
        // Taking the call screen consumes its intent, so the next intents in the queue come from
        // what the test does next.
        FragmentActivity screen = (FragmentActivity) nextActivity(UjetCallActivity.class);
        // The expected connect time is set one second in the past, so the wait counts as too long
        // at once and the deflection dialog opens.
        LocalRepository.getInstance(app(), ServiceLocator.getConfig()).getCallRepository()
                .setExpectedConnectTime(System.currentTimeMillis() - 1000);
        return SupportScreens.waitForDialog(screen, "CallDeflectionDialogFragment").getDialog();
    }

    @Test
    public void aLongWaitAtNightOffersOtherWaysToGetHelp() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        // On the closed topic 3 the call is queued and never connects.
        String id = callNow(channelsOf(3, 0), server);
        assertEquals("queued", server.call(id).getString("status"));
        android.app.Dialog shown = longWait();
        assertTrue(received(server).contains("GET /api/v2/calls/" + id + "/deflections"));
        assertTrue(shown.findViewById(R.id.deflection_email).isShown());
        assertTrue(shown.findViewById(R.id.deflection_phone).isShown());
        assertTrue(shown.findViewById(R.id.deflection_scheduled_call).isShown());
        // Voicemail is not offered for this long wait, while the other three ways are.
        assertFalse(shown.findViewById(R.id.deflection_voicemail).isShown());
        // Drained so that the next started activity is the dial intent caused by the tap.
        drainStarted();
        shown.findViewById(R.id.deflection_phone).performClick();
        // the driver phones the support number instead, and the queued call is given up
        Intent dial = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        // Phoning instead gives up the queued call, and the server marks it failed.
        assertEquals("failed", SupportScreens.waitFor(() -> {
            String status = server.call(id).optString("status");
            return status.equals("failed") ? status : null;
        }));
    }

    @Test
    public void aLongWaitAtNightDeflectedToEmailOpensAMailAboutTheTopic() throws Exception {
        callNow(channelsOf(3, 0), SupportApiServer.start());
        View email = longWait().findViewById(R.id.deflection_email);
        // Drained so that mailFrom finds the chooser as the next started activity.
        drainStarted();
        Intent mail = mailFrom(email);
        assertEquals("support@driver.example", mail.getData().getSchemeSpecificPart());
        assertEquals("[Account]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void thePushRelayHandsEachCallEventToTheRunningCall() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        String id = callNow(channelsOf(2, 2), server);
        nextActivity(UjetCallActivity.class);
        SupportScreens.idle(20);
        LocalRepository repository = LocalRepository.getInstance(app(), ServiceLocator.getConfig());

        // An agent request for another call is dropped; one for this call is taken on.
        push("ujet_noti_type", "request_photos", "comm_id", "999", "comm_class", "IncomingCall");
        assertNull(repository.getOngoingSmartAction());
        push("ujet_noti_type", "request_photos", "comm_id", id, "comm_class", "IncomingCall", "message", "A photo of the receipt");
        // The same request for this call's id becomes the ongoing smart action, of type PHOTO.
        assertEquals(RequestType.PHOTO, repository.getOngoingSmartAction());

        // A transfer to another agent makes the call look at the server again.
        server.clearReceived();
        // After a transfer, the call reads itself from the server again.
        push("ujet_noti_type", "transferred", "call_id", id, "comm_class", "IncomingCall");
        assertNotNull(SupportScreens.waitFor(() -> received(server).contains("GET /api/v2/calls/" + id) ? id : null));

        // So do status pushes; one for another call is dropped.
        server.call(id).put("status", "finished");
        drainStarted();
        // A finish push for call 999 must start no screen; drainStarted above makes the null check
        // meaningful.
        push("ujet_noti_type", "call_finished", "call_id", "999", "call_type", "IncomingCall");
        SupportScreens.idle(10);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        server.clearReceived();
        // The push for this call makes it read the call back, see "finished" and open the rating
        // screen.
        push("ujet_noti_type", "call_finished", "call_id", id, "call_type", "IncomingCall");
        assertNotNull(SupportScreens.waitFor(() -> received(server).contains("GET /api/v2/calls/" + id) ? id : null));
        Intent rating = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(UjetCsatActivity.class.getName(), rating.getComponent().getClassName());
    }
}
