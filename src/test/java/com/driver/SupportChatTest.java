/*
 * Runs the driver's basic chat path on Robolectric and provides the helpers the other chat test
 * class reuses. openChat resets process-wide state, opens support and hands off to chatFrom.
 * chatFrom picks a topic and the chat channel, then starts the chat service by hand through a
 * controller, registers it as running and bindable, and builds the chat activity the app asked
 * for. The fields server, service and started carry that setup to the tests and to stopChat. rows,
 * shownRow and send read and drive the message list and input box.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.driver.stubs.SupportApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetPushHandler;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.app.chat.view.TypingFooterView;
import co.lorbemex.android.app.csat.UjetCsatActivity;
import co.lorbemex.android.libs.picker.Picker;
import co.lorbemex.android.service.UjetChatService;

/** A driver picks a topic, chooses chat among its channels and chats with an agent. */
@RunWith(RobolectricTestRunner.class)
public class SupportChatTest {

    /**
     * The server, the running chat service and its controller, all set by openChat or chatFrom.
     * started stays null until a chat has been opened.
     */
    SupportApiServer server;
    UjetChatService service;
    org.robolectric.android.controller.ServiceController<UjetChatService> started;

    /** The chat service stops as the app stops it, and its chat client with it. */
    @org.junit.After
    public void stopChat() {
        // The null check lets this run after tests that never opened a chat.
        if (started != null) started.destroy();
    }

    /** Opens support, picks "Fare question", chooses chat and runs the chat service and screen. */
    Activity openChat() throws Exception {
        server = SupportApiServer.start();
        // An earlier test's services may still listen on the local broadcast manager (a static),
        // and the file provider keeps an earlier app's folders, unless they are reset as a new process would.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        return chatFrom(SupportScreens.open());
    }

    /** On the support screen, picks "Fare question", chooses chat and runs the chat service and screen. */
    Activity chatFrom(Activity support) throws Exception {
        SupportMenuTest.waitForTopics(support, "Trips and payments");
        ((Picker) support.findViewById(R.id.picker)).performItemClick(null, 2, 2);
        SupportScreens.tapNext(support);
        SupportMenuTest.waitForTopics(support, "Fare question");
        ((Picker) support.findViewById(R.id.picker)).performItemClick(null, 2, 2);
        SupportScreens.tapNext(support);
        // Waits until the chat channel row exists and is shown.
        View chat = SupportScreens.waitFor(() -> {
            View row = support.findViewById(R.id.channel_chat);
            return row != null && row.isShown() ? row : null;
        });
        chat.performClick();
        // The first service start after choosing chat must be the chat service.
        Intent start = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(UjetChatService.class.getName(), start.getComponent().getClassName());
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        // Lists the chat service as running, so app code that checks running services finds it.
        Shadows.shadowOf((android.app.ActivityManager) support.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(List.of(running));
        // Creates the service and delivers its start intent with flags 0 and start id 1.
        started = Robolectric.buildService(UjetChatService.class, start).create().startCommand(0, 1);
        service = started.get();
        // Registers the service's binder for its component, so the chat screen's bindService
        // connects to this instance.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                start.getComponent(), service.onBind(start));
        Intent screen = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips started activities that are not the chat screen. If the queue runs out, screen
        // stays null.
        while (screen != null && !screen.getComponent().getClassName().equals(UjetChatActivity.class.getName())) {
            screen = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(UjetChatActivity.class, screen).setup().get();
    }

    /** The texts of the chat's rows, in order. */
    static List<String> rows(Activity chat) {
        ListView list = chat.findViewById(R.id.message_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.message);
            // Only rows with a message view are collected, so the header and footers never appear
            // in the result.
            if (text != null) rows.add(text.getText().toString());
        }
        return rows;
    }

    /** The shown row of the chat list (footers included) that is of the given class, or null. */
    static <T extends View> T shownRow(Activity chat, Class<T> type) {
        ListView list = chat.findViewById(R.id.message_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only visible rows count, so a footer that is present but hidden gives null.
            if (type.isInstance(row) && row.getVisibility() == View.VISIBLE) return type.cast(row);
        }
        return null;
    }

    /** The driver types a text and sends it with the keyboard's enter key. */
    static void send(Activity chat, String text) {
        EditText input = chat.findViewById(R.id.message_edit_text);
        input.setText(text);
        // Only a key-down enter event is sent, and the chat screen sends the text on it.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void theDriverChatsWithTheAgentWhoTakesTheChatThenEndsAndRatesIt() throws Exception {
        Activity chat = openChat();
        // The chat is created for the topic; the agent takes it and greets the driver by name.
        assertEquals(List.of("Hi Ana Ruiz, how can I help?"), SupportScreens.waitFor(() -> rows(chat).isEmpty() ? null : rows(chat)));
        int id = service.chatSession.chat.getId();
        // The stored chat request must carry menu_id 11 under request.chat.
        assertEquals(11, server.chat(id).getJSONObject("request").getJSONObject("chat").getInt("menu_id"));
        assertEquals("assigned", server.chat(id).getString("status"));
        assertTrue(chat.findViewById(R.id.message_edit_text).isShown());

        // Clears recorded requests, so the typing check below sees only requests made while
        // sending.
        server.clearReceived();
        send(chat, "My fare was wrong");
        String sent = SupportScreens.waitFor(() -> server.chatMessages(id).size() < 2 ? null : server.chatMessages(id).get(1).optString("body"));
        // Message 1 is the driver's, after the greeting at 0. Its body is JSON of type text
        // holding the typed words.
        assertTrue(sent, sent.startsWith("{\"type\":\"text\"") && sent.contains("\"content\":\"My fare was wrong\""));
        assertTrue(server.chatMessages(id).get(1).optString("author").startsWith("end_user-"));
        // Sending must also have posted a typing signal on the chat's channel, CH followed by the
        // chat id.
        assertTrue(server.received().toString(), server.received().toString().contains("POST /api/v2/chat/channels/CH" + id + "/typing"));
        // Position 2 is the driver's message: the header is 0 and the greeting 1. Its failed-send
        // button stays hidden.
        assertEquals(View.GONE, ((ListView) chat.findViewById(R.id.message_list_view)).getAdapter()
                .getView(2, null, chat.findViewById(R.id.message_list_view)).findViewById(R.id.btn_send_failed).getVisibility());

        // The agent types (the driver sees it), then answers.
        server.agentTyping(id, true);
        assertTrue(SupportScreens.waitFor(() -> shownRow(chat, TypingFooterView.class)) != null);
        server.agentSays(id, "Let me check that trip");
        assertEquals(List.of("Hi Ana Ruiz, how can I help?", "My fare was wrong", "Let me check that trip"),
                SupportScreens.waitFor(() -> rows(chat).size() < 3 ? null : rows(chat)));
        // The typing footer goes away once the agent's answer has arrived.
        assertTrue(SupportScreens.waitFor(() -> shownRow(chat, TypingFooterView.class) == null ? true : null));

        // Chat pushes reach the chat service: a message pushed for this chat shows as the chat
        // notification (its screen is not on top here); one for another chat shows nothing.
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                chat.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        UjetPushHandler push = new UjetPushHandler(chat);
        push.handle(Map.of("noti_type", "chat_message_sent", "chat_id", String.valueOf(id + 1), "message", "Other chat"));
        // This wait ends as soon as there is no notification, so it checks for none right after
        // the push for the other chat.
        SupportScreens.waitFor(() -> Shadows.shadowOf(notifications).getNotification(100001) == null ? true : null);
        assertEquals(null, Shadows.shadowOf(notifications).getNotification(100001));
        push.handle(Map.of("noti_type", "chat_message_sent", "chat_id", String.valueOf(id), "message", "Sam: Anything else?"));
        android.app.Notification shown = SupportScreens.waitFor(() -> Shadows.shadowOf(notifications).getNotification(100001));
        assertEquals("Sam: Anything else?", Shadows.shadowOf(shown).getContentText());

        // Ending the chat finishes it on the server, and the driver rates it.
        Shadows.shadowOf(chat).clickMenuItem(R.id.ujet_menu_item_end_chat);
        // Ending the chat from the menu finishes it on the server and closes the chat screen.
        assertEquals("finished", SupportScreens.waitFor(() -> "finished".equals(server.chat(id).optString("status")) ? "finished" : null));
        assertTrue(chat.isFinishing());
        // The next started activity must be the rating screen.
        Intent rating = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(UjetCsatActivity.class.getName(), rating.getComponent().getClassName());
        Activity csat = Robolectric.buildActivity(UjetCsatActivity.class, rating).setup().get();
        // The agent's name is filled in after a delay, so an empty name keeps the wait going.
        assertEquals("Sam", SupportScreens.waitFor(() -> {
            String name = ((TextView) csat.findViewById(R.id.agent_name)).getText().toString();
            return name.isEmpty() ? null : name;
        }));
        ((android.widget.RatingBar) csat.findViewById(R.id.rating_bar)).setRating(5);
        csat.findViewById(R.id.send).performClick();
        // The rating the driver chose is stored under "chats/<id>/rating", and the first record
        // must carry 5.
        assertEquals(5, (int) SupportScreens.waitFor(() -> server.stored.get("chats/" + id + "/rating") == null ? null
                : server.stored.get("chats/" + id + "/rating").get(0).optInt("rating")));
    }
}
