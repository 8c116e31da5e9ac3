/*
 * Handles the answer to a chat-creation request. A chat that comes back is stored through the
 * controller's local repository, and the result is reported to an optional ChatCallback.
 */
package co.lorbemex.android.service.chat;

import java.net.HttpURLConnection;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.data.model.Chat;

final class CreateChatCallback implements Callback<Chat> {
    final ChatController chatController;
    final ChatController.ChatCallback callback;

    CreateChatCallback(ChatController chatController, ChatController.ChatCallback callback) {
        this.chatController = chatController;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpRequest request, Result2<Chat> result) {
        Chat chat = result.body;
        // Only an HTTP 200 with a body counts as success, and the chat is stored before the
        // callback runs. Any other answer passes its code and error message to onError.
        if (result.code == HttpURLConnection.HTTP_OK && chat != null) {
            chatController.localRepository.setChat(chat);
            if (callback != null) {
                callback.onChatCreated(chat);
            }
        } else if (callback != null) {
            callback.onError(result.code, result.errorMessage);
        }
    }

    @Override
    public void onError(HttpRequest request, Throwable throwable) {
        if (callback != null) {
            // A transport failure is reported as code 0 with a null message, which sets it apart
            // from HTTP status codes.
            callback.onError(0, null);
        }
    }
}
