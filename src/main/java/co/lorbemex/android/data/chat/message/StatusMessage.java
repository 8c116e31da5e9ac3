/*
 * Chat message holding a status text next to the body, local id and send time from ChatMessage.
 */
package co.lorbemex.android.data.chat.message;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

import java.util.Date;

public final class StatusMessage extends ChatMessage {
    public String text;

    public StatusMessage(int localId, String body, Date sentAt, String text) {
        super(localId, body, sentAt);
        this.text = text;
    }
}
