/*
 * Turns four local broadcast actions into work for the current session: uploading media of a given
 * type, verifying the communication, sending a text message, or scheduling a screenshot follow-up.
 * register must run before broadcasts can arrive and unregister when they should stop. Both use
 * the application context kept at construction. The session field is set from outside; while it is
 * null, an upload is logged and dropped and verify and text do nothing. The screenshot action
 * needs no session.
 */
package co.lorbemex.android.service.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.request.VerifiedRequest;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.libs.logging.Logger;

import java.util.Timer;

public final class SmartActionReceiver {

    /**
     * Read on every broadcast; null means no ongoing communication.
     */
    public Session session;
    final Context context;
    final UjetApiClient api;
    final MediaUploader uploader;

    public SmartActionReceiver(Context context, UjetApiClient api, MediaUploader uploader) {
        // Keeping the application context lets register and unregister reach the same
        // LocalBroadcastManager.
        this.context = context.getApplicationContext();
        this.api = api;
        this.uploader = uploader;
    }

    public final void register() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("co.lorbemex.broadcast.smart_action.text");
        filter.addAction("co.lorbemex.broadcast.smart_action.verify");
        filter.addAction("co.lorbemex.broadcast.smart_action.upload_medias");
        filter.addAction("co.lorbemex.broadcast.smart_action.screenshot");
        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if ("co.lorbemex.broadcast.smart_action.upload_medias".equals(action)) {
                // valueOf throws if the extra is missing or is not a MediaType name, and this
                // happens before the session check.
                final Media.MediaType mediaType = Media.MediaType.valueOf(intent.getStringExtra("media_type"));
                if (session != null) {
                    uploader.uploadMedia(session, mediaType);
                } else {
                    Logger.warn("No ongoing communication but tried to send %s", mediaType);
                }
            } else if ("co.lorbemex.broadcast.smart_action.screenshot".equals(action)) {
                // A repeat screenshot broadcast cancels the pending timer and starts a new one, so
                // a burst of broadcasts leads to one task a second after the last one.
                if (screenshotTimer != null) {
                    screenshotTimer.cancel();
                    screenshotTimer = null;
                }

                screenshotTimer = new Timer();
                // java.util.Timer runs the task on its own background thread.
                screenshotTimer.schedule(new ScreenshotTask(SmartActionReceiver.this), 1000L);
            } else if ("co.lorbemex.broadcast.smart_action.verify".equals(action)) {
                if (session != null) {
                    // The response goes to VerifyCallback.
                    api.verifyCommunication(session.getResourcePath(), session.getId(), new VerifiedRequest((byte) 1), new VerifyCallback(SmartActionReceiver.this));
                }
            } else if ("co.lorbemex.broadcast.smart_action.text".equals(action) && intent.hasExtra("text")) {
                final String text = intent.getStringExtra("text");
                if (session != null) {
                    api.sendTextMessage(session.getResourcePath(), session.getId(), text, new TextCallback(SmartActionReceiver.this));
                }
            }
        }
    };

    public final void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Holds the latest screenshot timer, or null; in the code shown only onReceive changes it.
     */
    Timer screenshotTimer;

}
