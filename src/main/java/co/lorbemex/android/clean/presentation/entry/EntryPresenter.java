/*
 * Drives the entry screen. On the first start it shows loading and runs two company queries one
 * after the other; the second runs whichever way the first ends. It then stores the company in the
 * repository, loads the preferred language and, when the lite SDK setting is available, loads root
 * menus to choose between a next button and a call button. Later starts reuse the cached company
 * and menus instead of querying again. Use-case callbacks on the shared executor write the fields
 * company, menus, preferredLanguage and started. Each view call is guarded by
 * view.onScheduleFinished(), so results that arrive after the view is gone only update state.
 */
package co.lorbemex.android.clean.presentation.entry;

import android.text.TextUtils;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.lookup.impl.AudioUrlsRequest;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.inappivr.call.GetInAppIvrCallArgs;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.clean.menu.interactor.MenuRootLoader;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.FeatureFlags;

public final class EntryPresenter implements EntryContract.Presenter {
    private final LanguageRequest languageUseCase;
    private final GetInAppIvrCallArgs settingsUseCase;
    private final AudioUrlsRequest statusUseCase;
    final EntryContract.EntryView view;
    final UseCaseHandler executor;
    final LocalRepository repository;
    final CallDataUseCase companyUseCase;
    final AppSettings config;
    final MenuRootLoader menuUseCase;
    /**
     * Set only by the second company query. It stays null until that query succeeds, which
     * isFaqMode and the restart branch of start check for.
     */
    CompanySettings company;
    /**
     * Filled only by a successful menu load. It stays null when the lite SDK is unavailable or the
     * load failed or has not returned, and the restart branch treats null differently from an
     * empty array.
     */
    Menu[] menus;
    String preferredLanguage;
    /**
     * Set to true as soon as the first requests are queued, and cleared when the second company
     * query fails, so the next start repeats the whole sequence.
     */
    boolean started;
    boolean settingsLoaded;

    /**
     * Only config, executor and settingsUseCase are checked for null here; the other collaborators
     * are stored as given.
     */
    EntryPresenter(
            AppSettings config,
            LocalRepository repository,
            EntryContract.EntryView view,
            UseCaseHandler executor,
            CallDataUseCase companyUseCase,
            MenuRootLoader menuUseCase,
            LanguageRequest languageUseCase,
            GetInAppIvrCallArgs settingsUseCase,
            AudioUrlsRequest statusUseCase) {
        this.config = Preconditions.requireNonNullValue(config);
        this.repository = repository;
        this.view = view;
        this.executor = Preconditions.requireNonNullValue(executor);
        this.companyUseCase = companyUseCase;
        this.menuUseCase = menuUseCase;
        this.languageUseCase = languageUseCase;
        this.settingsUseCase = Preconditions.requireNonNullValue(settingsUseCase);
        this.statusUseCase = statusUseCase;
    }

    @Override
    public void start() {
        // The first start queries the server; any later start just refreshes the view from cached
        // fields and reloads the language.
        if (!started) {
            // The language menu stays disabled until the company's enabled languages are known; it
            // is re-enabled further down when there is more than one.
            view.setLanguageMenuEnabled(false);
            view.showLoading();

            executor.execute(companyUseCase, new CallDataUseCase.CompanyQueryParams(true, (byte) 0),
                    new UseCase.UseCaseCallback<CallDataUseCase.CompanyQueryResult>() {
                        @Override
                        public void onSuccess(CallDataUseCase.CompanyQueryResult response) {
                            final CompanySettings settings = response.company;
                            if (view.onScheduleFinished()) {
                                view.setCompanyName(settings.name);
                            }
                            // The flag is set right before the check, so the nested query runs
                            // after every success; onError below does the same, so the second
                            // query runs whichever way the first query ends.
                            settingsLoaded = true;
                            if (settingsLoaded) {
                                executor.executeWithListener(companyUseCase, new CallDataUseCase.CompanyQueryParams(true),
                                        new UseCase.UseCaseCallback<CallDataUseCase.CompanyQueryResult>() {
                                            @Override
                                            public void onSuccess(CallDataUseCase.CompanyQueryResult response) {
                                                company = response.company;
                                                // The company is stored before loadLanguage is
                                                // called, so loadLanguage's error fallback can read
                                                // the company's enabled languages.
                                                repository.setCompany(company);

                                                loadLanguage();
                                                // Menus are fetched only when the lite SDK setting
                                                // exists and is available; otherwise the next button
                                                // is shown at once.
                                                if (company.liteSdkSetting != null &&
                                                        company.liteSdkSetting.isLiteSdkAvailable()) {
                                                    MenuRootLoader.MenuRequest menuRequest =
                                                            ((MenuRootLoader.MenuRequest) null)
                                                                    .forDirectAccess(config.menuKey);

                                                    executor.executeWithListener(menuUseCase, menuRequest,
                                                            new UseCase.UseCaseCallback<MenuRootLoader.MenuRootResult>() {
                                                                @Override
                                                                public void onSuccess(MenuRootLoader.MenuRootResult response) {
                                                                    menus = response.menus;

                                                                    if (view.onScheduleFinished()) {
                                                                        // Example: 3 menus gives the next button; 0 menus
                                                                        // with FAQ mode off gives the call button; 0 menus
                                                                        // with FAQ mode on still gives the next button.
                                                                        if (menus.length > 0 || isFaqMode()) {
                                                                            view.showNextButton();
                                                                        } else {
                                                                            view.showCallButton();
                                                                        }
                                                                    }
                                                                }

                                                                // On a menu failure, menus stays as it was (null on
                                                                // a first start), and the user is offered the call
                                                                // button.
                                                                @Override
                                                                public void onError() {
                                                                    // Show the call button and let the end user call
                                                                    view.showCallButton();
                                                                }
                                                            });
                                                } else {
                                                    FeatureFlags.isEnabled();
                                                    if (view.onScheduleFinished()) {
                                                        view.showNextButton();
                                                    }
                                                }

                                                // This runs right after the menu request is queued
                                                // rather than in its callback, so the name and the
                                                // language menu appear before menus arrive.
                                                if (view.onScheduleFinished()) {
                                                    view.setCompanyName(company.name);
                                                    // Example: a company with 2 enabled languages
                                                    // enables the menu; with 1 it stays disabled.
                                                    view.setLanguageMenuEnabled(
                                                            company.getEnabledLanguages().length > 1);
                                                }
                                            }

                                            // Clearing started means the next start() reruns both
                                            // company queries instead of reading a company that
                                            // was never set.
                                            @Override
                                            public void onError() {
                                                if (view.onScheduleFinished()) {
                                                    view.showServerError();
                                                    view.closeScreen();
                                                }
                                                // Make started false (reset)
                                                started = false;
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onError() {
                            // The error path of the first query goes through the same second query
                            // and follow-up steps as the success path; it just skips showing the
                            // early company name.
                            settingsLoaded = true;
                            if (settingsLoaded) {
                                executor.executeWithListener(companyUseCase, new CallDataUseCase.CompanyQueryParams(true),
                                        new UseCase.UseCaseCallback<CallDataUseCase.CompanyQueryResult>() {
                                            @Override
                                            public void onSuccess(CallDataUseCase.CompanyQueryResult response) {
                                                company = response.company;
                                                repository.setCompany(company);

                                                loadLanguage();
                                                if (company.liteSdkSetting != null &&
                                                        company.liteSdkSetting.isLiteSdkAvailable()) {
                                                    MenuRootLoader.MenuRequest menuRequest =
                                                            ((MenuRootLoader.MenuRequest) null)
                                                                    .forDirectAccess(config.menuKey);

                                                    executor.executeWithListener(menuUseCase, menuRequest,
                                                            new UseCase.UseCaseCallback<MenuRootLoader.MenuRootResult>() {
                                                                @Override
                                                                public void onSuccess(MenuRootLoader.MenuRootResult response) {
                                                                    menus = response.menus;

                                                                    if (view.onScheduleFinished()) {
                                                                        if (menus.length > 0 || isFaqMode()) {
                                                                            view.showNextButton();
                                                                        } else {
                                                                            view.showCallButton();
                                                                        }
                                                                    }
                                                                }

                                                                @Override
                                                                public void onError() {
                                                                    // Show the call button and let the end user call
                                                                    view.showCallButton();
                                                                }
                                                            });
                                                } else {
                                                    FeatureFlags.isEnabled();
                                                    if (view.onScheduleFinished()) {
                                                        view.showNextButton();
                                                    }
                                                }

                                                if (view.onScheduleFinished()) {
                                                    view.setCompanyName(company.name);
                                                    view.setLanguageMenuEnabled(
                                                            company.getEnabledLanguages().length > 1);
                                                }
                                            }

                                            @Override
                                            public void onError() {
                                                if (view.onScheduleFinished()) {
                                                    view.showServerError();
                                                    view.closeScreen();
                                                }
                                                // Make started false (reset)
                                                started = false;
                                            }
                                        });
                            }
                        }
                    });
            // The status request is queued with no callback, so its result never reaches this
            // presenter.
            executor.execute(statusUseCase, new AudioUrlsRequest.AudioUrlsParams(true));
            // Because started is set before any callback runs, a repeated start during loading
            // takes the else branch with company still null and only reloads the language.
            started = true;
        } else {
            // On a restart the language is reloaded every time, and the buttons are rebuilt from
            // the cached company and menus.
            loadLanguage();
            if (view.onScheduleFinished()) {
                if (company != null) {
                    view.setCompanyName(company.name);
                    view.setLanguageMenuEnabled(
                            company.getEnabledLanguages().length > 1);
                    FeatureFlags.isEnabled();
                    // The call button is chosen only for a known empty menu array with FAQ mode
                    // off; a null menus (never loaded or failed) falls through to the next button.
                    if (menus != null && menus.length == 0 && !isFaqMode()) {
                        view.showCallButton();
                    } else {
                        view.showNextButton();
                    }
                }
            }
        }
    }

    @Override
    public void onLanguageMenuClicked() {
        if (view.onScheduleFinished()) {
            view.showLanguagePicker();
        }
    }

    @Override
    public void onNextClicked() {
        // FAQ mode opens the web page, and every other case opens the menu screen.
        if (isFaqMode()) {
            view.showWebPage();
        } else {
            view.showMenu();
        }
    }

    /**
     * Loads the current language.
     */
    final void loadLanguage() {
        // The language result is cached in preferredLanguage and in the repository, so later
        // screens read the same value.
        executor.executeWithListener(languageUseCase, new LanguageRequest.LanguageParams(),
                new UseCase.UseCaseCallback<LanguageRequest.LanguageResult>() {
                    @Override
                    public void onSuccess(LanguageRequest.LanguageResult response) {
                        preferredLanguage = response.language;
                        repository.setUserPreferredLanguage(preferredLanguage);
                        if (view.onScheduleFinished()) {
                            view.setLanguage(preferredLanguage);
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure, the presenter falls back to the company's first enabled
                        // language. If the company is null or lists none, the previous
                        // preferredLanguage is kept.
                        if (company != null) {
                            if (company.getEnabledLanguages().length > 0) {
                                preferredLanguage = company.getEnabledLanguages()[0].language;
                                repository.setUserPreferredLanguage(preferredLanguage);
                            }
                        }
                        // The view is updated only when some language is known; a first-time
                        // failure before the company loads leaves the view unchanged.
                        if (view.onScheduleFinished() && preferredLanguage != null) {
                            view.setLanguage(preferredLanguage);
                        }
                    }
                });
    }

    /**
     * Checks whether the FAQ mode should be used.
     *
     * @return true if we should use the faq mode. false otherwise.
     */
    final boolean isFaqMode() {
        // FAQ mode needs an available FAQ setting and no configured menu key. For example, an
        // available FAQ with menuKey null or "" gives true, while any non-empty menuKey gives
        // false.
        return company != null && company.faqSetting != null &&
                company.faqSetting.isAvailable() && TextUtils.isEmpty(config.menuKey);
    }
}
