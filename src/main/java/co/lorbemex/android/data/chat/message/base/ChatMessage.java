/*
 * Common state for every chat message: a local id, a send time, an optional body and an upload
 * status, which each constructor starts at Sending.
 */
package co.lorbemex.android.data.chat.message.base;

import co.lorbemex.android.data.enums.UploadStatus;

import java.util.Date;

public abstract class ChatMessage {
    private String body;
    public int localId;
    public Date sentAt;
    public UploadStatus status;

    /**
     * The no-arg form stamps sentAt with the current time and leaves localId at 0 and body null.
     */
    public ChatMessage() {
        this.status = UploadStatus.Sending;
        this.sentAt = new Date();
    }

    public ChatMessage(int localId, String body, Date sentAt) {
        this.status = UploadStatus.Sending;
        this.localId = localId;
        this.sentAt = sentAt;
        this.body = body;
    }

    public ChatMessage(int localId, Date sentAt) {
        this.status = UploadStatus.Sending;
        this.localId = localId;
        this.sentAt = sentAt;
    }
}
