/*
 * Chat message that adds a text field to the body, local id and send time kept by ChatMessage.
 */
package co.lorbemex.android.data.chat.message;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

import java.util.Date;

public final class ActionMessage extends ChatMessage {
    public String text;

    public ActionMessage(int localId, String body, Date sentAt, String text) {
        super(localId, body, sentAt);
        this.text = text;
    }
}
