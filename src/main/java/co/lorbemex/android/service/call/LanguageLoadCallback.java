/*
 * Receives the language lookup result, caches it on the CallCreator, and hands it to the waiting
 * request-building step.
 */
package co.lorbemex.android.service.call;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.common.util.Transformer;

import java.util.Locale;

final class LanguageLoadCallback implements UseCase.UseCaseCallback {
    final CallCreator creator;
    final Transformer<String, Void> transformer;

    LanguageLoadCallback(CallCreator creator, Transformer<String, Void> transformer) {
        this.creator = creator;
        this.transformer = transformer;
    }

    @Override
    public final void onSuccess(Object response) {
        final String language = ((LanguageRequest.LanguageResult) response).language;
        creator.cachedLanguage = language;
        transformer.transform(creator.cachedLanguage);
    }

    @Override
    public final void onError() {
        // A failed lookup falls back to Locale.ENGLISH's code "en" and caches it too, so later
        // requests through this creator don't retry the lookup.
        creator.cachedLanguage = Locale.ENGLISH.getLanguage();
        transformer.transform(creator.cachedLanguage);
    }
}
