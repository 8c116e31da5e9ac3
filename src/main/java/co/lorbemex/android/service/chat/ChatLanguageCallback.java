/*
 * Receives the outcome of the language lookup, records the language code on the chat controller
 * and hands that code to the transformer. Every outcome calls the transformer exactly once, and
 * its return value is dropped.
 */
package co.lorbemex.android.service.chat;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.common.util.Transformer;

import java.util.Locale;

/**
 * A use case callback to pass the current language to the given transformer.
 */
public final class ChatLanguageCallback implements UseCase.UseCaseCallback {
    /**
     * Its language field is overwritten on every outcome, so it ends holding the code that was
     * last passed on.
     */
    final ChatController chatController;
    final Transformer transformer;

    public ChatLanguageCallback(ChatController chatController, Transformer transformer) {
        this.chatController = chatController;
        this.transformer = transformer;
    }

    @Override
    public void onError() {
        // Falls back to English so chat creation still proceeds when language lookup fails.
        chatController.language = Locale.ENGLISH.getLanguage();
        transformer.transform(chatController.language);
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a LanguageResult; the language is cached on the controller before
        // being handed on.
        chatController.language = ((LanguageRequest.LanguageResult) result).language;
        transformer.transform(chatController.language);
    }
}
