package co.lorbemex.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.data.model.Media;

/**
 * The local broadcast helper class
 */
public final class BroadcastHelper {

    /**
     * Create intent for media convert fail
     * @param mediaType the media type
     * @param localId the local media id that convert fail
     * @return Intent the create intent
     */
    public static Intent createConvertFailedIntent(Media.MediaType mediaType, int localId) {
        // Any media type other than Photo, including types added later, is reported with the
        // screenshot action.
        Intent intent = new Intent(
                mediaType == Media.MediaType.Photo
                        ? "co.lorbemex.broadcast.photo.convert_failed"
                        : "co.lorbemex.broadcast.screenshot.convert_failed"
        );
        // Receivers read the failed item's id from the "local_id" extra.
        intent.putExtra("local_id", localId);
        return intent;
    }

    /**
     * Send verify broadcast
     * @param context the context to send broadcast
     */
    public static void sendVerifyBroadcast(Context context) {
        Intent verifyIntent = new Intent("co.lorbemex.broadcast.smart_action.verify");
        // Local broadcasts reach only receivers registered in this app process.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(verifyIntent);
    }

    /**
     * Send call push broadcast
     * @param context the context to send broadcast
     * @param extras the bundle extras to place in intent
     */
    public static void sendCallPush(Context context, Bundle extras) {
        Intent callPushIntent = new Intent("co.lorbemex.broadcast.call.push");
        // The push payload is copied into the intent as is; extras must be non-null.
        callPushIntent.putExtras(extras);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(callPushIntent);
    }

    /**
     * Send upload medias broadcast
     * @param context the context to send broadcast
     * @param mediaType the media type
     */
    public static void sendUploadMediasBroadcast(Context context, Media.MediaType mediaType) {
        Intent uploadIntent = new Intent("co.lorbemex.broadcast.smart_action.upload_medias");
        // The enum constant name is sent, so renaming a constant breaks any receiver that parses
        // it with valueOf.
        uploadIntent.putExtra("media_type", mediaType.name());
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(uploadIntent);
    }

    /**
     * Send upload screenshot broadcast
     * @param context the context to send broadcast
     */
    public static void sendScreenshotBroadcast(Context context) {
        Intent screenshotIntent = new Intent("co.lorbemex.broadcast.smart_action.screenshot");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(screenshotIntent);
    }

    /**
     * Send chat push broadcast
     * @param context the context to send broadcast
     * @param extras the bundle extras to place in intent
     */
    public static void sendChatPush(Context context, Bundle extras) {
        Intent chatBroadcast = new Intent("co.lorbemex.broadcast.chat.push");
        // The push payload is copied into the intent as is; extras must be non-null.
        chatBroadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(chatBroadcast);
    }

    /**
     * Send close sdk broadcast
     * @param context the context to send broadcast
     */
    public static void sendCloseSdkBroadcast(Context context) {
        Intent verifyIntent = new Intent("co.lorbemex.broadcast.close_sdk");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(verifyIntent);
    }

    /**
     * Tells in-process receivers that the language setting changed; the broadcast carries no
     * extras.
     */
    public static void sendLanguageUpdateBroadcast(Context context) {
        Intent languageUpdateIntent = new Intent("co.lorbemex.broadcast.language.update");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(languageUpdateIntent);
    }

}
