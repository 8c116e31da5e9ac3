/*
 * Drives the in-call screen from call events and from user actions: CallView callbacks such as
 * connecting, connected, failed and reconnecting, and the screen's own clicks, become InCallScreen
 * updates, most of them guarded by view.onScheduleFinished(). The session handed over in
 * onCallScreenAttached supplies mute, speaker, start time and waiting agents. For calls that are
 * not voicemail, action-only or scheduled, a one-second timer watches the expected connect time
 * and, once it passes, fetches long-wait deflection options. A deflection the user picks is kept
 * until the call ends, when showPostCallScreen chooses between rating, default options, a
 * voicemail notification or the connecting state. Calls end through CallControls, whose false
 * toggle results send the user straight to the post-call screen.
 */
package co.lorbemex.android.app.call.incall;

import android.os.SystemClock;
import android.text.TextUtils;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.app.call.CallView;
import co.lorbemex.android.clean.usecase.ParallelUseCase;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.menu.interactor.MenuPathRequest;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallKind;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.model.Agent;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.CallDeflection;
import co.lorbemex.android.data.model.DeflectionChannel;
import co.lorbemex.android.data.prefs.BasePreferences;
import co.lorbemex.android.data.state.StateHolder;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.libs.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements both the call-event listener and the screen's action contract, so one instance
 * receives service events and user clicks.
 */
public final class InCallPresenter implements CallView, CallContract.InCallView {

    final CallContract.InCallScreen view;
    private final CallDataUseCase companyUseCase;
    /**
     * Handler that runs the company query alone in showConnecting and, through a ParallelUseCase,
     * together with the menu-path request for the email deflection.
     */
    private final UseCaseHandler deflectionUseCase;
    private final MenuPathRequest recordUseCase;
    private final AppSettings repository;
    final AppConfig appConfig;
    final LocalRepository localRepository;
    final CallControls controls;

    /**
     * Supplies the base URL and request client for the deflections request in showCallInfo.
     */
    final UjetApiClient callService;

    /**
     * Non-null only while a deflection poll is scheduled; set in showCallInfo and cleared by
     * cancelDeflectionTimer, which the timer's own task also calls.
     */
    private Timer deflectionTimer;
    /**
     * Last wait time given to showLongWaitDeflection, read back when the voicemail notification is
     * shown after the call.
     */
    private int longWaitSeconds;
    /**
     * Null until onCallScreenAttached; every reader checks for null, falling back to zero or no
     * agents, and its ready flag records that the deflection request was made.
     */
    StateHolder callSession;
    /**
     * Deflection chosen during the call and acted on once it ends; only SCHEDULED_CALL and
     * VOICEMAIL are stored, and showPostCallScreen clears it when it acts on it.
     */
    private DeflectionChannel pendingDeflection;
    private String pendingVoicemailNumber;

    InCallPresenter(AppConfig appConfig,
                    AppSettings repository,
                    LocalRepository localRepository,
                    CallContract.InCallScreen view,
                    UjetApiClient callService,
                    CallControls controls,
                    UseCaseHandler handler,
                    CallDataUseCase companyUseCase,
                    MenuPathRequest recordUseCase) {
        this.appConfig = appConfig;
        this.repository = repository;
        // Only view and callService go through Preconditions.requireNonNullValue; the other
        // arguments are stored unchecked.
        this.view = Preconditions.requireNonNullValue(view);
        this.localRepository = localRepository;
        this.callService = Preconditions.requireNonNullValue(callService);
        this.controls = controls;
        deflectionUseCase = handler;
        this.companyUseCase = companyUseCase;
        this.recordUseCase = recordUseCase;
    }

    /**
     * Hands the session start (an elapsedRealtime value) to the view as its chronometer base; the
     * chronometer itself shows the time since that base. With no session, the start is 0.
     */
    private void updateElapsedTime() {
        if (view.onScheduleFinished()) {
            long startTime = callSession == null ? 0 : callSession.getStartTime();
            // Taking the smaller of start and now keeps the base from lying in the future, so the
            // shown time never goes negative.
            long currentTime = SystemClock.elapsedRealtime();
            // For example, start=5000 and now=9000 gives base 5000, shown as 4 s elapsed.
            long elapsedTime = Math.min(startTime, currentTime);
            view.showElapsedTime(elapsedTime);
        }
    }

    /**
     * Shows who the caller waits for, based on how many agents the session lists: none gives the
     * plain waiting state, one shows that name, two are joined as "A & B", and three or more show
     * only the first name through showWaitingAgent.
     */
    private void updateWaitingAgents() {
        // A missing session counts as no agents.
        List<Agent> agents = callSession == null ? new ArrayList<Agent>() : callSession.getItems();
        if (agents.size() == 0) {
            if (view.onScheduleFinished()) {
                view.showWaitingState();
            }
            return;
        }

        List<String> names = new ArrayList<>();
        for (Agent agent : agents) {
            names.add(agent.getDisplayName());
        }

        if (names.size() == 0) {
            if (view.onScheduleFinished()) {
                view.showWaitingState();
            }
        } else if (names.size() == 1) {
            if (view.onScheduleFinished()) {
                view.showWaitingAgents(names.get(0));
            }
        } else if (names.size() == 2) {
            if (view.onScheduleFinished()) {
                view.showWaitingAgents(names.get(0) + " & " + names.get(1));
            }
        } else {
            if (view.onScheduleFinished()) {
                view.showWaitingAgent(names.get(0));
            }
        }
    }

    /**
     * Decides how to present the ongoing smart action stored in the local repository, returning
     * true only when it puts the smart action itself on screen. If the action already shows and
     * the unlock screen has come up, the action moves to the unlock screen; while waiting for an
     * unlock that is no longer on screen, the loading is hidden and the action shown, yet false is
     * returned; otherwise the unlock screen or the action is shown, depending on whether the
     * unlock screen is showing.
     */
    private boolean handleSmartAction() {
        RequestType action = localRepository.getOngoingSmartAction();

        // There is no ongoing smart action
        if (action == null) {
            return false;
        }
        if (view.isSmartActionShowing()) {
            if (view.isUnlockScreenShowing()) {
                view.dismissSmartAction();
                view.showUnlockScreenForAction(action);
                view.showFinished();
                Logger.debug("Dismiss smart action and show unlock screen: %s", action.name());
            } else {
                Logger.debug("Already the smart action is showing");
            }
            return false;
        }
        if (view.isWaitingForUnlock()) {
            if (!view.isUnlockScreenShowing()) {
                view.hideLoading();
                view.showSmartAction(action);
                view.showFinished();
                Logger.debug("Dismiss unlock screen confirm and show smart action: %s", action.name());
            } else {
                Logger.debug("Waiting for confirming of screen unlock");
            }
            return false;
        }
        if (view.onScheduleFinished()) {
            if (view.isUnlockScreenShowing()) {
                view.showUnlockScreenForAction(action);
                view.showFinished();
                Logger.debug("Show unlock screen: %s", action.name());
                return false;
            } else {
                view.showSmartAction(action);
                view.showFinished();
                Logger.debug("Show smart action: %s", action.name());
                return true;
            }
        }
        return false;
    }

    /**
     * Picks what follows the call in a fixed order: the rating screen wins whenever rating is
     * possible and leaves any pending deflection stored; next a pending scheduled-call or
     * voicemail deflection is shown once and cleared; otherwise the connecting state, unless the
     * unlock screen is up.
     */
    private void showPostCallScreen() {
        if (localRepository.getRateRepository().canRate()) {
            if (view.onScheduleFinished()) {
                view.showRatingScreen();
            }
            return;
        }
        if (pendingDeflection == DeflectionChannel.SCHEDULED_CALL) {
            if (view.onScheduleFinished()) {
                view.showDefaultOptions();
            }
            pendingDeflection = null;
            return;
        }
        if (pendingDeflection == DeflectionChannel.VOICEMAIL) {
            if (view.onScheduleFinished()) {
                // The wait time and voicemail number both come from the last
                // showLongWaitDeflection call.
                view.showNotification(longWaitSeconds, pendingVoicemailNumber);
            }
            pendingDeflection = null;
            return;
        }
        if (view.onScheduleFinished() && !view.isShowingUnlockScreen()) {
            view.showConnectingState();
        }
    }

    @Override
    public final void start() {
        Logger.debug("Start call presenter");
        // The indicator starts hidden; showCallInfo and the started, failed and connected
        // callbacks set it from the call's recording permission.
        view.setRecordingIndicator(false);
    }

    @Override
    public final void showLongWaitDeflection(int longWaitSeconds, DeflectionChannel channelType, String voicemailNumber) {
        Logger.info("Long wait deflection is selected: %s", channelType.name());
        this.longWaitSeconds = longWaitSeconds;
        boolean shouldEndCall = false;
        if (channelType == DeflectionChannel.EMAIL) {
            CallDataUseCase.CompanyQueryParams companyQueryParams =
                    new CallDataUseCase.CompanyQueryParams(false);
            int timerSeconds = longWaitSeconds;

            // The wait seconds go into the menu-path request together with the menu key from the
            // app settings.
            MenuPathRequest.MenuPathParams menuPathParams =
                    new MenuPathRequest.MenuPathParams(timerSeconds, repository.menuKey);
            ParallelUseCase<CallDataUseCase.CompanyQueryResult, MenuPathRequest.MenuPathResult>
                    parallel = new ParallelUseCase<>(deflectionUseCase);
            parallel.execute(companyUseCase,
                    companyQueryParams,
                    recordUseCase,
                    menuPathParams,
                    new ParallelUseCase.ParallelCallback() {
                        @Override
                        public void onResult(Object onResultA,
                                             boolean isFailedA,
                                             Object onResultB,
                                             boolean isFailedB) {
                            // The flags are failure flags; a failed side's result is null.
                            CallDataUseCase.CompanyQueryResult companyQueryResult =
                                    (CallDataUseCase.CompanyQueryResult) onResultA;
                            MenuPathRequest.MenuPathResult menuPathResult =
                                    (MenuPathRequest.MenuPathResult) onResultB;

                            // The call is ended before the results are read, so it ends even when
                            // both requests failed.
                            controls.endCall("deflection to email");

                            // Without an address the view just closes the screen; without the
                            // menu path the mail has no subject.
                            String supportEmail = isFailedA ? null : companyQueryResult.company.supportEmail;
                            String emailBody = isFailedB ? null : menuPathResult.title;

                            if (view.onScheduleFinished()) {
                                view.showEmailDeflection(supportEmail, emailBody);
                            }
                        }
                    });
        } else if (channelType == DeflectionChannel.PHONE) {
            view.showQueuedMessage(voicemailNumber);
            shouldEndCall = true;
        } else if (channelType == DeflectionChannel.SCHEDULED_CALL) {
            // Shown by the post-call screen once the call has ended
            pendingDeflection = channelType;
            shouldEndCall = true;
        } else if (channelType == DeflectionChannel.VOICEMAIL) {
            // Same as above
            pendingDeflection = channelType;
            pendingVoicemailNumber = voicemailNumber;
            shouldEndCall = true;
        }

        if (shouldEndCall) {
            // Example: VOICEMAIL gives the end reason "deflection to VOICEMAIL".
            String logMessage = String.format("deflection to %s", channelType.name());
            controls.endCall(logMessage);
        }
    }

    @Override
    public final void onCallScreenAttached(StateHolder callSession) {
        Logger.info("CallListener registered");
        this.callSession = callSession;
        view.setMuteSelected(callSession.isMuted());
        view.setSpeakerSelected(callSession.isSpeakerOn());
        view.showInCallControls();
    }

    @Override
    public final void showCallInfo(Call2 call) {
        // Voicemail, action-only (finished or not) and scheduled calls never poll for deflections.
        boolean nonInstantCall = !call.isVoicemail()
                && CallState.fromValue(call.status) != CallState.ActionOnly
                && CallState.fromValue(call.status) != CallState.ActionOnlyFinished
                && CallKind.fromValue(call.type) != CallKind.Scheduled;
        if (nonInstantCall) {
            final int callId = call.getId();
            final int waitSeconds = call.getWaitSeconds();
            // Runs on the Timer's own thread each second; only the HTTP request is posted to the
            // main thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    BasePreferences prefs = localRepository.getCallRepository();
                    // The expected connect time is read under the repository's prefixed key, else
                    // under the global unprefixed key; with neither set it is 0, so the request
                    // fires on the first tick.
                    long expectedConnectTime = prefs.preferences.contains(prefs.prefix + "expected_connect_time")
                            ? prefs.preferences.getLong(prefs.prefix + "expected_connect_time", 0L)
                            : prefs.preferences.getLong("co.lorbemex.android.expected_connect_time", 0L);
                    long now = System.currentTimeMillis();
                    // Example: an expected time 30000 ms after now gives diff 30000 and the task
                    // waits; once now reaches it, diff clamps to 0 and the request is sent.
                    long diff = Math.max(0, expectedConnectTime - now);
                    if (diff <= 0) {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                Callback<CallDeflection> callback = new Callback<CallDeflection>() {
                                    @Override
                                    public void onResponse(HttpRequest request,
                                                           Result2<CallDeflection> result) {
                                        // Only a 200 response is considered; other codes are
                                        // dropped and network errors are only logged.
                                        if (result.code == 200 && view.onScheduleFinished()) {
                                            CallDeflection notification = result.body;
                                            boolean showDeflection = notification != null && notification.hasEnabledChannel();
                                            if (showDeflection) {
                                                if (view.onScheduleFinished()) {
                                                    // The wait seconds come from the call info captured
                                                    // when the task was built.
                                                    view.showDeflection(waitSeconds, notification);
                                                }
                                            } else {
                                                Logger.debug("No deflections for long waiting call");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(HttpRequest request,
                                                        Throwable error) {
                                        Logger.info(error, "Failed to get the call deflection");
                                    }
                                };
                                callService.requestClient.enqueue(
                                        new HttpRequest.RequestBuilder(
                                                callService.baseUrl,
                                                "calls/{call_id}/deflections",
                                                HttpMethod.Get)
                                                .pathParam("call_id", callId)
                                                .build(),
                                        CallDeflection.class,
                                        callback);
                            }
                        });
                        // Mark the deflection as checked so that it is requested only once
                        if (callSession != null) {
                            callSession.setReady(true);
                        }
                        // java.util.Timer allows cancelling from inside a task: this run finishes
                        // and no later run happens.
                        cancelDeflectionTimer();
                    }
                }
            };
            // A timer starts only when none is running and the session has not recorded a request,
            // so repeated call info updates do not stack timers, and an attached session that
            // already requested does not request again.
            if (deflectionTimer == null) {
                if (callSession == null || !callSession.isReady()) {
                    deflectionTimer = new Timer();
                    // First run is immediate, then one every second.
                    deflectionTimer.schedule(task, 0, TimeUnit.SECONDS.toMillis(1));
                }
            }
        } else {
            cancelDeflectionTimer();
        }
        if (view.onScheduleFinished()) {
            view.hideCallStatus();
            view.showConnectedState();
            // Every call kind reaches the connected state here, with the recording indicator
            // following the call's permission.
            view.setRecordingIndicator(call.recordingPermitted);
        }
    }

    @Override
    public final void showTitle(String message) {
        if (!TextUtils.isEmpty(message) && view.onScheduleFinished()) {
            view.showStatusText(message);
        }
    }

    @Override
    public final void showMessage(String reason, int code, String message) {
        if (!view.onScheduleFinished()) {
            return;
        }
        if (code == 409 && !TextUtils.isEmpty(message)) {
            view.showConnectionError(message);
            return;
        }
        view.showFailure();
        if (!TextUtils.isEmpty(reason)) {
            controls.endCall(reason);
        }
    }

    @Override
    public final void showEmailDeflection(String supportEmail, String emailBody) {
        if (!TextUtils.isEmpty(supportEmail) && view.onScheduleFinished()) {
            view.showSupportMessage(supportEmail);
            if (!TextUtils.isEmpty(emailBody)) {
                controls.endCall(emailBody);
            }
        }
    }

    @Override
    public final void setMuted(boolean muted) {
        if (view.onScheduleFinished()) {
            view.setMuteSelected(muted);
        }
    }

    @Override
    public final void showConnecting() {
        cancelDeflectionTimer();
        CallDataUseCase.CompanyQueryParams params =
                new CallDataUseCase.CompanyQueryParams(false);
        deflectionUseCase
                .execute(companyUseCase,
                        params,
                        new UseCase.UseCaseCallback() {

                            @Override
                            public void onSuccess(Object result) {
                                CallDataUseCase.CompanyQueryResult queryResult = (CallDataUseCase.CompanyQueryResult) result;
                                CompanySettings settings = queryResult.company;
                                if (view.onScheduleFinished()) {
                                    view.showCompanyName(settings.name);
                                }
                            }

                            @Override
                            public void onError() {
                                String companyName = appConfig.companyName;
                                if (view.onScheduleFinished()) {
                                    view.showCompanyName(companyName);
                                }
                            }
                        });
        updateElapsedTime();
        updateWaitingAgents();

        if (view.onScheduleFinished()) {
            view.showCallControls();
            view.showConnectedState();
        }
    }

    @Override
    public final void onCallStarted(Call2 call) {
        cancelDeflectionTimer();
        if (view.onScheduleFinished()) {
            view.hideCallStatus();
            view.showCallControls();
            view.showConnectedState();
            view.setRecordingIndicator(call.recordingPermitted);
        }
    }

    @Override
    public final void showRecordingHint(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (view.onScheduleFinished()) {
                view.showConnectionError(message);
            }
        }
    }

    @Override
    public final void setSpeakerOn(boolean speakerOn) {
        if (view.onScheduleFinished()) {
            view.setSpeakerSelected(speakerOn);
        }
    }

    @Override
    public final void showFinished() {
        if (view.onScheduleFinished()) {
            view.showCallingState();
        }
    }

    @Override
    public final void onCallFailed(Call2 call) {
        cancelDeflectionTimer();
        if (view.onScheduleFinished()) {
            view.hideCallStatus();
            view.showCallControls();
            view.showConnectedState();
            view.setRecordingIndicator(call.recordingPermitted);
        }
    }

    @Override
    public final void dismiss() {
        if (view.onScheduleFinished()) {
            // Return back to calling screen
            view.showCallingState();
        }
    }

    @Override
    public final void onCallConnected(Call2 call) {
        if (view.onScheduleFinished()) {
            view.hideCallStatus();
            view.showCallControls();
            view.showConnectedState();
            view.setRecordingIndicator(call.recordingPermitted);
        }
    }

    @Override
    public final void showRinging() {
        if (view.onScheduleFinished()) {
            view.showCallingState();
        }
    }

    @Override
    public final void showConnected() {
        if (view.onScheduleFinished()) {
            view.showConnectedState();
        }
    }

    @Override
    public final void showReconnecting() {
        if (view.onScheduleFinished()) {
            view.showConnectedState();
            view.showEndedState();
        }
        updateElapsedTime();
    }

    @Override
    public final void showDisconnected() {
        if (view.onScheduleFinished()) {
            view.showConnectingState();
        }
    }

    @Override
    public final void showIdle() {
        updateWaitingAgents();
    }

    @Override
    public final void showSpinner() {
        updateWaitingAgents();
    }

    @Override
    public final boolean isVisible() {
        boolean shouldShowAction = handleSmartAction();
        if (shouldShowAction) {
            view.showFinished();
        }

        return shouldShowAction;
    }

    @Override
    public final void hide() {
        cancelDeflectionTimer();

        showPostCallScreen();
    }

    @Override
    public final void showCallFailed() {
        Logger.warn("No call service");
        cancelDeflectionTimer();
        showPostCallScreen();
    }

    @Override
    public final void onMuteClicked() {
        boolean hasService = controls.toggleMute();
        if (!hasService) {
            // No call service, so the call has already ended
            showPostCallScreen();
        }
    }

    @Override
    public final void onSpeakerClicked() {
        boolean hasService = controls.toggleSpeaker();
        if (!hasService) {
            // No call service, so the call has already ended
            showPostCallScreen();
        }
    }

    @Override
    public final void showRatingScreen() {
        if (view.onScheduleFinished()) {
            view.hideSmartAction();
        }
    }

    @Override
    public final void hideCallStatus() {
        String logMessage = "call end button clicked";
        controls.endCall(logMessage);
    }

    @Override
    public final void hideUnlockScreen() {
        handleSmartAction();
    }

    @Override
    public final void showUnlockScreen() {
        localRepository.clearOngoingSmartAction();
    }

    @Override
    public final void hideDialog() {
        if (view.onScheduleFinished()) {
            view.showConnectingState();
            view.hideUnlockScreen();
        }
    }

    /**
     * Synchronized because both the main thread and the timer's own task call it; it does nothing
     * when no timer is set and leaves the field null so showCallInfo can schedule again.
     */
    final synchronized void cancelDeflectionTimer() {
        if (deflectionTimer != null) {
            deflectionTimer.cancel();
            deflectionTimer = null;
        }
    }
}
