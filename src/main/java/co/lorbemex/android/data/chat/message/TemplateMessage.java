package co.lorbemex.android.data.chat.message;

import java.util.Date;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

/**
 * A canned message from the agent side, with the end user's name put in its placeholders.
 */
public final class TemplateMessage extends ChatMessage {
    public final String text;

    public TemplateMessage(int localId, String body, Date sentAt, String text) {
        super(localId, body, sentAt);
        this.text = text;
    }
}
