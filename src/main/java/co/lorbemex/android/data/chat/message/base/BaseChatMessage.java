/*
 * Adds the toJson contract on top of ChatMessage; each serializable message type extends this and
 * builds its own JSON string.
 */
package co.lorbemex.android.data.chat.message.base;

import java.util.Date;

public abstract class BaseChatMessage extends ChatMessage {
    public BaseChatMessage(int localId, String body, Date sentAt) {
        super(localId, body, sentAt);
    }

    public BaseChatMessage(int localId, Date sentAt) {
        super(localId, sentAt);
    }

    public abstract String toJson();
}
