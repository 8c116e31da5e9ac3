/*
 * Video chat message built like PhotoMessage: static create methods choose the constructor with or
 * without a body, and toJson emits the type video, the local id and the media's id.
 */
package co.lorbemex.android.data.chat.message;

import java.util.Date;

import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.libs.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoMessage extends MediaMessage {
    private VideoMessage(int localId, String body, Date sentAt, Media media) {
        super(localId, body, sentAt, media);
    }

    private VideoMessage(int localId, Date sentAt, Media media) {
        super(localId, sentAt, media);
    }

    public static VideoMessage create(int localId, String body, Date sentAt, Media media) {
        return new VideoMessage(localId, body, sentAt, media);
    }

    public static VideoMessage create(int localId, Date sentAt, Media media) {
        return new VideoMessage(localId, sentAt, media);
    }

    @Override
    public final String toJson() {
        JSONObject serialized = new JSONObject();

        try {
            serialized.put("type", "video");
            serialized.put("local_id", localId);
            // A null mediaId drops the key, so local id 4 with no media id gives
            // {"type":"video","local_id":4}. A JSONException is logged and the partial object is
            // returned.
            serialized.put("media_id", media.mediaId);
        } catch (JSONException e) {
            Logger.logException(e, "failed convert agent message to json");
        }

        return serialized.toString();
    }
}
