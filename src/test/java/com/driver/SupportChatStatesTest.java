/*
 * Drives the chat screens through less common paths: photo and video messages with their previews,
 * a refused message sent again, returning to an open chat and starting a new one after it ended,
 * the after-hours refusal, and push-driven updates. Every test reuses a SupportChatTest instance
 * to open the chat, run the chat service and reach the shared stub server. Most checks poll
 * through SupportScreens.waitFor with lambdas that yield null until the expected state appears.
 * The after-test hook destroys the service and puts the server's chat-open and message-refusing
 * flags back, so no test inherits another's server state.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetPushHandler;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.activity.UjetMediaPreviewActivity;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.app.chat.view.AfterHoursView;
import co.lorbemex.android.app.chat.view.AgentHeaderView;
import co.lorbemex.android.app.chat.view.ResumeChatView;

/**
 * The chat beyond its plain course: a photo and a video in the chat and their previews, a refused
 * message resent, the open chat found again and a new one after it ended, after hours, and the
 * chat pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportChatStatesTest {

    private final SupportChatTest chats = new SupportChatTest();

    @After
    public void stopChat() {
        // Destroys the chat service controller if a test left one running. The chat-ended test
        // clears started once it has destroyed the service itself, so the service is not destroyed
        // twice.
        chats.stopChat();
        // Two tests change these flags on the server returned by start(), so they are put back to
        // chat open and messages accepted whatever the test left.
        SupportApiServer.start().setChatOpen(true);
        SupportApiServer.start().setRefusingMessages(false);
    }

    /** Opens the chat, once the agent has greeted the driver. */
    private Activity chatWithAgent() throws Exception {
        Activity chat = chats.openChat();
        // The lambda yields null while the list has no text rows, so this returns only once the
        // agent's greeting is shown.
        SupportScreens.waitFor(() -> SupportChatTest.rows(chat).isEmpty() ? null : true);
        return chat;
    }

    /** The list position (header first) of the first chat row that holds a view with that id, or -1. */
    private static int position(Activity chat, int id) {
        ListView list = chat.findViewById(R.id.message_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView is called with a null convert view, so each row is inflated afresh and
            // nothing is recycled. Position 0 is the header, so a match there returns 0 and not
            // -1.
            if (list.getAdapter().getView(i, null, list).findViewById(id) != null) return i;
        }
        return -1;
    }

    /** The driver taps the chat row that holds a view with that id, once there is one. */
    private static void tapRow(Activity chat, int id) throws InterruptedException {
        ListView list = chat.findViewById(R.id.message_list_view);
        // The lambda calls position twice, once to test for a match and once to return it. This
        // assumes the row does not move between the two calls.
        int row = SupportScreens.waitFor(() -> position(chat, id) < 0 ? null : position(chat, id));
        // The freshly built row view is passed as the clicked view, with its position doubling as
        // the item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The chat row that shows that text, or null. */
    private static View row(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.message_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView message = row.findViewById(R.id.message);
            // Rows without a message TextView, such as the header and footers, are skipped rather
            // than failing on null.
            if (message != null && message.getText().toString().equals(text)) return row;
        }
        return null;
    }

    /** The next activity of that class that the app started, once it has. */
    private static Intent started(Class<? extends Activity> type) throws InterruptedException {
        return SupportScreens.waitFor(() -> {
            // Drains the app's queue of started activities. Intents for other classes are consumed
            // and dropped, so later calls cannot find them again.
            for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
            }
            return null;
        });
    }

    /** The chat notification, once it says that text. */
    private static String notified(Context context, String text) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return SupportScreens.waitFor(() -> {
            // 100001 is the notification id the chat notification is checked under in both test
            // classes. The wait continues until that notification exists and its content text
            // matches exactly.
            Notification shown = Shadows.shadowOf(manager).getNotification(100001);
            return shown != null && text.equals(Shadows.shadowOf(shown).getContentText()) ? text : null;
        });
    }

    private static String afterHoursText(AfterHoursView view) {
        return ((TextView) view.findViewById(R.id.after_hours_message)).getText().toString();
    }

    @Test
    public void theDriverSendsAPhotoAndAVideoIntoTheChatAndOpensTheirPreviews() throws Exception {
        SupportScreens.deviceWithCamera();
        FragmentActivity chat = (FragmentActivity) chatWithAgent();
        SupportApiServer server = chats.server;
        // The id of the chat the service created, used to build the server paths and message
        // lookups below.
        int id = chats.service.chatSession.chat.getId();

        // The photo button: the gallery gives a picture, which is uploaded for the chat.
        View photoButton = chat.findViewById(R.id.photo_button);
        // Waits until the photo button becomes enabled; clicking it while disabled would not open
        // the source dialog.
        SupportScreens.waitFor(() -> photoButton.isEnabled() ? true : null);
        photoButton.performClick();
        // Chooses the library option in the photo source dialog, which leads to a gallery request.
        SupportScreens.waitForDialog(chat, "PhotoSourceDialogFragment").getDialog().findViewById(R.id.select_library).performClick();
        // The request the chat screen started for a result. It must be a GET_CONTENT intent for
        // the gallery path to have been taken.
        Intent gallery = SupportScreens.askedFor(chat);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Intent picked = new Intent();
        // The picked photo comes back as ClipData with a single raw Uri to a local file, as a
        // multi-select gallery result would.
        picked.setClipData(ClipData.newRawUri("photos", Uri.fromFile(SupportPhotoRequestTest.picture("receipt.jpg"))));
        // Delivers the result to the chat activity as the answer to the gallery request.
        Shadows.shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, picked);
        SupportScreens.waitForDialog(chat, "PhotoSelectedDialogFragment").getDialog().findViewById(R.id.send).performClick();
        // The server keeps photo records under "chats/<id>/photos"; the wait ends once the first
        // one is stored.
        List<JSONObject> photos = SupportScreens.waitFor(() -> server.stored.get("chats/" + id + "/photos"));
        assertNotNull(server.received().toString(), photos);
        // The bytes uploaded under the record's s3_path must be non-empty, so the image was
        // actually sent and not just registered.
        assertTrue(server.uploads.get(photos.get(0).getString("s3_path")).length > 0);
        // Message 0 is the agent's greeting, so index 1 is the driver's first message. The wait
        // holds until there are at least two messages.
        String sent = SupportScreens.waitFor(() -> server.chatMessages(id).size() < 2 ? null : server.chatMessages(id).get(1).optString("body"));
        // The body is a JSON string of type photo whose media_id must match the stored photo
        // record, tying the message to the upload.
        assertTrue(sent, sent != null && sent.startsWith("{\"type\":\"photo\"")
                && sent.contains("\"media_id\":" + photos.get(0).getInt("media_id")));

        // Its bubble opens the photo's preview.
        tapRow(chat, R.id.photo_image_view);
        // Consumes queued activity starts up to the preview, so the preview intent itself is
        // returned.
        Intent photo = started(UjetMediaPreviewActivity.class);
        // The preview's photo extra holds a file path that must exist on disk.
        assertTrue(photo.getStringExtra("photo"), new File(photo.getStringExtra("photo")).isFile());
        Activity preview = Robolectric.buildActivity(UjetMediaPreviewActivity.class, photo).setup().get();
        // For a photo, only the image view is visible and the video playback area stays hidden.
        assertTrue(preview.findViewById(R.id.imageView).isShown());
        assertFalse(preview.findViewById(R.id.playbackView).isShown());

        // The agent asks for a video: the camera app records it, it is sent, and its bubble opens
        // the video's preview, which plays it.
        new UjetPushHandler(chat).handle(Map.of("noti_type", "request_videos", "comm_id", String.valueOf(id), "comm_class", "Chat"));
        SupportScreens.waitForDialog(chat, "VideoSourceDialogFragment").getDialog().findViewById(R.id.take_video).performClick();
        Intent camera = SupportScreens.askedFor(chat);
        // The camera result points at a file in the cache under UjetMovies, so the file is created
        // there before the result is delivered.
        File recorded = new File(chat.getCacheDir(), "UjetMovies/trip.mp4");
        recorded.getParentFile().mkdirs();
        Files.write(recorded.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Unlike the gallery result, the camera result carries the Uri in the intent's data, not
        // in ClipData.
        Shadows.shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        SupportScreens.waitForDialog(chat, "VideoPreviewDialogFragment").getDialog().findViewById(R.id.send).performClick();
        // The video record must appear under "chats/<id>/videos" once the preview dialog's send is
        // tapped.
        assertNotNull(server.received().toString(), SupportScreens.waitFor(() -> server.stored.get("chats/" + id + "/videos")));
        tapRow(chat, R.id.video_image_view);
        Intent video = started(UjetMediaPreviewActivity.class);
        // The preview is rebuilt from the video intent, so the visibility checks below apply to a
        // fresh activity.
        preview = Robolectric.buildActivity(UjetMediaPreviewActivity.class, video).setup().get();
        assertFalse(preview.findViewById(R.id.imageView).isShown());
        assertTrue(preview.findViewById(R.id.playbackView).isShown());
        // The VideoView is expected as the first child of the playback container. Its Uri must be
        // the file Uri of the path in the video extra.
        VideoView player = (VideoView) ((ViewGroup) preview.findViewById(R.id.playbackView)).getChildAt(0);
        assertEquals(Uri.fromFile(new File(video.getStringExtra("video"))).toString(), Shadows.shadowOf(player).getVideoURIString());
    }

    @Test
    public void aMessageThatTheChatServiceRefusedIsResent() throws Exception {
        Activity chat = chatWithAgent();
        SupportApiServer server = chats.server;
        int id = chats.service.chatSession.chat.getId();

        // From here the server refuses the driver's chat messages, so sending should fail.
        server.setRefusingMessages(true);
        SupportChatTest.send(chat, "Are you there?");
        View failed = SupportScreens.waitFor(() -> {
            View row = row(chat, "Are you there?");
            // Waits for the row with this text to show its failed-send button. A row that exists
            // but has the button hidden keeps the wait going.
            return row != null && row.findViewById(R.id.btn_send_failed).getVisibility() == View.VISIBLE ? row : null;
        });
        assertNotNull(failed);
        // Only the greeting is stored, so the refused message never reached the chat.
        assertEquals(1, server.chatMessages(id).size());

        // Acceptance is turned back on before the retry, otherwise the resend would fail again.
        server.setRefusingMessages(false);
        failed.findViewById(R.id.btn_send_failed).performClick();
        String sent = SupportScreens.waitFor(() -> server.chatMessages(id).size() < 2 ? null : server.chatMessages(id).get(1).optString("body"));
        assertTrue(sent, sent != null && sent.contains("\"content\":\"Are you there?\""));
        // Gives pending work time to settle, so the checks below see the final state of the list.
        SupportScreens.idle(10);
        assertEquals(View.GONE, row(chat, "Are you there?").findViewById(R.id.btn_send_failed).getVisibility());
        // The resent message must appear once, so the retry updates the existing row rather than
        // adding a second one.
        assertEquals(1, Collections.frequency(SupportChatTest.rows(chat), "Are you there?"));
    }

    @Test
    public void theDriverGoesBackToTheOpenChatAndStartsANewOneOnceTheAgentHasEndedIt() throws Exception {
        Activity first = chatWithAgent();
        SupportApiServer server = chats.server;
        int id = chats.service.chatSession.chat.getId();
        SupportChatTest.send(first, "Hello");
        // Waits for the driver's message to be stored as message 1 before leaving the screen.
        SupportScreens.waitFor(() -> server.chatMessages(id).size() < 2 ? null : true);

        // The ongoing chat's notification opens support, which goes back to the chat as it was.
        Notification ongoing = Shadows.shadowOf(chats.service).getLastForegroundNotification();
        // The service's foreground notification opens the support activity with the intent it
        // saved. Building that activity leads it to start the chat activity again.
        Robolectric.buildActivity(UjetActivity.class, Shadows.shadowOf(ongoing.contentIntent).getSavedIntent()).setup();
        Activity chat = Robolectric.buildActivity(UjetChatActivity.class, started(UjetChatActivity.class)).setup().get();
        // The reopened chat must show both earlier texts in order, so history is restored rather
        // than a new chat begun.
        assertEquals(List.of("Hi Ana Ruiz, how can I help?", "Hello"),
                SupportScreens.waitFor(() -> SupportChatTest.rows(chat).size() < 2 ? null : SupportChatTest.rows(chat)));

        // The agent ends the chat: the screen says so, and the chat service stops (Android then ends it).
        server.agentSetsStatus(id, "finished");
        AfterHoursView ended = SupportScreens.waitFor(() -> SupportChatTest.shownRow(chat, AfterHoursView.class));
        assertEquals("The chat has ended", afterHoursText(ended));
        assertFalse(chat.findViewById(R.id.message_edit_text).isShown());
        // The chat service must stop itself after the chat ends. The wait holds until the shadow
        // reports it.
        assertTrue(SupportScreens.waitFor(() -> Shadows.shadowOf(chats.service).isStoppedBySelf() ? true : null));
        chats.stopChat();
        // The service is already destroyed here, so clearing the controller keeps the after-test
        // hook from destroying it again.
        chats.started = null;
        // An empty running-services list makes the app see no chat service, as after Android has
        // ended it.
        Shadows.shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of());
        // (the chat screens' binds to it count as service starts here)
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) continue;

        // Its restart button leads back to support, where chat starts a new one.
        ended.findViewById(R.id.restart_button).performClick();
        Activity support = Robolectric.buildActivity(UjetActivity.class, started(UjetActivity.class)).setup().get();
        // Runs the whole topic and channel choice again on the support screen that the restart
        // button opened.
        Activity next = chats.chatFrom(support);
        assertEquals(List.of("Hi Ana Ruiz, how can I help?"),
                SupportScreens.waitFor(() -> SupportChatTest.rows(next).isEmpty() ? null : SupportChatTest.rows(next)));
        // The server numbers chats in sequence, so a new chat after, for example, chat 5 gets id
        // 6.
        assertEquals(id + 1, chats.service.chatSession.chat.getId());
        assertEquals("assigned", server.chat(id + 1).getString("status"));
        assertEquals("finished", server.chat(id).getString("status"));
    }

    @Test
    public void afterHoursTheChatSaysWhenSupportOpensAndLeadsBackToSupport() throws Exception {
        // The server is set to refuse chats before support is opened, so the chat request ends in
        // the after-hours answer.
        SupportApiServer.start().setChatOpen(false);
        Activity opened = chats.openChat();
        // The refusal may come before the screen is bound to the chat service: the service then
        // opens the chat screen with it.
        Activity chat = SupportScreens.waitFor(() -> SupportChatTest.shownRow(opened, AfterHoursView.class)) != null ? opened
                : Robolectric.buildActivity(UjetChatActivity.class, started(UjetChatActivity.class)).setup().get();
        AfterHoursView closed = SupportScreens.waitFor(() -> SupportChatTest.shownRow(chat, AfterHoursView.class));
        assertEquals("Support is open 8am to 8pm", afterHoursText(closed));
        assertFalse(chat.findViewById(R.id.message_edit_text).isShown());
        // After the refusal the service's session holds no chat, and the service has stopped
        // itself.
        assertNull(chats.service.chatSession.chat);
        assertTrue(Shadows.shadowOf(chats.service).isStoppedBySelf());

        closed.findViewById(R.id.restart_button).performClick();
        assertNotNull(started(UjetActivity.class));
        // After tapping restart, the after-hours row is no longer visible on the chat list.
        assertNull(SupportChatTest.shownRow(chat, AfterHoursView.class));
    }

    @Test
    public void chatPushesRefreshTheChatAndTellTheDriver() throws Exception {
        Activity chat = chatWithAgent();
        SupportApiServer server = chats.server;
        int id = chats.service.chatSession.chat.getId();
        String chatId = String.valueOf(id);
        UjetPushHandler push = new UjetPushHandler(chat);

        // chat_channel_created: the chat is fetched again.
        server.clearReceived();
        push.handle(Map.of("noti_type", "chat_channel_created", "chat_id", chatId, "channel_sid", "CH" + id));
        // The push must lead to a GET of this chat's record on the server.
        assertNotNull(SupportScreens.waitFor(() -> server.received().stream()
                .anyMatch(r -> r.method.equals("GET") && r.path.equals("/api/v2/chats/" + id)) ? true : null));

        // transferred: the chat is fetched, and the screen shows the new agent, who has no picture.
        server.transferChat(id);
        push.handle(Map.of("noti_type", "transferred", "chat_id", chatId, "agent_id", "9"));
        ListView list = chat.findViewById(R.id.message_list_view);
        // Position 0 of the list is the agent header, which shows who the driver is chatting with.
        AgentHeaderView header = (AgentHeaderView) list.getAdapter().getView(0, null, list);
        assertEquals("You are chatting with Lee", SupportScreens.waitFor(() ->
                header.textView.getText().toString().contains("Lee") ? header.textView.getText().toString() : null));
        assertEquals("Chat with Lee", ((AppCompatActivity) chat).getSupportActionBar().getTitle().toString());
        assertNotNull(SupportScreens.waitFor(() -> SupportChatTest.rows(chat).containsAll(
                List.of("Transferring your chat to Lee…", "Lee joined the chat")) ? true : null));

        // chat_assigned: the chat is fetched, and the driver is told (the chat screen isn't on top here).
        // That fetch is answered last, after the chat was dismissed below.
        SupportApiServer.HeldRead assignedRead = server.holdNextChatRead();
        push.handle(Map.of("noti_type", "chat_assigned", "chat_id", chatId, "message", "Lee is now helping you"));
        assertEquals("Lee is now helping you", notified(chat, "Lee is now helping you"));
        // Confirms the held read has reached the server within ten seconds before the chat is
        // dismissed.
        assertTrue(assignedRead.read.await(10, TimeUnit.SECONDS));

        // chat_dismissed: the agent put the chat aside; the driver is told and may resume it, which
        // queues it again. The older answer that comes after changes nothing.
        server.agentSetsStatus(id, "dismissed");
        push.handle(Map.of("noti_type", "chat_dismissed", "chat_id", chatId));
        assertEquals("The chat was closed.", notified(chat, "The chat was closed."));
        ResumeChatView resume = SupportScreens.waitFor(() -> SupportChatTest.shownRow(chat, ResumeChatView.class));
        // Releases the older answer held since the chat_assigned push, now that the chat is
        // dismissed.
        assignedRead.answer.countDown();
        SupportScreens.idle(10);
        // The same resume row must still be shown, so the late answer did not bring back the open
        // chat.
        assertEquals(resume, SupportChatTest.shownRow(chat, ResumeChatView.class));
        assertFalse(chat.findViewById(R.id.message_edit_text).isShown());
        resume.findViewById(R.id.resume_chat_button).performClick();
        // Resuming sets the chat's status on the server to queued. The input box then shows again
        // and the resume row goes away.
        assertEquals("queued", SupportScreens.waitFor(() -> "queued".equals(server.chat(id).optString("status")) ? "queued" : null));
        assertNull(SupportChatTest.shownRow(chat, ResumeChatView.class));
        assertTrue(chat.findViewById(R.id.message_edit_text).isShown());

        // request_*: the agent's request shows on the chat screen.
        push.handle(Map.of("noti_type", "request_text", "comm_id", chatId, "comm_class", "Chat", "message", "Your trip number?"));
        // The text request must open its dialog on the chat screen.
        SupportScreens.waitForDialog((FragmentActivity) chat, "TextRequestDialogFragment");

        // chat_ended, with the app in the background: the chat is fetched (it has ended), and the
        // driver is told.
        ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo(chat.getPackageName(), 1,
                new String[] {chat.getPackageName()});
        // A process record with cached importance makes the app look as if it is in the background
        // while the push is handled.
        away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(away));
        server.agentSetsStatus(id, "finished");
        push.handle(Map.of("noti_type", "chat_ended", "chat_id", chatId, "message", "Your chat has ended"));
        assertEquals("Your chat has ended", notified(chat, "Your chat has ended"));
        // The chat list must also show the ended message, so the fetch after the push updated the
        // screen.
        assertNotNull(SupportScreens.waitFor(() -> SupportChatTest.rows(chat).contains("The chat has ended") ? true : null));
    }
}
