/*
 * Chat message that adds a caption string to the body, local id and send time kept by ChatMessage.
 */
package co.lorbemex.android.data.chat.message;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

import java.util.Date;

public final class AttachmentMessage extends ChatMessage {
    public String caption;

    public AttachmentMessage(int localId, String body, Date sentAt, String caption) {
        super(localId, body, sentAt);
        this.caption = caption;
    }
}
