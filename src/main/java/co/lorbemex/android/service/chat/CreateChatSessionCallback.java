/*
 * Finishes a chat creation attempt on the session: each of the three outcomes resets its pending
 * counter and tells the session's listener, if one is set. Only a created chat is stored, and only
 * a created chat starts polling.
 */
package co.lorbemex.android.service.chat;

import co.lorbemex.android.data.model.Chat;

/**
 * Callback to create a chat.
 */
public final class CreateChatSessionCallback implements ChatController.ChatCallback {
    final ChatSession chatSession;

    public CreateChatSessionCallback(ChatSession chatSession) {
        this.chatSession = chatSession;
    }

    @Override
    public void onChatCreated(Chat chat) {
        // Every outcome clears pendingCount, so a finished attempt never leaves it raised.
        chatSession.pendingCount = 0;
        // Stored before the listener runs, so the listener can already read it from the session.
        chatSession.chat = chat;
        if (chatSession.listener != null) chatSession.listener.onChatCreated(chat);
        // Polling starts only after the chat is set, since scheduleRefresh requires a chat.
        chatSession.scheduleRefresh();
    }

    @Override
    public void onNoChat() {
        chatSession.pendingCount = 0;
        // No chat leaves the session's chat as it was.
        if (chatSession.listener != null) chatSession.listener.onChatEmpty();
    }

    @Override
    public void onError(int errorCode, String message) {
        chatSession.pendingCount = 0;
        if (chatSession.listener != null) {
            chatSession.listener.onChatError("Failed to create a chat", errorCode, message);
        }
    }
}
