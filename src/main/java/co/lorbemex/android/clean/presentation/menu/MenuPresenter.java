/*
 * Drives a multi-level menu screen: it loads either one menu by a fixed start id or the root tree
 * for settings.menuKey, caches the current level in menus, and renders it through the view. When
 * the user picks an item and presses next, the pick is first reported through runWhenMenuReady and
 * then routed to a redirect option, a single channel, a channel screen or a sub-menu. After the
 * root tree is shown, a second fetch through fetchCompanyConfig and fetchMenuList may replace the
 * cached list, open a channel directly, or retry once without a menu key. View calls are generally
 * guarded by view.onScheduleFinished(), which is checked again inside asynchronous callbacks.
 * Channel selection is handed to a ChannelCallController, which reports back through the Listener
 * methods here.
 */
package co.lorbemex.android.clean.presentation.menu;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.app.channel.ChannelCallController;
import co.lorbemex.android.clean.usecase.ParallelUseCase;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.menu.interactor.MenuPathRequest;
import co.lorbemex.android.clean.menu.interactor.MenuRootLoader;
import co.lorbemex.android.clean.menu.interactor.MenuSelectRequest;
import co.lorbemex.android.clean.menu.interactor.SubMenuRequest;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuContactOption;
import co.lorbemex.android.clean.entity.menu.channel.Channel;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.internal.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the menu screen presenter and the listener of its own ChannelCallController, so
 * channel results come back to this same object.
 */
public final class MenuPresenter implements ChannelCallController.Listener, MenuContract.Presenter {

    /**
     * Receives the loaded company and the action-only call number, and is also passed to the
     * channel controller.
     */
    @Nullable
    final LocalRepository repository;
    /**
     * Holds the menu loaded by id in loadMenuById; its children become the cached list.
     */
    @Nullable
    Menu currentMenu;
    final AppSettings settings;
    final MenuContract.MenuView view;
    /**
     * Built in the constructor with this presenter as its listener, sharing the same handler and
     * use cases.
     */
    final ChannelCallController channelPresenter;
    private final AppConfig appConfig;
    private final UseCaseHandler useCaseHandler;
    private final CallDataUseCase callDataUseCase;
    private final MenuPathRequest menuPathRequest;
    private final SubMenuRequest subMenuRequest;
    private final MenuRootLoader menuRootLoader;
    private final MenuSelectRequest menuSelectRequest;
    /**
     * The level currently offered to the user; null until the first successful load, replaced only
     * through setMenus.
     */
    private Menu[] menus;
    /**
     * Index into menus of the picked item; starts at 0 and is also sent to the view as the
     * preselected option.
     */
    private int selectedIndex;
    /**
     * Zero means no start menu, so loadMenus falls back to loading the whole tree.
     */
    private int initialMenuId;
    /**
     * Set after the single retry without a menu key in fetchMenuList, so a second empty result
     * shows the disabled state.
     */
    boolean redirectHandled;
    @Nullable
    CompanySettings company;
    /**
     * Set once the FAQ page is shown, so later start calls skip the company query.
     */
    boolean faqShown = false;
    private boolean faqEnabled;

    /**
     * Only settings and view are checked for null; every other argument is stored as given.
     */
    MenuPresenter(@NonNull AppConfig appConfig,
                  @NonNull AppSettings settings,
                  @Nullable LocalRepository repository,
                  @NonNull UjetApiClient apiClient,
                  @NonNull MenuContract.MenuView view,
                  int initialMenuId,
                  boolean faqEnabled, @NonNull UseCaseHandler useCaseHandler,
                  @NonNull CallDataUseCase callDataUseCase,
                  @NonNull SubMenuRequest subMenuRequest,
                  @NonNull MenuRootLoader menuRootLoader,
                  @NonNull MenuPathRequest menuPathRequest,
                  @NonNull MenuSelectRequest menuSelectRequest) {
        this.appConfig = appConfig;
        this.repository = repository;
        this.settings = Preconditions.checkNotNull(settings);
        this.view = Preconditions.checkNotNull(view);
        this.initialMenuId = initialMenuId;
        this.faqEnabled = faqEnabled;
        this.useCaseHandler = useCaseHandler;
        this.callDataUseCase = callDataUseCase;
        this.subMenuRequest = subMenuRequest;
        this.menuRootLoader = menuRootLoader;
        this.menuPathRequest = menuPathRequest;
        this.menuSelectRequest = menuSelectRequest;
        channelPresenter = new ChannelCallController(
                appConfig,
                settings,
                repository,
                apiClient,
                useCaseHandler,
                menuPathRequest,
                callDataUseCase,
                this
        );
    }

    /**
     * Gets next menu and process it
     */
    private void handleMenu(@NonNull final Menu menu) {
        // The routing runs only after the select request finishes, on success or failure. A
        // redirect wins over everything; a leaf with exactly one channel selects it at once; a
        // leaf with zero or several channels opens the channel screen; any other menu opens its
        // sub-menu. Example: a leaf with two available channels reaches view.openChannel().
        runWhenMenuReady(menu, new Runnable() {
            @Override
            public void run() {
                // Checked again here because the runnable runs later from the handler callback.
                if (!view.onScheduleFinished()) {
                    return;
                }
                FeatureFlags.isEnabled();
                // if menu redirect is enabled, always delegate handling
                if (menu.redirect != null) {
                    handleContactOption(menu, menu.redirect);
                    return;
                }
                // If menu is the last one, don't need to load it again
                if (menu.hasNoChildren()) {
                    final List<Channel> channels = menu.getChannels().getAvailableChannels();
                    if (channels.size() == 1) {
                        channelPresenter.selectChannel(menu, channels.get(0));
                        return;
                    }
                    view.openChannel();
                } else {
                    view.openSubMenu(menu.id);
                }
            }
        });
    }

    /**
     * Starts the call service with the menu id and a fixed reason string; used by the voicemail
     * option and after phone permission is granted.
     */
    private void showTemporaryRedirect(@NonNull Menu menu) {
        if (view.onScheduleFinished()) {
            view.startCallService(menu.id, "temporary_redirection");
        }
    }

    /**
     * Loads one menu by id for the current menu key and caches its children as the level to show.
     */
    private void loadMenuById(int menuId) {
        useCaseHandler.execute(subMenuRequest, new SubMenuRequest.SubMenuParams(
                        menuId,
                        settings.menuKey),
                new UseCase.UseCaseCallback<SubMenuRequest.SubMenuResult>() {
                    @Override
                    public void onSuccess(SubMenuRequest.SubMenuResult response) {
                        currentMenu = response.menu;
                        FeatureFlags.isEnabled();
                        // A menu without children yields an empty array, which showMenus turns
                        // into the disabled state.
                        setMenus(currentMenu.getChildrenOrEmpty());
                    }

                    @Override
                    public void onError() {
                        // Next is re-enabled so the user can press it again, which reloads because
                        // menus is still null.
                        view.showServerError();
                        view.setNextEnabled(true);
                    }
                });
    }

    /**
     * If email can be sent, load this info once so it can be used in the view
     */
    private void loadContactEmail(@NonNull final Menu menu) {
        // Runs the company query and the menu path request side by side; the callback fires once
        // with both results and a failure flag for each.
        new ParallelUseCase<CallDataUseCase.CompanyQueryResult, MenuPathRequest.MenuPathResult>(useCaseHandler)
                .execute(callDataUseCase, new CallDataUseCase.CompanyQueryParams(false),
                        menuPathRequest, new MenuPathRequest.MenuPathParams(menu.id, settings.menuKey),
                        new ParallelUseCase.ParallelCallback<CallDataUseCase.CompanyQueryResult, MenuPathRequest.MenuPathResult>() {
                            @Override
                            public void onResult(CallDataUseCase.CompanyQueryResult companyResponse,
                                                 boolean companyFailed,
                                                 MenuPathRequest.MenuPathResult menuPathResponse,
                                                 boolean menuPathFailed) {
                                // A failed company query leaves the address null, so no email is
                                // offered; a failed path request falls back to the menu's own name
                                // as the title.
                                String supportEmail = null;
                                if (!companyFailed) {
                                    supportEmail = companyResponse.company.supportEmail;
                                }
                                String title = menuPathFailed ? menu.name : menuPathResponse.title;
                                // Email is offered only with a non-empty address and a view able
                                // to send it; next is re-enabled in both branches.
                                if (!TextUtils.isEmpty(supportEmail) && view.canSendEmail()) {
                                    if (view.onScheduleFinished()) {
                                        view.sendEmail(supportEmail, title);
                                        view.setNextEnabled(true);
                                    }
                                } else {
                                    if (view.onScheduleFinished()) {
                                        view.setNextEnabled(true);
                                    }
                                }
                            }
                        });
    }

    private void loadMenus() {
        // A cached list is shown again without any request.
        if (menus != null) {
            showMenus();
        } else {
            if (view.onScheduleFinished()) {
                view.showLoading();
            }
            // A start id takes priority over the tree, and the return skips loadMenuTree.
            if (initialMenuId != 0) {
                loadMenuById(initialMenuId);
                return;
            }
            loadMenuTree();
        }
        FeatureFlags.isEnabled();
    }

    private void loadMenuTree() {
        useCaseHandler.execute(
                menuRootLoader, MenuRootLoader.MenuRequest.forMenu(settings.menuKey),
                new UseCase.UseCaseCallback<MenuRootLoader.MenuRootResult>() {
                    @Override
                    public void onSuccess(MenuRootLoader.MenuRootResult tree) {
                        FeatureFlags.isEnabled();
                        // Load child menu if it's direct access
                        if (tree.directAccess) {
                            // With direct access the root's children are shown when it has any,
                            // otherwise the returned list itself; a root with three children shows
                            // those three. These items are rendered but not stored in menus.
                            Menu rootMenu = tree.menus[0];
                            Menu[] items = tree.menus;
                            if (rootMenu.getChildrenOrEmpty().length > 0) {
                                items = rootMenu.getChildrenOrEmpty();
                            }
                            showMenuItems(items);
                        } else {
                            showMenuItems(tree.menus);
                        }
                        // Next stays disabled until the follow-up fetch caches a list through
                        // setMenus.
                        if (view.onScheduleFinished()) {
                            view.setNextEnabled(false);
                        }
                        // Fetch the menu list again once the tree is already shown
                        fetchCompanyConfig();
                    }

                    @Override
                    public void onError() {
                        // The follow-up fetch runs even when the tree load fails.
                        fetchCompanyConfig();
                    }
                }
        );
    }

    /**
     * Shows the cached menus, or handles a single menu without children directly
     */
    private void showMenus() {
        // Null and empty lists both lead to the disabled state.
        if (menus == null || menus.length == 0) {
            if (view.onScheduleFinished()) {
                view.showMenuDisabled();
            }
            return;
        }
        FeatureFlags.isEnabled();
        // A single leaf can skip the list: one available channel goes straight to handleMenu, and
        // null or zero channels go to the email flow. A single leaf with two or more channels
        // falls through and is listed like any other item.
        if (menus.length == 1 && menus[0].hasNoChildren()) {
            final Menu menu = menus[0];
            // If menu has no channels -> load email
            if (menu.getChannels() != null &&
                    menu.getChannels().getAvailableChannels().size() != 0) {
                // There is only one channel -> no channel selection needed
                if (menu.getChannels().getAvailableChannels().size() == 1) {
                    handleMenu(menu);
                    return;
                }
            } else {
                loadContactEmail(menu);
                return;
            }
        }
        // Reached for several items, for a single non-leaf, or for a single leaf with several
        // channels.
        showMenuItems(menus);
        FeatureFlags.isEnabled();
        if (view.onScheduleFinished()) {
            view.setNextEnabled(true);
        }
    }

    /**
     * Nothing loads while the view is not ready; the caller must call start again later.
     */
    @Override
    public void start() {
        if (!view.onScheduleFinished()) {
            return;
        }
        // The FAQ query runs only when the settings allow it, the caller enabled it and it has not
        // been shown yet. loadMenus below is called without waiting for it.
        if (settings.faqAllowed && faqEnabled && !faqShown) {
            useCaseHandler.executeWithListener(callDataUseCase, new CallDataUseCase.CompanyQueryParams(true),
                    new UseCase.UseCaseCallback<CallDataUseCase.CompanyQueryResult>() {
                        @Override
                        public void onSuccess(CallDataUseCase.CompanyQueryResult response) {
                            company = response.company;
                            // The company is stored even when the FAQ page is not shown.
                            repository.setCompany(company);
                            // The prompt is shown only when no menu key is set.
                            if (company != null && company.faqSetting != null &&
                                    company.faqSetting.isAvailable() &&
                                    TextUtils.isEmpty(settings.menuKey) &&
                                    view.onScheduleFinished()) {
                                view.showWebPage();
                                faqShown = true;
                            }
                        }

                        @Override
                        public void onError() {
                            // A failed company query only re-enables next; menu loading goes on
                            // independently.
                            if (view.onScheduleFinished()) {
                                view.setNextEnabled(true);
                            }
                        }
                    });
        }
        // Start with rendering the tree, if possible
        loadMenus();
    }

    /**
     * The index is not checked here; onNextClicked and onPermissionGranted check its range before
     * use.
     */
    @Override
    public void onMenuItemSelected(int selectedItem) {
        // Track selected item, so we do not need to pass it for
        // each onNextClicked call
        this.selectedIndex = selectedItem;
    }

    /**
     * Forwards the controller's error code and message to the call service.
     */
    @Override
    public void showChannelError(int error, String message) {
        if (view.onScheduleFinished()) {
            view.startCallService(error, message);
        }
    }

    /**
     * Handles the menu fetched after the tree is shown and may bypass the list entirely.
     */
    void fetchMenuList(MenuRootLoader.MenuRequest request) {
        useCaseHandler.executeWithListener(menuRootLoader, request,
                new UseCase.UseCaseCallback<MenuRootLoader.MenuRootResult>() {
                    @Override
                    public void onSuccess(MenuRootLoader.MenuRootResult tree) {
                        final Menu[] items = tree.menus;
                        // With direct access only the first returned menu is considered.
                        if (tree.directAccess) {
                            final Menu menu = items[0];
                            // A redirect is reported as selected first, then handled with loading
                            // shown.
                            if (menu.redirect != null) {
                                runWhenMenuReady(menu, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view.onScheduleFinished()) {
                                            view.showLoading();
                                        }
                                        handleContactOption(menu, menu.redirect);
                                    }
                                });
                            } else if (menu.hasNoChildren()) {
                                // A leaf with at least one available channel opens the channel
                                // screen after the select request.
                                if (menu.getChannels().getAvailableChannels().size() != 0) {
                                    runWhenMenuReady(menu, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (view.onScheduleFinished()) {
                                                view.showLoading();
                                                view.openChannel();
                                            }
                                        }
                                    });
                                } else if (!redirectHandled) {
                                    // Drop the menu key so the retry asks for the whole tree;
                                    // redirectHandled limits this to one retry,
                                    // so a second empty result shows the empty state instead of
                                    // looping.
                                    settings.menuKey = null;
                                    redirectHandled = true;
                                    // The key is already null here, so the retry asks for the tree
                                    // without a key.
                                    fetchMenuList(new MenuRootLoader.MenuRequest(false, settings.menuKey, false));
                                } else {
                                    if (view.onScheduleFinished()) {
                                        view.showMenuDisabled();
                                    }
                                }
                            } else {
                                // A direct-access menu with children replaces the cached list with
                                // those children.
                                setMenus(menu.getChildrenOrEmpty());
                            }
                        } else {
                            // Without direct access the whole returned list becomes the cached
                            // level.
                            setMenus(items);
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure the view is told the menu was updated and next is re-enabled;
                        // the cached list is left unchanged.
                        if (view.onScheduleFinished()) {
                            view.showMenuUpdated();
                            view.setNextEnabled(true);
                        }
                    }
                });
    }

    /**
     * Dispatches on the option string; a string matching none of the checked values does nothing.
     */
    void handleContactOption(@NonNull Menu menu, @NonNull MenuContactOption option) {
        if ("url".equals(option.option)) {
            if (view.onScheduleFinished()) {
                view.openUrl(option.data);
            }
        } else if (option.isPhoneOption()) {
            // IVR fallback
            if (TextUtils.isEmpty(option.data)) {
                showIvrCall(appConfig.phoneNumber);
            } else {
                showIvrCall(option.data);
            }
        } else if ("message".equals(option.option)) {
            if (view.onScheduleFinished()) {
                // The message is shown with no title, only the option data.
                view.showMessage(null, option.data);
            }
        } else {
            FeatureFlags.isEnabled();
            if ("voicemail".equals(option.option)) {
                // Without permission the request is made and handling stops; onPermissionGranted
                // later starts the redirect for the selected menu.
                if (!view.hasPhonePermission()) {
                    view.requestPhonePermission();
                    return;
                }
                showTemporaryRedirect(menu);
                return;
            }
            if ("action_only_call".equals(option.option)) {
                // The number that the action-only call dials once the call is created.
                repository.setActionOnlyCallNumber(option.data);
                view.showPhoneNumberInput(CallMode.ActionOnlyCall);
            }
        }
    }

    /**
     * Reports the menu id as selected, then runs the given work whatever the outcome of that
     * request.
     */
    void runWhenMenuReady(@NonNull final Menu menu, @NonNull final Runnable runnable) {
        useCaseHandler.execute(menuSelectRequest, new MenuSelectRequest.MenuSelectParams(menu.id),
                new UseCase.UseCaseCallback<MenuSelectRequest.MenuSelectResult>() {
                    @Override
                    public void onSuccess(MenuSelectRequest.MenuSelectResult response) {
                        // The runnable is called on the handler's callback, so callers recheck
                        // view.onScheduleFinished() themselves.
                        runnable.run();
                    }

                    @Override
                    public void onError() {
                        // If there is an issue on menu select it won't break flow
                        runnable.run();
                    }
                });
    }

    /**
     * Copies the number into the view; also used internally for phone options.
     */
    @Override
    public void showIvrCall(@NonNull String ivrNumber) {
        if (view.onScheduleFinished()) {
            view.copyText(ivrNumber);
        }
    }

    @Override
    public void showAfterHoursMessage(@NonNull String supportEmail,
                                      @NonNull String instruction) {
        // Next is re-enabled before the email client opens.
        if (view.onScheduleFinished()) {
            view.setNextEnabled(true);
            view.sendEmail(supportEmail, instruction);
        }
    }

    /**
     * Forwards the controller's flag to the view's schedule callback.
     */
    @Override
    public void setSingleChannelMode(boolean enabled) {
        if (view.onScheduleFinished()) {
            view.scheduleCallback(enabled);
        }
    }

    /**
     * The one place that updates menus; showMenus may then skip the list and act on a single leaf
     * directly.
     */
    void setMenus(@NonNull Menu[] menus) {
        // Cache menu to restore it if we'll bring back to menu list
        this.menus = menus;
        showMenus();
    }

    @Override
    public void onNextClicked() {
        // A valid index routes the picked menu; otherwise the screen reloads. Example: with three
        // cached menus and selectedIndex 3, loadMenus shows the cached list again; with menus null
        // it loads from the start.
        if (menus != null && menus.length > selectedIndex && selectedIndex >= 0) {
            handleMenu(menus[selectedIndex]);
        } else {
            loadMenus();
        }
    }

    @Override
    public void showWaitingTime(int waitingTime) {
        if (view.onScheduleFinished()) {
            view.startChatService(waitingTime);
        }
    }

    /**
     * Each option carries the menu name and whether it is a leaf, in array order, so positions
     * match selectedIndex. The items are not cached.
     */
    void showMenuItems(@NonNull Menu[] items) {
        if (view.onScheduleFinished()) {
            // Build a list of menu items for the View
            List<MenuOption> menuItems = new ArrayList<>();
            for (Menu item : items) {
                menuItems.add(new MenuOption(item.name, item.hasNoChildren()));
            }
            view.showOptions(menuItems, selectedIndex);
        }
    }

    @Override
    public void onDisabledClicked() {
        // Lets the channel controller resume its flow after the disabled state is tapped.
        channelPresenter.resume();
    }

    @Override
    public void hideMessage() {
        if (view.onScheduleFinished()) {
            view.setNextEnabled(true);
        }
    }

    @Override
    public boolean isViewReady() {
        // Both conditions must hold; a view that is ready but cannot send email reports false.
        return view.onScheduleFinished() && view.canSendEmail();
    }

    @Override
    public void onEmailClientMissing() {
        if (view.onScheduleFinished()) {
            view.showNoEmailClient();
        }
    }

    @Override
    public void requestPermission() {
        if (view.onScheduleFinished()) {
            view.requestPhonePermission();
        }
    }

    @Override
    public boolean hasPermission() {
        // Reports false while the view is not ready, even if the permission is held.
        return view.onScheduleFinished() && view.hasPhonePermission();
    }

    @Override
    public void onPermissionGranted() {
        // Uses the same range check as onNextClicked, resuming the voicemail redirect for the item
        // picked before the permission prompt.
        if (selectedIndex >= 0 && menus != null && menus.length > selectedIndex) {
            showTemporaryRedirect(menus[selectedIndex]);
        }
    }

    void fetchCompanyConfig() {
        // Always asks for the tree of the menu key; results go through
        // fetchMenuList.
        fetchMenuList(MenuRootLoader.MenuRequest.forDirectAccess(settings.menuKey));
    }

}
