package co.lorbemex.android.data.chat.message;

import java.util.Date;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

/**
 * Notice that the chat is being transferred to another agent; a failed transfer removes it.
 */
public final class TransferStartedMessage extends ChatMessage {
    public final String text;

    public TransferStartedMessage(int localId, String body, Date sentAt, String text) {
        super(localId, body, sentAt);
        this.text = text;
    }
}
