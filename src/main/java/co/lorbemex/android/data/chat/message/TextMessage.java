/*
 * Plain text chat message, created through static factories and serialized by toJson into a JSON
 * string with its type, local id and text.
 */
package co.lorbemex.android.data.chat.message;

import java.util.Date;

import co.lorbemex.android.data.chat.message.base.BaseChatMessage;
import co.lorbemex.android.libs.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextMessage extends BaseChatMessage {
    public String text;

    private TextMessage(int localId, String body, Date sentAt, String text) {
        super(localId, body, sentAt);

        this.text = text;
    }

    private TextMessage(int localId, Date sentAt, String text) {
        // Passes an empty string instead of using the body-less super constructor, so body is ""
        // rather than null.
        super(localId, "", sentAt);

        this.text = text;
    }

    public static TextMessage create(int localId, String body, Date sentAt, String text) {
        return new TextMessage(localId, body, sentAt, text);
    }

    public static TextMessage create(int localId, Date sentAt, String text) {
        return new TextMessage(localId, sentAt, text);
    }

    @Override
    public final String toJson() {
        JSONObject serialized = new JSONObject();

        // For local id 5 and text hi the result is {"type":"text","local_id":5,"content":"hi"},
        // and a null text leaves content out. A JSONException is only logged, and whatever was put
        // before it is still returned.
        try {
            serialized.put("type", "text");
            serialized.put("local_id", localId);
            serialized.put("content", text);
        } catch (JSONException e) {
            Logger.logException(e, "failed convert agent message to json");
        }

        return serialized.toString();
    }
}
