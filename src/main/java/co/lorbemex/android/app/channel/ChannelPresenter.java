/*
 * Drives the channel selection screen: it loads the company settings and the menu, shows the
 * menu's enabled channels, wait times and a description or after-hours message, and hands clicks
 * to a ChannelCallController. The presenter is also that controller's Listener, so the
 * controller's outcomes come back here and are turned into view calls, mostly only after
 * view.onScheduleFinished() returns true. The menu and company fields are shared by the use case
 * callbacks and showMenu. start() fills them, and handlePermissionResult, displayWaitingTime and
 * loadMenuName expect menu to be set by then.
 */
package co.lorbemex.android.app.channel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.usecase.lookup.impl.AudioUrlsRequest;
import co.lorbemex.android.clean.menu.interactor.MenuByNameRequest;
import co.lorbemex.android.clean.menu.interactor.MenuPathRequest;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.channel.Channel;
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel;
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel;
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.PhoneCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel;
import co.lorbemex.android.clean.entity.menu.setting.AfterHoursMenuSetting;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.util.PermissionUtils;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.data.model.MenuOption;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.libs.logging.Logger;

import java.util.List;

/**
 * Channel page logic. Communicates back and forth with the channel view.
 */
final class ChannelPresenter implements ChannelContract.Presenter, ChannelCallController.Listener {

    private final AppSettings settingsStore;
    final LocalRepository localRepository;
    final UseCaseHandler useCaseExecutor;
    final ChannelContract.ChannelView view;
    private final UjetApiClient waitingTimeApi;
    private final Context context;
    private final Fragment fragment;
    private final CallDataUseCase companyUseCase;
    private final MenuPathRequest waitingUseCase;
    private final MenuByNameRequest menuUseCase;
    final AudioUrlsRequest afterHoursUseCase;
    private final AppConfig config;

    /**
     * When it is already non-null at start(), it is shown without a new lookup.
     */
    @Nullable
    Menu menu;
    /**
     * Cached company settings: start() overwrites the field, failure resets it to null, and
     * loadCompany queries only while it is null.
     */
    CompanySettings company;

    private ChannelCallController channelCallController;

    /**
     * Constructs Presenter with dependencies defined in constructor parameter.
     */
    ChannelPresenter(
            @NonNull AppConfig config,
            @NonNull Fragment fragment,
            @NonNull AppSettings settingsStore,
            @NonNull LocalRepository localRepository,
            @NonNull UjetApiClient waitingTimeApi,
            @NonNull ChannelContract.ChannelView view,
            @NonNull UseCaseHandler useCaseExecutor,
            @NonNull CallDataUseCase companyUseCase,
            @NonNull MenuPathRequest waitingUseCase,
            @NonNull MenuByNameRequest menuUseCase,
            @NonNull AudioUrlsRequest afterHoursUseCase) {
        this.config = config;
        this.fragment = Preconditions.checkNotNull(fragment);
        // The context is taken from the fragment once, here, and is later used for every
        // record-audio permission check.
        this.context = fragment.getActivity();
        this.settingsStore = Preconditions.checkNotNull(settingsStore);
        this.localRepository = localRepository;
        this.waitingTimeApi = Preconditions.checkNotNull(waitingTimeApi);
        this.view = Preconditions.checkNotNull(view);
        this.useCaseExecutor = useCaseExecutor;
        this.companyUseCase = companyUseCase;
        this.waitingUseCase = waitingUseCase;
        this.menuUseCase = menuUseCase;
        this.afterHoursUseCase = afterHoursUseCase;

        // The controller receives this presenter as its Listener and shares the same settings,
        // repositories, API client and use cases.
        channelCallController = new ChannelCallController(config, settingsStore, localRepository,
                waitingTimeApi, useCaseExecutor, waitingUseCase, companyUseCase, this);
    }

    /**
     * Returns the cached company at once, or queries it, caches it on success and reports failure
     * through onTaskFailure otherwise.
     */
    private void loadCompany(@NonNull final TaskCallback callback) {
        if (company != null) {
            callback.onTaskSuccess(company);
        } else {
            useCaseExecutor.execute(
                    companyUseCase,
                    new CallDataUseCase.CompanyQueryParams(true),
                    new UseCase.UseCaseCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            CallDataUseCase.CompanyQueryResult companyQueryResult
                                    = (CallDataUseCase.CompanyQueryResult) result;
                            company = companyQueryResult.company;
                            callback.onTaskSuccess(company);
                        }

                        @Override
                        public void onError() {
                            callback.onTaskFailure();
                        }
                    }
            );
        }
    }

    /**
     * Disabled channels are skipped, so an instant call channel turned off by
     * applyBadNetworkFallback is not shown; each other channel reaches one view method chosen by
     * its type, and unknown types are not shown.
     */
    private void dispatchChannels(@NonNull List<Channel> channels) {
        for (Channel channel : channels) {
            if (!channel.getEnabled()) {
                continue;
            }
            if (channel instanceof EmailChannel) {
                view.showEmailChannel((EmailChannel) channel);
            } else if (channel instanceof ChatChannel) {
                view.showChatChannel((ChatChannel) channel);
            } else if (channel instanceof InstantCallChannel) {
                view.showInstantCallChannel((InstantCallChannel) channel);
            } else if (channel instanceof PhoneCallChannel) {
                view.showPhoneCallChannel((PhoneCallChannel) channel);
            } else if (channel instanceof ScheduledCallChannel) {
                view.showScheduledCallChannel((ScheduledCallChannel) channel);
            } else if (channel instanceof VoicemailChannel) {
                view.showVoicemailChannel((VoicemailChannel) channel);
            }
        }
    }

    /**
     * Works on the given list in place; if several channels share a type, the last one of each
     * type is the one used.
     */
    private static void applyBadNetworkFallback(@NonNull List<Channel> channels) {
        InstantCallChannel instantCall = null;
        PhoneCallChannel phoneCall = null;
        for (Channel channel : channels) {
            if (channel instanceof InstantCallChannel) {
                instantCall = (InstantCallChannel) channel;
            }
            if (channel instanceof PhoneCallChannel) {
                phoneCall = (PhoneCallChannel) channel;
            }
        }
        // Without an instant call channel the list is left unchanged.
        if (instantCall == null) {
            return;
        }
        // To disable the channel
        instantCall.enabled = false;
        // Either appends a phone channel built from the instant call channel or re-enables the
        // existing one, so a phone option remains after the instant call is disabled.
        if (phoneCall == null) {
            phoneCall = new PhoneCallChannel(instantCall);

            channels.add(phoneCall);
        } else {
            phoneCall.enabled = true;
        }
        Logger.info("VoIP call is substituted because of bad network");
    }

    /**
     * Call Wait Time API.
     */
    private void displayWaitingTime() {
        // menu must be non-null here; showMenu calls this only after reading its channels.
        final int menuId = menu.id;
        Logger.debug("displayWaitingTime menu id [%d]", menuId);
        waitingTimeApi.getWaitTimes(menuId, new Callback<MenuOption>() {
            @Override
            public void onResponse(HttpRequest req, Result2<MenuOption> result) {
                MenuOption menuOption = result.body;
                // The stored times are read elsewhere, and a nonzero call wait time lets
                // ChannelCallController skip its own wait time request.
                if (result.code == 200 && menuOption != null) {
                    final int chatTime = menuOption.chat;
                    localRepository.getChatRepository().setChatWaitTime(chatTime);

                    final int callTime = menuOption.voiceCall;
                    localRepository.getCallRepository().setCallWaitTime(callTime);

                    if (view.onScheduleFinished()) {
                        view.showChatWaitingTime(chatTime);
                        view.showInstantCallWaitingTime(callTime);
                    }
                } else {
                    // A non-200 response or an empty body shows 86400 for both, the same value the
                    // controller stores when its own fetch fails.
                    Logger.warn("displayWaitingTime error with code [%d]", result.code);
                    if (view.onScheduleFinished()) {
                        view.showChatWaitingTime(86400);
                        view.showInstantCallWaitingTime(86400);
                    }
                }
            }

            @Override
            public void onError(HttpRequest req, Throwable t) {
                Logger.info(t, "displayWaitingTime error");
                if (view.onScheduleFinished()) {
                    view.showChatWaitingTime(86400);
                    view.showInstantCallWaitingTime(86400);
                }
            }
        });
    }

    /**
     * Initialization of the logic.
     */
    @Override
    public void start() {
        Logger.debug("presenter start");
        // The result of this query is only stored, and the menu branch below does not wait for it;
        // showMenu falls back to the config threshold while company is null.
        useCaseExecutor.execute(
                companyUseCase,
                new CallDataUseCase.CompanyQueryParams(true),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        CallDataUseCase.CompanyQueryResult companyQueryResult
                                = (CallDataUseCase.CompanyQueryResult) result;
                        company = companyQueryResult.company;
                    }

                    @Override
                    public void onError() {
                        company = null;
                    }
                }
        );

        // A menu that is already present skips the lookup by settingsStore.menuKey.
        if (menu != null) {
            showMenu();
        } else {
            useCaseExecutor.execute(
                    menuUseCase,
                    new MenuByNameRequest.MenuByNameParams(settingsStore.menuKey),
                    new UseCase.UseCaseCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            MenuByNameRequest.MenuByNameResult menuResult
                                    = (MenuByNameRequest.MenuByNameResult) result;
                            menu = menuResult.menu;
                            showMenu();
                        }

                        @Override
                        public void onError() {
                            // A failed menu lookup shows an update notice and restarts the
                            // activity instead of showing any channels.
                            if (view.onScheduleFinished()) {
                                view.showMenuUpdated();
                                view.restartActivity();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void handlePermissionResult(int requestCode) {
        Logger.debug("permission result %d", requestCode);
        // Permission is read again rather than taken from the result; request codes 1 to 3 replay
        // the last selection, and requestPermission itself uses 1, while other codes do nothing.
        if (PermissionUtils.hasRecordAudioPermission(context)) {
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                    channelCallController.resume();
                    break;
            }
        } else {
            view.showAudioPermissionDenied();
            // After a denial, the screen is left when there is no other channel to pick or the
            // menu has a redirect; menu must be non-null here.
            if (menu.getChannels().getAvailableChannels().size() == 1
                    || menu.redirect != null) {
                view.goBack();
            }
        }
    }

    @Override
    public void showChannelError(int menuId, String voicemailReason) {
        // Both instant calls, with a null reason, and voicemail, with the channel's reason, arrive
        // here and start the call screen with that reason.
        if (view.onScheduleFinished()) {
            view.startCall(menuId, voicemailReason);
        }
    }

    @Override
    public void onChannelClicked(Channel channel) {
        channelCallController.selectChannel(menu, channel);
    }

    @Override
    public void showIvrCall(String phoneNumber) {
        if (view.onScheduleFinished()) {
            view.showPhoneNumberInput(CallMode.InAppIvrCall);
        }
    }

    @Override
    public void showAfterHoursMessage(String email, String menuTitle) {
        // Both calls run together under the guard, so the activity finishes only in the same step
        // that requests the email.
        if (view.onScheduleFinished()) {
            view.sendEmail(email, menuTitle);
            view.finishActivity();
        }
    }

    @Override
    public void setSingleChannelMode(boolean shouldSupressChannelPicker) {
        if (view.onScheduleFinished()) {
            // The flag is true when the menu has exactly one available channel, as computed by the
            // controller.
            view.openScheduleTimePicker(shouldSupressChannelPicker);
        }
    }


    void showMenu() {
        // For example, a company threshold of 0.5 gives 0.5; a null company or a null threshold
        // uses config.defaultFallbackNumberThreshold.
        double threshold = company != null && company.fallbackNumberThreshold != null
                ? company.fallbackNumberThreshold
                : config.defaultFallbackNumberThreshold;
        Logger.info("Fallback number sensitivity is [%.2f]", threshold);

        final List<Channel> channels = menu.getChannels().getAvailableChannels();
        // The network check runs only when onScheduleFinished is true; otherwise the channels are
        // shown unchanged.
        if (view.onScheduleFinished() && !view.isVoipAvailable(threshold)) {
            // Since the network is bad, we substitute VoIP call with PSTN call
            applyBadNetworkFallback(channels);
        }
        dispatchChannels(channels);

        // A single channel is selected automatically with no wait times or description; otherwise
        // -1 placeholders are shown until displayWaitingTime reports.
        if (menu.getChannels().getAvailableChannels().size() == 1) {
            onChannelClicked(menu.getChannels().getAvailableChannels().get(0));
        } else {
            view.showInstantCallWaitingTime(-1);
            view.showChatWaitingTime(-1);

            displayWaitingTime();

            // The after-hours message needs the menu to offer after-hours deflection with an
            // existing, enabled message setting, and then the company's after-hours setting to be
            // enabled. If any check fails, or the company or the labels fail to load, the menu
            // name is shown instead.
            if (menu.getChannels().hasAfterHoursDeflection()
                    && menu.getAfterHoursMenuSetting().message != null
                    && menu.getAfterHoursMenuSetting().message.isEnabled) {
                loadCompany(new TaskCallback() {
                    @Override
                    public void onTaskSuccess(Object result) {
                        CompanySettings companySettings = (CompanySettings) result;
                        if (companySettings.afterHoursSetting != null
                                && companySettings.afterHoursSetting.isEnabled) {
                            AfterHoursMenuSetting.Message message =
                                    menu.getAfterHoursMenuSetting().message;
                            // A customized message uses the menu's own header and text; otherwise
                            // text labels are fetched, and a missing header or message is passed
                            // on as null.
                            if (message != null && message.isCustomized) {
                                view.showTitleAndDescription(message.header, message.text);
                            } else {
                                useCaseExecutor.execute(
                                        afterHoursUseCase,
                                        new AudioUrlsRequest.AudioUrlsParams(false),
                                        new UseCase.UseCaseCallback() {
                                            @Override
                                            public void onSuccess(Object result) {
                                                AudioUrlsRequest.AudioUrlsResult audioUrlsResult
                                                        = (AudioUrlsRequest.AudioUrlsResult) result;
                                                TextLabels textLabels = audioUrlsResult.item;
                                                String title = textLabels.afterHoursHeader != null
                                                        ? textLabels.afterHoursHeader.text
                                                        : null;
                                                String text = textLabels.afterHoursMessage != null
                                                        ? textLabels.afterHoursMessage.text
                                                        : null;
                                                view.showTitleAndDescription(title, text);
                                            }

                                            @Override
                                            public void onError() {
                                                loadMenuName();
                                            }
                                        }
                                );
                            }
                        } else {
                            loadMenuName();
                        }
                    }

                    @Override
                    public void onTaskFailure() {
                        loadMenuName();
                    }
                });
            } else {
                loadMenuName();
            }
        }
    }

    @Override
    public void showWaitingTime(int menuId) {
        if (view.onScheduleFinished()) {
            // Selecting chat goes straight to the chat screen for the menu id.
            view.startChat(menuId);
        }
    }

    /**
     * Shows the menu path title as the description, or menu.name if the lookup fails; menu must be
     * non-null.
     */
    void loadMenuName() {
        useCaseExecutor.execute(
                waitingUseCase,
                new MenuPathRequest.MenuPathParams(
                        menu.id,
                        settingsStore.menuKey
                ),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        MenuPathRequest.MenuPathResult menuPathResult
                                = (MenuPathRequest.MenuPathResult) result;
                        if (view.onScheduleFinished()) {
                            view.showDescription(menuPathResult.title);
                        }
                    }

                    @Override
                    public void onError() {
                        if (view.onScheduleFinished()) {
                            view.showDescription(menu.name);
                        }
                    }
                }
        );
    }

    @Override
    public void hideMessage() {
        // Reached when an email channel has no address; the activity simply closes.
        if (view.onScheduleFinished()) {
            view.finishActivity();
        }
    }

    @Override
    public boolean isViewReady() {
        // Used by the controller's email flow; false when either the guard fails or no email
        // client exists, and both lead to onEmailClientMissing.
        return view.onScheduleFinished() && view.hasEmailClient();
    }

    @Override
    public void onEmailClientMissing() {
        if (view.onScheduleFinished()) {
            view.showNoEmailClientError();
        }
    }

    @Override
    public void requestPermission() {
        // Request code 1 is one of the codes that handlePermissionResult replays.
        PermissionUtils.requestRecordAudioPermission(fragment, 1);
    }

    @Override
    public boolean hasPermission() {
        // The same record-audio check gates the instant call, voicemail and scheduled call
        // channels.
        return PermissionUtils.hasRecordAudioPermission(context);
    }
}
