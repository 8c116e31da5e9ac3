/*
 * Opens support as a signed-in driver against the stub API server and walks its pickers: the top
 * topics, the sub-topics of the first topic, and the message page of one sub-topic. Screens load
 * asynchronously, so each step polls by idling the main looper and sleeping until the expected
 * view or item appears. Finally, the requests recorded by the server must show authentication
 * first, carrying the push token, and a bearer token on every later request.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.driver.stubs.SupportApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.lorbemex.android.R;
import co.lorbemex.android.libs.picker.Picker;

/** Support opened from the app: the driver is authenticated and the topics come from the API server. */
@RunWith(RobolectricTestRunner.class)
public class SupportMenuTest {

    /** The topics of the picker on screen, once the given one shows. */
    static List<String> waitForTopics(Activity activity, String expected) throws InterruptedException {
        List<String> topics = new ArrayList<>();
        // Polls up to 100 rounds, each idling the looper for 100 ms and sleeping 20 ms of real
        // time so background requests can finish. It returns the last collection even if the
        // expected topic never appeared, leaving the failure to the caller's assertion.
        for (int attempt = 0; attempt < 100 && !topics.contains(expected); attempt++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            // Cleared each round so topics from an earlier screen are not mixed with the current
            // ones.
            topics.clear();
            android.view.View root = activity.findViewById(R.id.fragment_container);
            collect(root, topics);
        }
        return topics;
    }

    /**
     * Walks the view tree depth first. A shown Picker contributes its non-empty items and is not
     * descended into. A hidden picker, such as one from a previous screen that is still attached,
     * adds nothing.
     */
    private static void collect(android.view.View view, List<String> topics) {
        if (view instanceof Picker && view.isShown()) {
            Picker picker = (Picker) view;
            for (int i = 0; i < picker.getCount(); i++) {
                String item = picker.getAdapter().getItem(i).toString();
                if (!item.isEmpty()) topics.add(item);
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), topics);
        }
    }

    /** Support as the app opens it for a signed-in driver with a push token. */
    @Test
    public void theSignedInDriverSeesTheSupportTopicsOfTheServer() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        // Clears requests left by earlier tests, so the first recorded request belongs to this
        // screen.
        server.clearReceived();
        Activity support = SupportScreens.open();
        Picker picker = support.findViewById(R.id.picker);
        // Waits until the picker exists and has items, because the topics come from the server and
        // the picker starts empty.
        for (int i = 0; i < 100 && (picker == null || picker.getCount() == 0); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            picker = support.findViewById(R.id.picker);
        }

        List<String> topics = new ArrayList<>();
        for (int i = 0; i < picker.getCount(); i++) {
            String item = picker.getAdapter().getItem(i).toString();
            if (!item.isEmpty()) topics.add(item);
        }
        // Only the non-empty items are compared, in the order the server gives them.
        assertEquals(List.of("Trips and payments", "Account", "Help centre"), topics);
        assertEquals("Support topics", ((TextView) support.findViewById(R.id.title_view)).getText().toString());

        // The first topic has sub-topics; the second of those is a message page.
        picker.performItemClick(null, 2, 2);
        SupportScreens.tapNext(support);
        List<String> subTopics = waitForTopics(support, "Fare question");
        assertEquals(List.of("Fare question", "Refund status"), subTopics);

        ((Picker) support.findViewById(R.id.picker)).performItemClick(null, 3, 3);
        SupportScreens.tapNext(support);
        TextView message = null;
        // The message view exists only once the message page is shown, hence the polling.
        for (int i = 0; i < 100 && message == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            message = support.findViewById(R.id.message);
        }
        assertEquals("Refunds reach your account within 5 working days.", message.getText().toString());

        List<SupportApiServer.Received> calls = server.received();
        // The token request is the first one recorded and carries the device's push token.
        assertEquals("/api/v2/auth/token", calls.get(0).path);
        assertTrue(calls.get(0).body.contains("\"device_token\":\"fcm-token-1\""));
        // Every request after the first must carry a Bearer authorization; the path is the
        // assertion message, so a failure names the request.
        for (SupportApiServer.Received call : calls.subList(1, calls.size())) {
            assertTrue(call.path, call.authorization != null && call.authorization.startsWith("Bearer "));
        }
    }
}
