/*
 * Chat message whose body is the sender's name; it adds no fields of its own.
 */
package co.lorbemex.android.data.chat.message;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

import java.util.Date;

public final class HeaderMessage extends ChatMessage {
    public HeaderMessage(int localId, Date sentAt, String senderName) {
        super(localId, senderName, sentAt);
    }
}
