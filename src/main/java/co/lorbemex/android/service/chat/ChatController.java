package co.lorbemex.android.service.chat;

import android.content.Context;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Chat;

/**
 * Chat controller to handle the chat creation with the current language.
 */
public final class ChatController {
    /**
     * Used by CreateChatTransformer and CreateChatCallback to post chats and store the created one.
     */
    final UjetApiClient apiClient;
    public final Context context;
    public final LanguageRequest chatRepository;
    public final UseCaseHandler chatUseCase;
    final LocalRepository localRepository;

    /**
     * Written by ChatLanguageCallback before each transform; holds the language last resolved,
     * falling back to English when language lookup fails.
     */
    public String language;

    public ChatController(Context context, UjetApiClient apiClient,
                          LanguageRequest repository,
                          UseCaseHandler chatUseCase,
                          LocalRepository localRepo) {
        this.context = context;
        this.apiClient = apiClient;
        this.chatRepository = repository;
        this.chatUseCase = chatUseCase;
        this.localRepository = localRepo;
    }

    /**
     * Only one of the three methods fires per creation attempt; CreateChatCallback passes code 0
     * and a null message when the request itself fails.
     */
    public interface ChatCallback {
        void onChatCreated(Chat chat);

        void onNoChat();

        void onError(int errorCode, String message);
    }
}
