/*
 * Decides whether the web page screen shows the company's FAQ page or sends the user to the menu.
 * onResume is the entry point: if the view already has a URL it does nothing. Otherwise, when
 * settings require a company and FAQ mode is off, it queries the company, stores it in the
 * repository and may switch to the menu. In every other case it goes through loadFaq. loadFaq uses
 * the cached company or fetches it, then loads the cleaned-up FAQ URL or opens the menu, and
 * signals readiness. Navigation and sharing calls are direct forwards to the view.
 */
package co.lorbemex.android.clean.presentation.webpage;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.menu.interactor.MenuRootLoader;
import co.lorbemex.android.clean.menu.interactor.SubMenuRequest;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.company.FaqSetting;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.FeatureFlags;

final class WebPagePresenter implements WebPageContract.Presenter {

    /**
     * Only the view is null-checked at construction; the other arguments are stored as given.
     */
    final WebPageContract.View2 view;

    @VisibleForTesting
    final AppSettings settings;

    @VisibleForTesting
    final int menuId;
    @VisibleForTesting
    final LocalRepository repository;

    @VisibleForTesting
    final MenuRootLoader companyCache;

    /**
     * Set by whichever company query succeeds, and stays null until then or when the result
     * carries no company.
     */
    @VisibleForTesting
    CompanySettings company;

    @VisibleForTesting
    final UseCaseHandler useCaseRunner;

    private final SubMenuRequest settingsProvider;
    private final CallDataUseCase companyQuery;
    /**
     * In FAQ mode, onResume skips its own company query and back presses pop the back stack
     * instead of opening the menu.
     */
    private boolean faqType;

    WebPagePresenter(@NonNull WebPageContract.View2 view,
                     @NonNull AppSettings settings,
                     @NonNull LocalRepository repository,
                     int menuId,
                     boolean faqType,
                     @NonNull UseCaseHandler useCaseRunner,
                     @NonNull MenuRootLoader companyCache,
                     @NonNull SubMenuRequest settingsProvider,
                     @NonNull CallDataUseCase companyQuery) {
        this.view = Preconditions.requireNonNullValue(view);
        this.settings = settings;
        this.repository = repository;
        this.menuId = menuId;
        this.faqType = faqType;
        this.useCaseRunner = useCaseRunner;
        this.companyCache = companyCache;
        this.settingsProvider = settingsProvider;
        this.companyQuery = companyQuery;
    }

    /**
     * Runs the task at once when a company is cached. Otherwise it queries first and runs the task
     * on success or on error; after an error the company stays null, so the task must handle null.
     */
    private void runWhenCompanyReady(@NonNull final Runnable runnable) {
        if (company != null) {
            runnable.run();
            return;
        }

        useCaseRunner.execute(companyQuery,
                new CallDataUseCase.CompanyQueryParams(false),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        CallDataUseCase.CompanyQueryResult result =
                                (CallDataUseCase.CompanyQueryResult) response;
                        company = result.company;
                        runnable.run();
                    }

                    @Override
                    public void onError() {
                        runnable.run();
                    }
                });
    }

    @Override
    public void onResume() {
        if (view.hasUrl()) {
            //keep view until load another faq page
            return;
        }

        FeatureFlags.isEnabled();

        // In FAQ mode this query is skipped, but loadFaq still fetches the company through
        // runWhenCompanyReady if none is cached.
        if (settings.companyRequired && !faqType) {
            useCaseRunner.executeWithListener(companyQuery,
                    new CallDataUseCase.CompanyQueryParams(true), new UseCase.UseCaseCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            CallDataUseCase.CompanyQueryResult result =
                                    (CallDataUseCase.CompanyQueryResult) response;
                            company = result.company;

                            // Stores the result even when it is null.
                            repository.setCompany(company);

                            // The FAQ is shown only if the company has an available FAQ setting
                            // and settings.menuKey is empty.
                            boolean showFaq = company != null
                                    && company.faqSetting != null
                                    && company.faqSetting.isAvailable()
                                    && TextUtils.isEmpty(settings.menuKey);

                            // When the view is not attached this check is skipped and loadFaq
                            // runs. It loads the FAQ whenever one is available, whatever menuKey
                            // holds, for example a set menuKey with an available FAQ.
                            if (!showFaq && view.isAttached()) {
                                // The current page is popped before the menu opens, so the menu
                                // takes its place.
                                view.popBackStack();
                                //keep menu flow again
                                view.openMenu();
                                return;
                            }

                            loadFaq();
                        }


                        // On error loadFaq still runs, and it falls back to the menu when no
                        // company is available.
                        @Override
                        public void onError() {
                            loadFaq();
                        }
                    });
            return;
        }

        loadFaq();
    }

    @Override
    public void onBackPressed() {
        FeatureFlags.isEnabled();
        // In FAQ mode, going back returns to the previous screen instead of opening the menu.
        if (faqType) {
            view.popBackStack();
            return;
        }
        view.openMenu();
    }

    @Override
    public void onGoBack() {
        view.goBack();
    }

    @Override
    public void onGoForward() {
        view.goForward();
    }

    @Override
    public void onReload() {
        view.reload();
    }

    @Override
    public void onShare() {
        view.shareLink();
    }

    @Override
    public void onCopyLink() {
        view.copyLink();
    }

    @Override
    public void onOpenInBrowser() {
        view.openInBrowser();
    }

    /**
     * When reached from onResume's success callback the company is already cached, so the task
     * runs at once without a second query.
     */
    void loadFaq() {
        runWhenCompanyReady(new Runnable() {
            @Override
            public void run() {
                if (company != null && company.faqSetting != null && company.faqSetting.isAvailable()) {
                    FaqSetting faqSetting = company.faqSetting;
                    // Trim the URL and add a scheme when it has none
                    if (faqSetting.url != null) {
                        faqSetting.url = faqSetting.url.trim();
                        faqSetting.url = faqSetting.url.startsWith("http") ? faqSetting.url : "http://" + faqSetting.url;
                    }
                    // A null URL is passed through unchanged when the setting has none.
                    view.loadUrl(faqSetting.url);
                } else {
                    FeatureFlags.isEnabled();
                    view.openMenu();
                }
                // Readiness is signalled after either branch, whether a page loaded or the menu
                // opened.
                notifyFragmentReady();
            }
        });
    }

    private void notifyFragmentReady() {
        // The callback may arrive after the fragment has been detached, and readiness is then
        // skipped.
        if (!view.isAttached()) {
            return;
        }

        FeatureFlags.isEnabled();
        view.onFragmentReady();
    }
}
