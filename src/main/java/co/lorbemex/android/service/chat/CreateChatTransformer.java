/*
 * Builds and sends the request that creates a chat once the language is known. transform receives
 * the language code and fills a ChatCreateRequest with it and with the menu id and verifiable flag
 * held since construction. It then enqueues a POST through the controller's API client;
 * CreateChatCallback wraps the given callback and receives the server's Chat.
 */
package co.lorbemex.android.service.chat;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.request.ChatCreateRequest;
import co.lorbemex.android.common.util.Transformer;
import co.lorbemex.android.data.model.Chat;

/**
 * A transformer to create a chat.
 */
public final class CreateChatTransformer implements Transformer {
    final ChatController chatController;
    final int menuId;
    final boolean verifiable;
    final ChatController.ChatCallback callback;

    public CreateChatTransformer(ChatController chatController, int menuId,
                                 boolean verifiable, ChatController.ChatCallback callback) {
        this.chatController = chatController;
        this.menuId = menuId;
        this.verifiable = verifiable;
        this.callback = callback;
    }

    @Override
    public Object transform(Object input) {
        // The input must be a String language code, as ChatLanguageCallback passes; any other type
        // throws ClassCastException.
        return createChat((String) input);
    }

    /**
     * Always returns null; the outcome reaches the callback asynchronously through
     * CreateChatCallback, not through the return value.
     */
    private Void createChat(String language) {
        // Create a new chat
        ChatCreateRequest chatRequest = new ChatCreateRequest();
        chatRequest.verifiable = verifiable;
        // The nested options object must exist before menuId and language are set on it.
        chatRequest.chat = new ChatCreateRequest.ChatOptions();
        chatRequest.chat.menuId = menuId;
        chatRequest.chat.language = language;

        // The client is read from the controller at each call, not kept here.
        UjetApiClient apiClient = chatController.apiClient;
        // The wrapper gets the controller as well as the caller's callback.
        CreateChatCallback createChatCallback = new CreateChatCallback(chatController, callback);
        // Posts to the relative "chats" path with the serialized request; menuId and verifiable
        // come from the values captured at construction.
        HttpRequest request = new HttpRequest.RequestBuilder(apiClient.baseUrl, "chats", HttpMethod.Post)
                .jsonBody(apiClient.payloadConverter.toJson(chatRequest))
                .build();
        // The response body is parsed as a Chat before it reaches the wrapper.
        apiClient.requestClient.enqueue(request, Chat.class, createChatCallback);
        return null;
    }
}
