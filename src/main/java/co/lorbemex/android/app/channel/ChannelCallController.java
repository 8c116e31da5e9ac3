/*
 * Routes a user's choice of contact channel to the matching action and reports the outcome through
 * a Listener. selectChannel records the menu and channel, then dispatches on the channel's runtime
 * type to a private handler. Call-type handlers first ask the listener whether permission is held
 * and call requestPermission instead when it is not; resume() replays the recorded pair
 * afterwards. The email and PSTN handlers may run a use case through the UseCaseHandler and answer
 * from its callback. Instant calls also store an expected connect time in the call repository
 * before the listener is told to start.
 */
package co.lorbemex.android.app.channel;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.menu.interactor.MenuPathRequest;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.channel.Channel;
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel;
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel;
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.PhoneCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.MenuOption;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.libs.logging.Logger;

public final class ChannelCallController {

    final AppConfig config;
    private final AppSettings settingsStore;
    final LocalRepository localRepository;
    private final UjetApiClient api;
    private final UseCaseHandler useCaseExecutor;
    private final MenuPathRequest waitingUseCase;
    private final CallDataUseCase companyUseCase;
    final Listener listener;

    /**
     * Last selection, kept so resume() can repeat it and startPstnCall can read the channel; both
     * are null until the first selectChannel call.
     */
    private Menu selectedMenu;
    private Channel selectedChannel;

    /**
     * Callbacks through which every outcome leaves the controller; ChannelPresenter implements
     * them and forwards most of them to its view.
     */
    public interface Listener {

        void showChannelError(int menuId, @Nullable String reason);

        void showIvrCall(String phoneNumber);

        void showAfterHoursMessage(String email, String menuTitle);

        void setSingleChannelMode(boolean isSingleChannelMode);

        void showWaitingTime(int menuId);

        void hideMessage();

        boolean isViewReady();

        void onEmailClientMissing();

        void requestPermission();

        boolean hasPermission();
    }

    public ChannelCallController(
            @NonNull AppConfig config,
            @NonNull AppSettings settingsStore,
            @NonNull LocalRepository localRepository,
            @NonNull UjetApiClient api,
            @NonNull UseCaseHandler useCaseExecutor,
            @NonNull MenuPathRequest waitingUseCase,
            @NonNull CallDataUseCase companyUseCase,
            @NonNull Listener listener) {
        this.config = config;
        this.settingsStore = settingsStore;
        this.localRepository = localRepository;
        this.api = api;
        this.useCaseExecutor = useCaseExecutor;
        this.waitingUseCase = waitingUseCase;
        this.companyUseCase = companyUseCase;
        this.listener = listener;
    }

    /**
     * Repeats the last channel selection, e.g. after a permission was granted.
     */
    public void resume() {
        // Before any selectChannel call both fields are null, and null matches none of the
        // instanceof checks, so nothing happens.
        selectChannel(selectedMenu, selectedChannel);
    }

    public void selectChannel(Menu menu, Channel channel) {
        // Stored before dispatch because startPstnCall reads selectedChannel rather than an
        // argument, and a later resume() replays exactly this pair.
        selectedMenu = menu;
        selectedChannel = channel;

        // At most one branch runs; a channel of any other type is recorded but otherwise ignored.
        if (channel instanceof EmailChannel) {
            sendEmail(menu, (EmailChannel) channel);
        } else if (channel instanceof InstantCallChannel) {
            startInstantCall(menu);
        } else if (channel instanceof PhoneCallChannel) {
            startPstnCall();
        } else if (channel instanceof ScheduledCallChannel) {
            startSingleChannelFlow();
        } else if (channel instanceof ChatChannel) {
            startChatSession(menu);
        } else if (channel instanceof VoicemailChannel) {
            startTransferCall(menu, (VoicemailChannel) channel);
        }
    }

    private void startInstantCall(Menu menu) {
        // Without permission only the request is made; the call starts when resume() replays the
        // selection after the permission result.
        if (listener.hasPermission()) {
            // Sets the expected connect time before the listener opens the call; a null reason
            // passed to showChannelError is how an instant call is reported, and ChannelPresenter
            // turns it into view.startCall.
            scheduleVoipCall(menu);

            Logger.debug("start instant call");
            listener.showChannelError(menu.id, null);
        } else {
            listener.requestPermission();
        }
    }

    private void sendEmail(@NonNull Menu menu,
                           @NonNull final EmailChannel channel) {
        final String email = channel.email;
        // A null or empty address ends the flow through hideMessage, which ChannelPresenter uses
        // to finish the activity.
        if (TextUtils.isEmpty(email)) {
            listener.hideMessage();
            return;
        }
        // isViewReady combines the view guard with the presence of an email client; false leads to
        // onEmailClientMissing instead.
        if (listener.isViewReady()) {
            // Looks up the menu's path title to pass along with the address; if the lookup fails,
            // the plain menu name is passed instead.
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
                            listener.showAfterHoursMessage(email, menuPathResult.title);
                        }

                        @Override
                        public void onError() {
                            listener.showAfterHoursMessage(email, menu.name);
                        }
                    }
            );
        } else {
            listener.onEmailClientMissing();
        }
    }

    private void startTransferCall(Menu menu, VoicemailChannel channel) {
        // Same permission gate as startInstantCall; once granted, the channel's voicemail reason
        // goes to showChannelError as the reason argument.
        if (listener.hasPermission()) {
            listener.showChannelError(menu.id, channel.voicemailReason);
        } else {
            listener.requestPermission();
        }
    }

    private void startPstnCall() {
        // The cast holds because selectChannel assigns selectedChannel before dispatching a
        // PhoneCallChannel here.
        PhoneCallChannel channel = (PhoneCallChannel) selectedChannel;

        Logger.info("PSTN call selected");
        // Number resolution order: the channel's own number, then the company settings number,
        // then config.phoneNumber when the company number is empty or the query fails.
        if (!TextUtils.isEmpty(channel.phoneNumber)) {
            listener.showIvrCall(channel.phoneNumber);
        } else {
            useCaseExecutor.execute(
                    companyUseCase,
                    new CallDataUseCase.CompanyQueryParams(false),
                    new UseCase.UseCaseCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            CallDataUseCase.CompanyQueryResult companyQueryResult = (CallDataUseCase.CompanyQueryResult) result;
                            CompanySettings companySettings = companyQueryResult.company;
                            if (TextUtils.isEmpty(companySettings.phoneNumber)) {
                                listener.showIvrCall(config.phoneNumber);
                            } else {
                                listener.showIvrCall(companySettings.phoneNumber);
                            }
                        }

                        @Override
                        public void onError() {
                            listener.showIvrCall(config.phoneNumber);
                        }
                    }
            );
        }
    }

    private void startChatSession(@NonNull Menu menu) {
        listener.showWaitingTime(menu.id);
    }

    private void startSingleChannelFlow() {
        if (listener.hasPermission()) {
            // The picker is suppressed only when the recorded menu offers exactly one available
            // channel; with a null menu it stays shown.
            boolean shouldSupressChannelPicker = selectedMenu != null
                    && selectedMenu.getChannels().getAvailableChannels().size() == 1;
            listener.setSingleChannelMode(shouldSupressChannelPicker);
        } else {
            listener.requestPermission();
        }
    }

    private void scheduleVoipCall(@NonNull Menu menu) {
        // A nonzero stored wait time, such as one saved by ChannelPresenter.displayWaitingTime,
        // skips the network request; zero triggers a fetch.
        int waitTime = localRepository.getCallRepository().getCallWaitTime();
        if (waitTime == 0) {
            final int menuId = menu.id;
            api.getWaitTimes(menuId, new Callback<MenuOption>() {

                private void storeWaitTime(int waitTime) {
                    // Wait times are treated as seconds with a 30 second floor: 10 gives now +
                    // 30000 ms, and 120 gives now + 120000 ms.
                    long startTime = System.currentTimeMillis() + Math.max(30, waitTime) * 1000L;

                    // Storing a nonzero fetched wait time makes later instant calls take the
                    // cached branch below.
                    localRepository.getCallRepository().setCallWaitTime(waitTime);
                    localRepository.getCallRepository().setExpectedConnectTime(startTime);
                }

                @Override
                public void onResponse(HttpRequest req, Result2<MenuOption> result) {
                    MenuOption menuOption = result.body;
                    // Anything other than a 200 response with a body stores 86400, which puts the
                    // expected connect time 86400000 ms ahead.
                    storeWaitTime(
                            result.code == 200 && menuOption != null
                                    ? menuOption.voiceCall : 86400
                    );
                }

                @Override
                public void onError(HttpRequest req, Throwable t) {
                    storeWaitTime(86400);
                }
            });
        } else {
            // Same 30 second floor as storeWaitTime, but only the connect time is refreshed; the
            // cached wait time is kept as is.
            long startTime = System.currentTimeMillis() + Math.max(30, waitTime) * 1000L;

            localRepository.getCallRepository().setExpectedConnectTime(startTime);
        }
    }
}
