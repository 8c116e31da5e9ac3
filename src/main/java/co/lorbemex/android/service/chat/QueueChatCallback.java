/*
 * Handles the result of queueing one chat: a failure is logged with the chat id and reported to
 * the session listener, and a success passes the returned chat to ChatSession.applyChatUpdate.
 */
package co.lorbemex.android.service.chat;

import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.libs.logging.Logger;

/**
 * A task callback to enqueue the current chat.
 */
public final class QueueChatCallback implements TaskCallback {
    final ChatSession chatSession;
    /**
     * Used only in the failure log line.
     */
    final int chatId;

    public QueueChatCallback(ChatSession chatSession, int chatId) {
        this.chatSession = chatSession;
        this.chatId = chatId;
    }

    @Override
    public void onTaskFailure() {
        Logger.d("Failed to queue the chat %d", chatId);
        // Queue failure leaves the chat in place; only the listener is told.
        if (chatSession.listener != null) {
            chatSession.listener.onChatQueueFailed();
        }
    }

    @Override
    public void onTaskSuccess(Object result) {
        // The result must be a Chat; anything else throws ClassCastException.
        Chat update = (Chat) result;
        // Applied only if the chat is still the session's current one.
        ChatSession.applyChatUpdate(chatSession, update);
    }
}
