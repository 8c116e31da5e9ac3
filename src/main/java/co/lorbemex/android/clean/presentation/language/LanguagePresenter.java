/*
 * Loads the current language and the supported language codes in parallel, and shows the list once
 * enough has arrived. When a selection was passed in or picked, the list shows as soon as the
 * codes arrive; otherwise it also waits for the current-language lookup to finish, whether it
 * succeeds or fails. selectLanguage only records the choice. confirm sends it through the save use
 * case; on success it writes it to the repository, notifies the view and closes, and on error it
 * just closes.
 */
package co.lorbemex.android.clean.presentation.language;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.enduser.update.SaveEndUserName;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.clean.language2.SupportedLanguagesRequest;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.LocalRepository;

import java.util.ArrayList;

public final class LanguagePresenter implements LanguageContract.Presenter {
    final LocalRepository repository;
    private final SaveEndUserName saveLanguageUseCase;
    final LanguageContract.View2 view;
    private final SupportedLanguagesRequest languagesUseCase;
    private final LanguageRequest currentLanguageUseCase;
    private final UseCaseHandler executor;
    /**
     * The explicit selection, from the constructor or selectLanguage. When it is set it takes
     * priority over the looked-up language in showLanguages.
     */
    String language;
    ArrayList<String> languageCodes;
    /**
     * Holds the looked-up current language, or null after a failed lookup; confirm later
     * overwrites it with the chosen language.
     */
    String pendingLanguage;
    /**
     * Becomes true once the current-language lookup has returned either way; without an explicit
     * selection, the list is not shown until then.
     */
    boolean languageResolved;

    LanguagePresenter(LocalRepository repository,
                      UseCaseHandler executor,
                      SupportedLanguagesRequest languagesUseCase,
                      LanguageRequest currentLanguageUseCase,
                      SaveEndUserName saveLanguageUseCase,
                      LanguageContract.View2 view,
                      String language) {
        this.repository = repository;
        this.executor = Preconditions.requireNonNullValue(executor);
        this.languagesUseCase = Preconditions.requireNonNullValue(languagesUseCase);
        this.currentLanguageUseCase = Preconditions.requireNonNullValue(currentLanguageUseCase);
        this.saveLanguageUseCase = Preconditions.requireNonNullValue(saveLanguageUseCase);
        this.view = Preconditions.requireNonNullValue(view);
        this.language = language;
    }

    @Override
    public void start() {
        // Both requests are queued together, so either may finish first. For example, with
        // language null and codes arriving first, nothing is shown until the lookup returns and
        // shows the codes with pendingLanguage.
        executor.executeWithListener(currentLanguageUseCase, new LanguageRequest.LanguageParams(),
                new UseCase.UseCaseCallback<LanguageRequest.LanguageResult>() {
                    @Override
                    public void onSuccess(LanguageRequest.LanguageResult response) {
                        pendingLanguage = response.language;
                        languageResolved = true;
                        if (languageCodes != null) {
                            if (language != null) {
                                view.showLanguages(languageCodes, language);
                            } else {
                                if (languageResolved) {
                                    view.showLanguages(languageCodes, pendingLanguage);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // A failed lookup leaves no preselection, so the view falls back to the
                        // first entry.
                        pendingLanguage = null;
                        languageResolved = true;
                        if (languageCodes != null) {
                            if (language != null) {
                                view.showLanguages(languageCodes, language);
                            } else {
                                if (languageResolved) {
                                    view.showLanguages(languageCodes, pendingLanguage);
                                }
                            }
                        }
                    }
                });
        executor.executeWithListener(languagesUseCase, new SupportedLanguagesRequest.SupportedLanguagesParams(),
                new UseCase.UseCaseCallback<SupportedLanguagesRequest.SupportedLanguagesResult>() {
                    @Override
                    public void onSuccess(SupportedLanguagesRequest.SupportedLanguagesResult response) {
                        languageCodes = response.languages;
                        if (languageCodes != null) {
                            if (language != null) {
                                view.showLanguages(languageCodes, language);
                            } else {
                                if (languageResolved) {
                                    view.showLanguages(languageCodes, pendingLanguage);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // A failed list load substitutes an empty list, so the view is still
                        // updated instead of never being shown.
                        languageCodes = new ArrayList<>();
                        if (languageCodes != null) {
                            if (language != null) {
                                view.showLanguages(languageCodes, language);
                            } else {
                                if (languageResolved) {
                                    view.showLanguages(languageCodes, pendingLanguage);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void selectLanguage(String selectedLanguage) {
        // The choice is only recorded; no request is made until confirm.
        language = selectedLanguage;
    }

    @Override
    public void confirm() {
        // The choice is copied into pendingLanguage because the success callback writes
        // pendingLanguage, not language, to the repository.
        pendingLanguage = language;
        executor.executeWithListener(saveLanguageUseCase, new SaveEndUserName.SaveEndUserNameRequest(language),
                new UseCase.UseCaseCallback<SaveEndUserName.SaveEndUserNameResponse>() {
                    @Override
                    public void onError() {
                        if (view.onScheduleFinished()) {
                            view.close();
                        }
                    }

                    @Override
                    public void onSuccess(SaveEndUserName.SaveEndUserNameResponse response) {
                        // The repository is updated only after the save succeeds; on error the
                        // screen closes and the stored language is left unchanged.
                        repository.setUserPreferredLanguage(pendingLanguage);
                        if (view.onScheduleFinished()) {
                            view.notifyLanguageChanged(language);
                            view.close();
                        }
                    }
                });
    }
}
