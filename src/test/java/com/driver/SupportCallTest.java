package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.driver.stubs.SupportApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import co.lorbemex.android.R;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.app.csat.UjetCsatActivity;
import co.lorbemex.android.libs.picker.Picker;
import co.lorbemex.android.service.UjetCallService;

/** A driver picks a topic, sees its contact channels and calls an agent over the app. */
@RunWith(RobolectricTestRunner.class)
public class SupportCallTest {

    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = null;
        for (int i = 0; i < 100 && value == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            value = found.get();
        }
        return value;
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void theDriverSeesTheChannelsOfATopicAndCallsAnAgent() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        Activity support = SupportScreens.open();

        SupportMenuTest.waitForTopics(support, "Trips and payments");
        idle(20);
        ((Picker) support.findViewById(R.id.picker)).performItemClick(null, 2, 2);
        support.findViewById(R.id.next_button).performClick();
        assertEquals(List.of("Fare question", "Refund status"), SupportMenuTest.waitForTopics(support, "Fare question"));
        ((Picker) support.findViewById(R.id.picker)).performItemClick(null, 2, 2);
        support.findViewById(R.id.next_button).performClick();
        View instant = waitFor(() -> {
            View row = support.findViewById(R.id.channel_instant_call);
            return row != null && row.isShown() ? row : null;
        });
        assertEquals("Contact us", ((TextView) support.findViewById(R.id.title_view)).getText().toString());
        assertEquals("Wait time 5 min", waitFor(() -> {
            String waitTime = ((TextView) instant.findViewById(R.id.channel_description)).getText().toString();
            return waitTime.equals("Wait time ") ? null : waitTime; // the wait times arrive after the rows
        }));
        assertTrue(support.findViewById(R.id.channel_chat).isShown());
        assertTrue(support.findViewById(R.id.channel_email).isShown());
        assertTrue(support.findViewById(R.id.channel_scheduled_call).isShown());
        server.clearReceived();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        instant.performClick();
        idle(40);
        Intent callIntent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UjetCallService.class.getName(), callIntent.getComponent().getClassName());
        UjetCallService service = Robolectric.buildService(UjetCallService.class, callIntent).create().startCommand(0, 1).get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                callIntent.getComponent(), service.onBind(callIntent));
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = callIntent.getComponent();
        Shadows.shadowOf((android.app.ActivityManager) service.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(List.of(running));
        idle(60);
        List<String> calls = new ArrayList<>();
        for (SupportApiServer.Received received : server.received()) calls.add(received.toString());
        // the server outlives each test, so other tests' calls may come first
        String id = calls.stream().filter(c -> c.endsWith("/tokens")).findFirst().map(c -> c.split("/")[4]).orElse("none");
        assertTrue(calls.toString(), calls.containsAll(List.of("POST /api/v2/calls", "POST /api/v2/calls/" + id + "/tokens", "POST /api/v2/voice/" + id)));
        assertEquals("connected", server.call(id).getString("status"));
        assertEquals(11, server.call(id).getJSONObject("request").getJSONObject("call").getInt("menu_id"));
        Intent inCall = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UjetCallActivity.class.getName(), inCall.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(UjetCallActivity.class, inCall).setup().get();
        idle(20);
        assertEquals("Sam Agent", ((TextView) screen.findViewById(R.id.agent_name)).getText().toString());
        assertTrue(screen.findViewById(R.id.ujet_chronometer).isShown());
        android.media.AudioManager audio = (android.media.AudioManager) screen.getSystemService(android.content.Context.AUDIO_SERVICE);
        screen.findViewById(R.id.ujet_mute_button).performClick();
        idle(5);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(!audio.isSpeakerphoneOn());
        screen.findViewById(R.id.ujet_speaker_button).performClick();
        idle(5);
        assertTrue(audio.isSpeakerphoneOn());
        screen.findViewById(R.id.ujet_cancel_call_button).performClick();
        idle(30);
        assertEquals("finished", server.call(id).getString("status"));
        Intent rating = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UjetCsatActivity.class.getName(), rating.getComponent().getClassName());
        Activity csat = Robolectric.buildActivity(UjetCsatActivity.class, rating).setup().get();
        idle(20);
        assertEquals("Sam Agent", ((TextView) csat.findViewById(R.id.agent_name)).getText().toString());
        ((android.widget.RatingBar) csat.findViewById(R.id.rating_bar)).setRating(4);
        csat.findViewById(R.id.send).performClick();
        idle(30);
        assertEquals(4, server.stored.get("calls/" + id + "/rating").get(0).getInt("rating"));
    }
}
