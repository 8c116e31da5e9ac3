/*
 * Use case that loads TextLabels for a project chosen through a LanguagePresenter and hands them
 * to its callback as an AudioUrlsResult. After an optional cache clear, it starts the presenter.
 * Only when the presenter reports a project through onLanguageSelected does it ask the
 * AuthRepository to load labels for that project.
 */
package co.lorbemex.android.clean.usecase.lookup.impl;

import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.language.LanguagePresenter;
import co.lorbemex.android.clean.usecase.lookup.AuthRepository;

public final class AudioUrlsRequest extends UseCase<AudioUrlsRequest.AudioUrlsParams,
        AudioUrlsRequest.AudioUrlsResult> {

    final AuthRepository source;
    private final LanguagePresenter executor;

    public AudioUrlsRequest(AuthRepository source,
                            LanguagePresenter executor) {
        this.source = source;
        this.executor = executor;
    }

    public static final class AudioUrlsResult implements ResponseValue {

        public final TextLabels item;

        public AudioUrlsResult(TextLabels item) {
            this.item = item;
        }
    }

    public static final class AudioUrlsParams implements RequestValues {

        final boolean clearCache;

        public AudioUrlsParams(boolean clearCache) {
            this.clearCache = clearCache;
        }
    }

    @Override
    public void executeUseCase(final AudioUrlsRequest.AudioUrlsParams params) {

        if (params.clearCache) {
            source.clear();
        }

        // The outcome depends on the presenter calling back. Each onLanguageSelected call starts
        // its own load and its own callback report, and no call means no report at all.
        executor.start(new LanguagePresenter.LanguageListener() {
            @Override
            public void onLanguageSelected(String project) {
                source.load(project, new DataCallback<TextLabels>() {
                    @Override
                    public void onSuccess(TextLabels response) {
                        AudioUrlsResult audioUrls = new AudioUrlsResult(response);
                        callback.onSuccess(audioUrls);
                    }

                    @Override
                    public void onError() {
                        // Repository failures go straight to callback.onError.
                        callback.onError();
                    }
                });
            }
        });

    }

}
