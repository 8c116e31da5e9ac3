/*
 * Chat message with an immutable text and a flag marking it as a system entry; it can be built
 * with or without a body.
 */
package co.lorbemex.android.data.chat.message;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

import java.util.Date;

public final class SystemMessage extends ChatMessage {
    public final boolean isSystem;
    public final String text;

    public SystemMessage(int localId, String body, Date sentAt, boolean isSystem, String text) {
        super(localId, body, sentAt);

        this.isSystem = isSystem;
        this.text = text;
    }

    /**
     * This form leaves body null in ChatMessage.
     */
    public SystemMessage(int localId, Date sentAt, boolean isSystem, String text) {
        super(localId, sentAt);

        this.isSystem = isSystem;
        this.text = text;
    }
}
