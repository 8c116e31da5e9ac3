/*
 * Wraps the language that LanguagePresenter.start delivers in a LanguageResult and passes it to
 * the use case callback; the request values are ignored.
 */
package co.lorbemex.android.clean.language2;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.language.LanguagePresenter;

public final class LanguageRequest extends UseCase {

    private final LanguagePresenter repository;

    public LanguageRequest(LanguagePresenter repository) {
        this.repository = repository;
    }

    @Override
    public void executeUseCase(RequestValues requestValues) {
        // No error path exists here, so success is reported only when start hands back a language.
        // The callback is the one inherited from UseCase.
        repository.start(language -> callback.onSuccess(new LanguageResult(language)));
    }

    public static final class LanguageResult implements ResponseValue {

        public String language;

        public LanguageResult(String language) {
            this.language = language;
        }
    }

    public static final class LanguageParams implements RequestValues {
    }
}
