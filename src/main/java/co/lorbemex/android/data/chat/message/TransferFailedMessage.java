/*
 * A chat message type that forwards its local id, body and sent time to ChatMessage.
 */
package co.lorbemex.android.data.chat.message;

import java.util.Date;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

/**
 * The transfer to another agent failed: it takes away the transfer notice and is not shown.
 */
public final class TransferFailedMessage extends ChatMessage {

    public TransferFailedMessage(int localId, Date sentAt, String body) {
        // The constructor takes the time before the body, but ChatMessage takes body then time, so
        // the order is swapped here.
        super(localId, body, sentAt);
    }
}
