/*
 * Feeds push payloads to the app's messaging service through SupportScreens.push and records the
 * local broadcasts that support sends for call, chat, agent-request and transfer messages. A
 * receiver registered before each test collects them in order, and actions() reduces them to
 * action names for comparison. Call pushes are also checked for the activity they start, the
 * vibration and the server fetch they cause. A test push and a chat-message push are checked for
 * the notifications they post, with no broadcast.
 */
package com.driver;

import static com.driver.SupportScreens.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.driver.fcm.AppMessagingService;
import com.driver.stubs.SupportApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import co.lorbemex.android.activity.UjetActivity;

/** Push messages reach the app's messaging service, which hands them to support, else to the chat. */
@RunWith(RobolectricTestRunner.class)
public class SupportPushTest {

    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // Only these four actions are collected; a push that broadcasts anything else leaves no
        // trace here.
        IntentFilter filter = new IntentFilter("co.lorbemex.broadcast.call.push");
        filter.addAction("co.lorbemex.broadcast.chat.push");
        filter.addAction("agentRequest");
        filter.addAction("transferred");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void callPushesReachTheCallListenersAndAConnectedLiveCallOpensSupport() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        server.clearReceived();
        // Registers the push token through the app's messaging service before any push arrives.
        Robolectric.setupService(AppMessagingService.class).onNewToken("fcm-token-1");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        push("ujet_noti_type", "call_connected", "call_id", "12", "call_type", "DirectCall");
        // A connected direct call starts UjetActivity with the call id as an int extra: the string
        // "12" becomes 12.
        Intent screen = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UjetActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(12, screen.getIntExtra("pstn_call_id", 0));
        assertEquals(500, Shadows.shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Exactly one broadcast so far, the call push, and it carries the call id as a string.
        assertEquals(List.of("co.lorbemex.broadcast.call.push"), actions());
        assertEquals("12", broadcasts.get(0).getStringExtra("call_id"));

        // A scheduled call that the agent connects is fetched from the server.
        push("noti_type", "connect_call", "call_id", "7", "call_type", "ScheduledCall");
        // Polls up to 100 times, 50 ms apart, because the scheduled call is fetched in the
        // background; a request to /api/v2/calls/7 shows that the fetch happened.
        for (int i = 0; i < 100 && server.received().stream().noneMatch(r -> r.path.equals("/api/v2/calls/7")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(server.received().toString(), server.received().stream().anyMatch(r -> r.path.equals("/api/v2/calls/7")));
        // This push also broadcast, which makes two.
        assertEquals(2, actions().size());

        // No call id: taken, but told to no one.
        push("ujet_noti_type", "call_finished", "call_type", "DirectCall");
        assertEquals(2, actions().size());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void chatAgentRequestAndTransferPushesGoToTheirListeners() {
        // Seven pushes, each expected to give exactly one broadcast, in the order they are sent.
        push("ujet_noti_type", "chat_ended", "chat_id", "5");
        push("ujet_noti_type", "request_text", "comm_id", "5", "comm_class", "Chat");
        push("ujet_noti_type", "request_photos", "comm_id", "8", "comm_class", "IncomingCall");
        push("ujet_noti_type", "request_text", "comm_id", "9", "comm_class", "InAppIvrCall", "message", "Your plate?");
        push("ujet_noti_type", "transferred", "call_id", "9", "comm_class", "InAppIvrCall");
        push("ujet_noti_type", "transferred", "call_id", "8", "comm_class", "IncomingCall");
        push("ujet_noti_type", "transferred", "chat_id", "5");

        // Agent requests and transfers go by communication class: Chat goes to the chat broadcast,
        // IncomingCall to the call broadcast, and only InAppIvrCall gets its own agentRequest or
        // transferred action.
        assertEquals(List.of("co.lorbemex.broadcast.chat.push", "co.lorbemex.broadcast.chat.push",
                "co.lorbemex.broadcast.call.push", "agentRequest", "transferred",
                "co.lorbemex.broadcast.call.push", "co.lorbemex.broadcast.chat.push"), actions());
        // Index 3 is the InAppIvrCall request; its comm_id "9" arrives as the int communicationId,
        // and the message is passed through.
        Intent request = broadcasts.get(3);
        assertEquals("request_text", request.getStringExtra("requestType"));
        assertEquals("InAppIvrCall", request.getStringExtra("communicationType"));
        assertEquals(9, request.getIntExtra("communicationId", 0));
        assertEquals("Your plate?", request.getStringExtra("message"));
        // Index 4 is the InAppIvrCall transfer, whose call_id "9" arrives as the int callId.
        assertEquals(9, broadcasts.get(4).getIntExtra("callId", 0));
    }

    @Test
    public void aTestPushConfirmsTheSetUpAndAChatPushGoesOnToTheChat() {
        // A test push posts a confirmation notification; the next push carries a chat message
        // whose sentBy user u1 is listed in included.
        push("ujet_noti_type", "test");
        String data = "{\"type\":\"chat_message\",\"id\":\"m1\",\"attributes\":{\"body\":\"See you\",\"direction\":\"out\"},"
                + "\"relationships\":{\"session\":{\"data\":{\"type\":\"chat_session\",\"id\":\"c9\"}},"
                + "\"sentBy\":{\"data\":{\"type\":\"user\",\"id\":\"u1\"}}}}";
        push("data", data, "included", "[{\"type\":\"user\",\"id\":\"u1\",\"attributes\":{\"displayName\":\"Alex\"}}]");

        List<String> texts = new ArrayList<>();
        // Collects every notification's text in posting order; the two pushes should post exactly
        // these two.
        for (Notification n : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)));
        }
        assertEquals(List.of("Push notification successfully configured!", "See you"), texts);
        // Neither push sends any of the collected broadcasts.
        assertEquals(List.of(), actions());
    }

    /**
     * Maps the recorded intents to their actions, so whole sequences compare with one
     * assertEquals.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction());
        return actions;
    }
}
