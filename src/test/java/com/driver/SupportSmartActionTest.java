package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.driver.fcm.AppMessagingService;
import com.driver.stubs.SupportApiServer;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.service.UjetChatService;
import co.lorbemex.android.service.UjetInAppIvrCallService;

/**
 * An agent's request reaches the driver and the answer the server, whatever the driver is in
 * touch through: a call (the text), a chat and an in-app IVR call (photos from the gallery).
 */
@RunWith(RobolectricTestRunner.class)
public class SupportSmartActionTest {

    private ServiceController<UjetChatService> chatService;
    private ServiceController<UjetInAppIvrCallService> ivrService;

    @After
    public void hangUp() {
        SupportScreens.hangUp();
        if (chatService != null) chatService.destroy();
        if (ivrService != null) ivrService.destroy();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static View shown(android.app.Activity screen, int id) throws InterruptedException {
        return SupportScreens.waitFor(() -> {
            View view = screen.findViewById(id);
            return view != null && view.isShown() ? view : null;
        });
    }

    /** The agent's request of that type, pushed for the communication of that class and id. */
    private static void agentRequests(String type, String commClass, int id) throws InterruptedException {
        Robolectric.setupService(AppMessagingService.class).onMessageReceived(new RemoteMessage.Builder("driver@fcm.googleapis.com")
                .setData(Map.of("noti_type", type, "comm_id", String.valueOf(id), "comm_class", commClass,
                        "message", "Please send a photo")).build());
        SupportScreens.idle(10);
    }

    /** The driver picks a picture in the gallery and sends it; what the server keeps as the communication's photos. */
    private static List<JSONObject> sendPhoto(FragmentActivity screen, SupportApiServer server, String kind) throws Exception {
        SupportPhotoRequestTest.galleryReturns(screen, SupportScreens.waitForDialog(screen, "PhotoSourceDialogFragment"),
                Uri.fromFile(SupportPhotoRequestTest.picture("plate.jpg")));
        SupportScreens.waitForDialog(screen, "PhotoSelectedDialogFragment").getDialog().findViewById(R.id.send).performClick();
        List<JSONObject> photos = SupportScreens.waitFor(() -> server.stored.get(kind));
        assertEquals(server.received().toString(), 1, photos.size());
        assertTrue(server.uploads.get(photos.get(0).getString("s3_path")).length > 0);
        return photos;
    }

    /** Support open on the channels of "Fare question", on a device with a camera and a gallery. */
    private static FragmentActivity fareQuestionChannels() throws InterruptedException {
        SupportScreens.deviceWithCamera();
        FragmentActivity support = SupportScreens.open();
        SupportScreens.chooseTopic(support, "Trips and payments");
        SupportScreens.chooseTopic(support, "Fare question");
        return support;
    }

    @Test
    public void theTextTheDriverAnswersDuringACallReachesTheServer() throws Exception {
        FragmentActivity screen = SupportScreens.inCall();
        SupportScreens.agentRequests("request_text");
        Dialog dialog = SupportScreens.waitForDialog(screen, "TextRequestDialogFragment").getDialog();
        ((EditText) dialog.findViewById(R.id.text_request)).setText("Plate AB-123");
        dialog.findViewById(R.id.send).performClick();
        // The driver leaves the call screen before the server's answer arrives.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, new Bundle());
        SupportApiServer server = SupportApiServer.start();
        String texts = "calls/" + SupportScreens.callId + "/text";
        // The dialog closes once the server's answer reaches the app, after the server has the text.
        for (int i = 0; i < 50 && (!server.stored.containsKey(texts) || dialog.isShowing()); i++) SupportScreens.idle(1);

        assertEquals("Plate AB-123", server.stored.get(texts).get(0).getString("text"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void duringAChatTheRequestShowsOnTheChatScreenAndThePhotoIsSentForTheChat() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        FragmentActivity support = fareQuestionChannels();
        shown(support, R.id.channel_chat).performClick();
        // The chat service runs as Android runs it, and the chat screen binds it.
        Intent start = SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        Shadows.shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        chatService = Robolectric.buildService(UjetChatService.class, start).create().startCommand(0, 1);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                start.getComponent(), chatService.get().onBind(start));
        Intent screen = SupportScreens.waitFor(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next == null || next.getComponent().getClassName().equals(UjetChatActivity.class.getName()) ? next : null;
        });
        FragmentActivity chat = Robolectric.buildActivity(UjetChatActivity.class, screen).setup().get();
        ListView messages = chat.findViewById(R.id.message_list_view);
        // The agent takes the chat and greets the driver, then asks for a photo.
        SupportScreens.waitFor(() -> messages.getAdapter().getCount() > 0 ? true : null);
        int id = chatService.get().chatSession.chat.getId();

        agentRequests("request_photos", "Chat", id);
        sendPhoto(chat, server, "chats/" + id + "/photos");
        // The photo shows in the chat as the driver's message, sent.
        assertNotNull(SupportScreens.waitFor(() -> {
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                View row = messages.getAdapter().getView(i, null, messages);
                if (row.findViewById(R.id.photo_image_view) != null && row.findViewById(R.id.btn_send_failed).getVisibility() != View.VISIBLE) return row;
            }
            return null;
        }));
        assertNull(chat.getSupportFragmentManager().findFragmentByTag("PhotoSelectedDialogFragment"));
    }

    @Test
    public void duringAnInAppIvrCallTheRequestShowsOnTheCallScreenOrItsNotificationAndThePhotoIsSentForTheCall() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        FragmentActivity support = fareQuestionChannels();
        shown(support, R.id.channel_phone_call).performClick();
        EditText number = (EditText) shown(support, R.id.phone_number);
        SupportScreens.waitFor(() -> ((TextView) support.findViewById(R.id.country_code)).getText().toString().equals("+1") ? true : null);
        number.setText("4155550100");
        SupportScreens.idle(2);
        support.findViewById(R.id.next_button).performClick();
        SupportScreens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        int id = server.lastCall().getInt("id");

        // The phone call reaches the IVR: support opens the in-app IVR screen and its service follows the call.
        Shadows.shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Robolectric.setupService(AppMessagingService.class).onMessageReceived(new RemoteMessage.Builder("driver@fcm.googleapis.com")
                .setData(Map.of("ujet_noti_type", "call_connected", "call_id", String.valueOf(id), "call_type", "InAppIvrCall")).build());
        SupportScreens.idle(2);
        Robolectric.buildActivity(UjetActivity.class, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Intent ivrScreen = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ivrService = Robolectric.buildService(UjetInAppIvrCallService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), UjetInAppIvrCallService.class), ivrService.get().onBind(null));
        ActivityController<UjetInAppIvrActivity> screen = Robolectric.buildActivity(UjetInAppIvrActivity.class, ivrScreen).setup();
        ivrService.create();
        SupportScreens.waitFor(() -> server.received().toString().contains("POST /api/v2/calls/" + id + "/smart_actions") ? true : null);

        // Away from the screen, the request shows as a notification; back on it, as its dialog.
        screen.pause().stop();
        agentRequests("request_photos", "InAppIvrCall", id);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Please send a photo", Shadows.shadowOf(Shadows.shadowOf(notifications).getNotification(10003)).getContentText());
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("PhotoSourceDialogFragment"));
        screen.restart().resume();
        sendPhoto(screen.get(), server, "calls/" + id + "/photos");
    }
}
