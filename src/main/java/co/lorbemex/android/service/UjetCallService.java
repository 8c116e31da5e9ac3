/*
 * Runs a foreground service that drives one call at a time, started either with a menu id (a new
 * call or voicemail) or with an existing call's id, both handed to CallManager in onStartCommand.
 * CallManager reports changes through callListener, which stores the call and passes it to
 * handleCallState. That method decides whether to play a waiting message, start or reuse a voip
 * session through CallConnector, stamp the start time or tear the call down, and then refreshes
 * the attached CallView. Voip, audio focus, bluetooth route and connectivity listeners feed back
 * into that path or into updateMute and updateSpeaker, which push the StateHolder's flags to the
 * audio system, the voip session and the screen. onCreate builds every collaborator before
 * onStartCommand uses callManager, and onDestroy unregisters and releases them.
 */
package co.lorbemex.android.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetErrorCode;
import co.lorbemex.android.app.call.CallView;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.common.audio.AudioFocusManager;
import co.lorbemex.android.common.audio.BluetoothAudioRouter;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallEndReason;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.data.prefs.RatePreferences;
import co.lorbemex.android.data.state.StateHolder;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.network2.ConnectivityReceiver;
import co.lorbemex.android.service.api.AgentRegistry;
import co.lorbemex.android.service.api.CustomDataSender;
import co.lorbemex.android.service.api.MediaUploader;
import co.lorbemex.android.service.api.SmartActionReceiver;
import co.lorbemex.android.service.call.CallCreator;
import co.lorbemex.android.service.call.CallConnector;
import co.lorbemex.android.service.call.CallManager;
import co.lorbemex.android.service.call.PendingCallRetry;
import co.lorbemex.android.service.call.CallNotification;
import co.lorbemex.android.service.call.CallPushReceiver;
import co.lorbemex.android.service.call.MessageAudioPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This service manages an ongoing call.
 *
 * The service stops itself with {@link #stopSelf()} once the call is over,
 * and {@link #onDestroy()} releases all resources it holds.
 */
public class UjetCallService extends UjetBaseService {

    /**
     * Intent extra keys read back in onStartCommand, where both int extras default to 0, so 0 is
     * treated as absent.
     */
    private static final String EXTRA_CALL_ID = "call_id";
    private static final String EXTRA_MENU_ID = "menu_id";
    private static final String EXTRA_VOICEMAIL_REASON = "voicemail_reason";

    /**
     * Built in onCreate and nulled in onDestroy; the voip and message player callbacks read its
     * mCurrentCall to drop events that belong to a call that is no longer current.
     */
    public CallManager callManager;

    /**
     * Invoke to start a new call.
     * Specifies menu id by {@link #EXTRA_MENU_ID} in the intent.
     * The service will create and manage a new one.
     *
     * @param context the context to start the service from.
     * @param menuId an id of menu to create a call.
     */
    public static void startCall(Context context, int menuId, String voicemail) {
        // ContextCompat uses startForegroundService on API 26 and later, which obliges the service
        // to enter the foreground soon after it starts.
        Intent intent = new Intent(context, UjetCallService.class);
        // onStartCommand acts on the menu id only when it is positive; a null or empty voicemail
        // reason is logged as an ordinary call rather than a voicemail.
        intent.putExtra(EXTRA_MENU_ID, menuId);
        intent.putExtra(EXTRA_VOICEMAIL_REASON, voicemail);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Invoke to attach to an existing call.
     * Specifies call id by {@link #EXTRA_CALL_ID} in the intent.
     *
     * @param context the context to start the service from.
     * @param callId an id of the existing call. Call id must be positive integer.
     */
    public static void attachCall(Context context, int callId) {
        Intent intent = new Intent(context, UjetCallService.class);
        // A positive id makes onStartCommand validate this call, and any menu id in the same
        // intent is then ignored.
        intent.putExtra(EXTRA_CALL_ID, callId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Collects the agents seen on calls: handleCallState adds each call's agent and marks the
     * agent joined after a transfer; callState is built on the same instance.
     */
    final AgentRegistry chatSession = new AgentRegistry();
    /**
     * Holds the mute and speaker flags, the ready flag and the call start time; screens get only a
     * read-only view of it in attachCallScreen.
     */
    private final StateHolder callState = new StateHolder(chatSession);
    /**
     * Null while no screen is attached, so every use checks it first.
     */
    CallView callScreen;
    CallNotification notifier;

    private SmartActionReceiver uploadScheduler;
    private MediaUploader mediaUploader;
    private CustomDataSender voicemailRecorder;
    /**
     * Id of the newest voicemail call seen; onCallUpdated only ever raises it, and handleCallState
     * resets it to 0 once a voicemail call disconnects.
     */
    private int voicemailCallId;
    /**
     * Step reached by handleCallState's Voicemail branch, moving 0 or 1 to 2, then 3, then 4; set
     * to 1 when a newer voicemail call arrives and straight to 4 when voip reports onCallConnected
     * for the voicemail call.
     */
    private int voicemailState;

    private CallPushReceiver pushReceiver;

    private AudioManager audioManager;
    private CallConnector voipController;
    private AudioFocusManager audioFocusController;
    private MessageAudioPlayer connectingMessagePlayer;
    private BluetoothAudioRouter audioRouter;

    /**
     * handleCallState compares each call's id with this; on a match it sets transferred and resets
     * this to 0, so the spinner and the agent join happen on one update only.
     */
    int transferCallId;
    private boolean transferred;

    /**
     * Receives CallManager's outcomes; every path ends in handleCallState or in stopSelf.
     */
    private final CallManager.Listener callListener = new CallManager.Listener() {
        @Override
        public void onError(String code, int refId, String reason) {
            // The error reaches the user either on the attached screen or by starting the call
            // activity with it, and the service stops in both cases.
            if (callScreen != null) {
                callScreen.showMessage(code, refId, reason);
            } else {
                // No call screen is attached, start the activity with the error
                UjetCallActivity.startWithError(UjetCallService.this, code, refId, reason);
            }

            Logger.warn("Call failed with reason: [%s]", code);
            stopSelf();
        }

        @Override
        public void onCallUpdated(Call2 call) {
            // Per-call state is cleared before the call is stored: a reset start time lets the
            // next Connected update stamp a fresh one, and the previous rating is dropped.
            storage.clear();

            callState.resetStartTime();

            callState.setReady(false);

            localRepository.setCall(call);
            localRepository.getRateRepository().clearRating();

            if (call.isVoicemail()) {
                // Example: with voicemailCallId 7, an update for voicemail call 9 sets it to 9 and
                // voicemailState to 1, so the Voicemail branch restarts from connecting; a repeat
                // update for 9 leaves the state alone.
                if (voicemailCallId < call.getId()) {
                    voicemailCallId = call.getId();
                    voicemailState = 1;
                }
            }

            String message = call.isVoicemail()
                    ? getString(R.string.ujet_call_notification_recording_voicemail)
                    : getString(R.string.ujet_call_notification_ongoing_call);

            notifier.updateNotification(message);

            handleCallState(call);
        }

        @Override
        public void onCallReplaced(Call2 call) {
            // Unlike onCallUpdated, nothing is reset here, so start time, rating and voicemail
            // progress carry over to the replacing call.
            handleCallState(call);
        }

        @Override
        public void onCallCreated() {
            // Reports a missing voip library through the error presenter and stops the service.
            ServiceLocator.createErrorPresenter(UjetCallService.this).handleError(UjetErrorCode.VOIP_LIBRARY_NOT_FOUND);
            stopSelf();
        }

        @Override
        public void onIdle() {
            if (callScreen != null) {
                callScreen.hide();
            }

            // The stored call is cleared before stopping; onDestroy clears it again.
            localRepository.setCall(null);

            Logger.info("Next call doesn't exist and stop the call service");
            stopSelf();
        }
    };


    /**
     * Each callback first checks the id against callManager.mCurrentCall and ignores events when
     * no call is current or the id belongs to another call.
     */
    private final CallConnector.CallStatusListener voipListener = new CallConnector.CallStatusListener() {
        @Override
        public void onCallConnecting(int callId) {
            Call2 call = callManager.mCurrentCall;
            if (call == null) {
                return;
            }

            if (call.getId() != callId) {
                return;
            }

            // Any waiting message is stopped as soon as voip starts connecting.
            connectingMessagePlayer.stop();

            // Voicemail calls are re-run through handleCallState locally, since their progress is
            // kept in voicemailState and read through the connector's matchesCall.
            if (call.isVoicemail()) {
                Logger.info("Connected voip for voicemail %d", call.getId());
                handleCallState(call);
                return;
            }

            // Non-voicemail calls ask callManager to refresh the current call rather than acting
            // on the voip event directly.
            callManager.refreshCurrentCall();

            Logger.info("Connected voip");
        }

        @Override
        public void onCallRinging(int callId) {
            Call2 call = callManager.mCurrentCall;
            if (call == null) {
                return;
            }

            if (call.getId() != callId) {
                return;
            }

            if (call.isVoicemail()) {
                Logger.info("Reconnected voip for voicemail %d", call.getId());
                handleCallState(call);
                return;
            }

            callManager.refreshCurrentCall();

            Logger.info("Reconnected voip");
        }

        @Override
        public void onCallConnected(int callId) {
            Call2 call = callManager.mCurrentCall;
            if (call == null) {
                return;
            }

            if (call.getId() != callId) {
                return;
            }

            // For the voicemail call this jumps voicemailState to 4, so handleCallState takes its
            // disconnect path and finishes the call.
            if (voicemailCallId == callId) {
                Logger.info("Disconnected voip for voicemail %d", voicemailCallId);

                voicemailState = 4;
                handleCallState(call);
                return;
            }

            callManager.refreshCurrentCall();

            Logger.info("Disconnected voip");
        }

        @Override
        public void onCallEnded(int callId) {
            Call2 call = callManager.mCurrentCall;
            if (call == null) {
                return;
            }

            if (call.getId() != callId) {
                return;
            }

            // The end reason is chosen from the call's voip provider; endCall then only
            // disconnects voip if the call is a voicemail.
            if (call.getVoipProvider() == VoipProvider.Tokbox) {
                endCall(CallEndReason.VoipTokboxError, "Tokbox is not integrated");
            } else {
                endCall(CallEndReason.VoipTwilioError, "Twilio connection error");
            }
        }
    };

    private final AudioFocusManager.FocusListener audioFocusListener = new AudioFocusManager.FocusListener() {

        // Set on loss so that mute and speaker are reapplied only on a gain that follows a loss,
        // not on the first gain after onCreate.
        private boolean lostFocus = false;

        @Override
        public void onFocusGained() {
            if (lostFocus) {
                updateMute();
                updateSpeaker();
            }
            lostFocus = false;
        }

        @Override
        public void onFocusLost() {
            lostFocus = true;
        }
    };

    private final BluetoothAudioRouter.RouteListener audioRouteListener = new BluetoothAudioRouter.RouteListener() {
        @Override
        public void onRouteChanged(BluetoothAudioRouter.AudioRoute route) {
            Logger.verbose("Audio is routed to %s", route.name());
        }

        // Headset changes reapply mute and speaker so that updateSpeaker's routing order sees the
        // new headset state.
        @Override
        public void onBluetoothConnected() {
            updateMute();
            updateSpeaker();
        }

        @Override
        public void onBluetoothDisconnected() {
            updateMute();
            updateSpeaker();
        }
    };

    private final ConnectivityReceiver networkReceiver = new ConnectivityReceiver(new ConnectivityReceiver.NetworkListener() {
        @Override
        public void setOffline(boolean allDisconnected) {
            String message = getString(R.string.ujet_call_network_connection_lost);
            // Only a loss of all networks is shown, and only on an attached screen; a partial loss
            // is ignored.
            if (callScreen != null && allDisconnected) {
                callScreen.showTitle(message);

                Logger.warn("All networks disconnected");
            }
        }

        @Override
        public void onConnected() {
            Logger.verbose("Network is available");
        }
    });

    private final MediaUploader.UploadListener mediaUploadListener = new MediaUploader.UploadListener() {
        @Override
        public void onUploadStarted(Media[] files) {
            Logger.verbose("Start uploading %d media files", files.length);
        }

        @Override
        public void onUploadFinished(Media[] uploadedFiles, Media[] failedFiles) {
            Logger.verbose(
                    "%d files uploaded, %d files failed",
                    uploadedFiles.length,
                    failedFiles.length
            );
        }
    };

    /**
     * Central reaction to every call update: records the agent and session, saves the call for
     * rating, picks actions from the call status, runs them in a fixed order, and refreshes the
     * screen last.
     */
    private void handleCallState(Call2 call) {
        if (call.agent != null) {
            chatSession.putAgent(call.agent);
        }

        // The smart action receiver is pointed at the latest call object on every update.
        uploadScheduler.session = call;

        // One edit removes the chat rating key and stores the call as JSON under the call rating
        // key, so only the call is kept for rating; apply writes asynchronously.
        RatePreferences rateRepository = localRepository.getRateRepository();
        rateRepository.preferences.edit()
                .remove("co.lorbemex.android.rate.chat")
                .putString("co.lorbemex.android.rate.call", rateRepository.serializer.toJson(call, Call2.class))
                .apply();

        // Flags are gathered first and acted on afterwards in a fixed order: waiting sound,
        // connect, connected, disconnected.
        boolean handleWaitSound = false;
        boolean handleConnecting = false;
        boolean handleConnected = false;
        boolean handleDisconnected = false;

        CallState state = CallState.fromValue(call.status);
        switch (state) {
            case Queued:
            case Assigned:
                handleWaitSound = true;
                break;

            case Connecting:
            case Switching:
                handleConnecting = true;
                break;

            // Reaching Connected clears the retry count and timestamp and records the call for
            // rating.
            case Connected:
                connectingMessagePlayer.stop();
                localRepository.getCallRepository().setRetryCount(0);
                localRepository.getCallRepository().setRetryTimestamp(0L);
                localRepository.getRateRepository().setCallRating(call);
                handleConnected = true;
                break;

            case Voicemail:
                // Trace: a new voicemail call at 0 or 1 moves to 2 and connects; at 2, once the
                // connector matches with 2 it moves to 3 and sends data, otherwise it keeps
                // connecting; at 3, a match with 0 or 5 moves it to 4 and disconnects; at 4 every
                // update disconnects again.
                switch (voicemailState) {
                    case 1:
                    case 0:
                        voicemailState = 2;
                        handleConnecting = true;
                        break;

                    case 2:
                        if (voipController.matchesCall(call, 2)) {
                            voicemailState = 3;
                            voicemailRecorder.send(call);
                            handleConnected = true;
                        } else {
                            handleConnecting = true;
                        }
                        break;

                    case 3:
                        if (voipController.matchesCall(call, 0) ||
                                voipController.matchesCall(call, 5)) {
                            voicemailState = 4;
                            handleDisconnected = true;
                        }
                        break;

                    case 4:
                        handleDisconnected = true;
                        break;
                }
                break;

            case Failed:
                CallEndReason endReason = CallEndReason.fromValue(call.failReason);
                // Only end reasons whose codes lie from VoipTwilioError to VoipConnectionSignal
                // inclusive show the voip connection error, which relies on those codes being
                // ordered; every Failed call is then disconnected.
                if (endReason != null &&
                        endReason.code >= CallEndReason.VoipTwilioError.code &&
                        endReason.code <= CallEndReason.VoipConnectionSignal.code) {
                    ServiceLocator.createErrorPresenter(this).handleError(UjetErrorCode.VOIP_CONNECTION_ERROR);
                }
                handleDisconnected = true;
                break;

            case Finished:
            case Recovered:
            case VoicemailReceived:
            case VoicemailRead:
                handleDisconnected = true;
                break;

            default:
                break;
        }

        if (handleWaitSound) {
            playConnectingMessageIfNeeded(call);
        }

        if (handleConnecting) {
            connectCall(call);
        }

        if (handleConnected) {
            // The start time is set only while it is 0, so repeated Connected updates keep the
            // first stamp; elapsedRealtime keeps counting across wall clock changes.
            if (callState.getStartTime() == 0) {
                long startTime = SystemClock.elapsedRealtime();
                callState.setStartTime(startTime);
            }
            voicemailRecorder.send(call);
        }

        if (handleDisconnected) {
            connectingMessagePlayer.stop();
            // The waiting message is stopped and the voip session is disconnected only if it
            // belongs to this call.
            voipController.disconnectIfCurrent(call);

            // A voicemail call is finished through callManager only if it is still the current
            // one; clearing voicemailCallId lets the next voicemail call, whatever its positive
            // id, start over.
            if (call.isVoicemail()) {
                Call2 currentCall = callManager.mCurrentCall;
                if (currentCall != null && currentCall.getId() == call.getId()) {
                    callManager.onCallFinished(call);
                }
                voicemailCallId = 0;
            }
        }

        // Recomputed on every update, so transferred is true only for the update whose id matched.
        transferred = transferCallId == call.getId();
        if (transferred) {
            transferCallId = 0;

            if (call.agent != null) {
                chatSession.markJoined("user-" + call.agent.id);
            }
        }

        // The screen is updated after voicemailState and transferred have been settled above,
        // since updateCallScreen reads both.
        updateCallScreen(call);
    }

    /**
     * Returns true while the call has an audible message not yet played, telling the caller to
     * wait; the message starts once, and on completion connectCall runs with the then current
     * call, re-read because it may have changed during playback.
     */
    private boolean playConnectingMessageIfNeeded(Call2 call) {
        if (MessageAudioPlayer.isIncomingAudible(call) &&
                !connectingMessagePlayer.isAlreadyPlayed(call)) {
            if (connectingMessagePlayer.isActiveCall(call)) {
                // Already playing incoming message, does nothing.
            } else {
                connectingMessagePlayer.playAudibleMessage(
                        call, new MessageAudioPlayer.PlayCompleteCallback() {
                            @Override
                            public void onComplete() {
                                Call2 call = callManager.mCurrentCall;
                                if (call == null) {
                                    Logger.warn(
                                            "No call after played connecting message"
                                    );
                                    return;
                                }

                                connectCall(call);
                            }
                        }
                );
            }
            return true;
        }
        return false;
    }

    /**
     * Starts voip once any waiting message is done, only for connecting states or voicemail step
     * 2, and only when the connector holds no matching session.
     */
    private void connectCall(Call2 call) {
        if (playConnectingMessageIfNeeded(call)) {
            return;
        }

        CallState state = CallState.fromValue(call.status);
        // && binds tighter than ||, so this reads as a connecting state, or Voicemail with
        // voicemailState 2.
        if (state != null && state.isConnecting() ||
                state == CallState.Voicemail && voicemailState == 2) {
            CallConnector connector = voipController;
            // Mute is read now, so the session starts with the flag current at this moment.
            boolean mute = callState.isMuted();
            boolean canConnect;
            if (connector.currentCall != null) {
                // A session matching this call with 2 or 4, or with 1 or 3, means one is already
                // running or starting, so no new start is made.
                if (connector.matchesCall(call, 2) || connector.matchesCall(call, 4)) {
                    Logger.info("Call %d already connected or reconnected through %s",
                            connector.currentCall.getCallId(), connector.currentCall.getType());
                    canConnect = false;
                } else if (connector.matchesCall(call, 1) || connector.matchesCall(call, 3)) {
                    Logger.info("Call %d is being connected or reconnected through %s",
                            connector.currentCall.getCallId(), connector.currentCall.getType());
                    canConnect = false;
                } else {
                    canConnect = true;
                }
            } else {
                canConnect = true;
            }

            // cancelled, set in onDestroy, blocks any start after teardown.
            if (canConnect && !connector.cancelled) {
                // An older session is shut down first and the start is stored in pendingStart
                // instead of running now.
                if (connector.currentCall != null) {
                    connector.currentCall.shutdown();
                    // Connect again once the running voip session has shut down
                    connector.pendingStart = () -> connector.startCall(call, this, mute);
                    Logger.info("Shutdown voip %s", connector.currentCall.getType());
                    return;
                }
                connector.startCall(call, this, mute);
            }
        }
    }

    /**
     * Does nothing without a screen; otherwise it maps each status to one screen call, Voicemail
     * by voicemailState, where 0 and 1 show nothing, and a transfer adds the spinner on top.
     */
    private void updateCallScreen(Call2 call) {
        if (callScreen == null) {
            return;
        }

        CallState state = CallState.fromValue(call.status);
        switch (state) {
            case Queued:
                callScreen.showCallInfo(call);
                Logger.verbose("Call is queued");
                break;

            case Assigned:
                callScreen.onCallStarted(call);
                Logger.verbose("Call is assigned");
                break;

            case Connecting:
                callScreen.onCallFailed(call);
                Logger.verbose("Call is connecting");
                break;

            case Switching:
                callScreen.onCallConnected(call);
                Logger.verbose("Call is switching");
                break;

            case Connected:
                callScreen.showConnecting();
                Logger.verbose("Call is connected");
                break;

            case Failed:
                callScreen.dismiss();
                Logger.verbose("Call is failed");
                break;

            case Finished:
                callScreen.showFinished();
                Logger.verbose("Call is finished");
                break;

            case Recovered:
                callScreen.showRinging();
                Logger.verbose("Call is recovered");
                break;

            case Voicemail:
                switch (voicemailState) {
                    case 2:
                        callScreen.showConnected();
                        Logger.verbose("Voicemail is connecting");
                        break;

                    case 3:
                        callScreen.showReconnecting();
                        Logger.verbose("Voicemail is recording");
                        break;

                    case 4:
                        callScreen.showDisconnected();
                        Logger.verbose("Voicemail is recorded");
                        break;
                }
                break;

            case VoicemailReceived:
            case VoicemailRead:
                callScreen.showDisconnected();
                Logger.verbose("Voicemail is recorded");
                break;

            default:
                break;
        }

        if (transferred) {
            callScreen.showSpinner();
            Logger.verbose("Call is transferred");
        }

    }

    /**
     * Applies one flag to the system microphone, the voip session and the screen; each is
     * null-checked because onDestroy nulls the first two and the screen exists only while
     * attached.
     */
    private void updateMute() {
        final boolean mute = callState.isMuted();

        Logger.debug("Mute: %s", mute);

        if (audioManager != null) {
            audioManager.setMicrophoneMute(mute);
        }

        if (voipController != null) {
            voipController.setMuted(mute);
        }

        if (callScreen != null) {
            callScreen.setMuted(mute);
        }
    }

    /**
     * Speaker wins when on; otherwise audio goes to a connected headset's bluetooth route, and
     * falls back to the phone when no headset is connected or bluetooth routing returns false.
     */
    private void updateSpeaker() {
        final boolean speakerOn = callState.isSpeakerOn();
        Logger.debug("Speaker: %s", speakerOn);

        if (audioRouter != null) {
            if (speakerOn) {
                audioRouter.routeToSpeakerphone();
            } else {
                if (audioRouter.isHeadsetConnected()) {
                    if (!audioRouter.routeToBluetooth()) {
                        audioRouter.routeToPhone();
                    }
                } else {
                    audioRouter.routeToPhone();
                }
            }
        }

        if (callScreen != null) {
            callScreen.setSpeakerOn(speakerOn);
        }
    }

    @Override
    protected final void onCloseSdk() {
        // Closing the SDK ends the call as if the user had canceled it.
        endCall(CallEndReason.EndUserCanceled, "SDK interrupted");
    }

    /* Public interface */

    public final void attachCallScreen(CallView screen) {
        // The screen receives only a read-only view of callState, an inner class instance bound to
        // it.
        callScreen = screen;
        callScreen.onCallScreenAttached(callState.new ReadOnlyStateHolder(callState));

        // A newly attached screen catches up with the current call right away instead of waiting
        // for the next update.
        Call2 call = callManager.mCurrentCall;
        if (call != null) {
            updateCallScreen(call);
        }

        if (localRepository.getOngoingSmartAction() != null) {
            screen.isVisible();
        }

        // Refreshes the notification once a screen is attached.
        notifier.showNotification();
    }

    /**
     * Voicemail calls are only disconnected from voip and stay in callManager; other calls are
     * ended through callManager with the given reason and message.
     */
    public final void endCall(CallEndReason endReason, String message) {
        Call2 call = callManager.mCurrentCall;
        if (call != null && call.isVoicemail()) {
            voipController.disconnectIfCurrent(call);
        } else {
            callManager.endCall(endReason, message);
        }
    }

    public final void toggleMute() {
        callState.toggleMuted();
        updateMute();
    }

    public final void detachCallScreen(CallView screen) {
        // Cleared only for the screen that is attached, so a late detach from an older screen
        // leaves a newer one in place.
        if (callScreen == screen) {
            callScreen = null;
        }
    }

    public final void toggleSpeaker() {
        callState.toggleSpeakerOn();
        updateSpeaker();
    }

    @Override
    public void onCreate() {
        // Setup order: audio first, then notification and foreground, uploads, callManager with
        // its listener, push and network receivers, voip, initial mute and speaker, and finally
        // the call activity.
        super.onCreate();

        Logger.verbose("UjetCallService created");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logger.warn("Audio is not available on this device");
        }

        AudioFocusManager focusManager = new AudioFocusManager(this, audioFocusListener);
        audioFocusController = focusManager;
        // focusHeld stops a second request; on API 26 and later focus is requested with voice call
        // attributes and accepts a delayed gain, older versions use the stream-based request.
        if (focusManager.audioManager != null && !focusManager.focusHeld) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                focusManager.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusManager)
                        .build();
                focusManager.audioManager.requestAudioFocus(focusManager.focusRequest);
            } else {
                focusManager.audioManager.requestAudioFocus(
                        focusManager, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                );
            }
            // Communication mode is set together with focus and is restored to normal in
            // onDestroy.
            focusManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            focusManager.focusHeld = true;
        }
        audioRouter = new BluetoothAudioRouter(this, audioRouteListener);
        connectingMessagePlayer = new MessageAudioPlayer(
                this, ServiceLocator.getCallRouter(), ServiceLocator.createPushUseCase(this)
        );

        notifier = new CallNotification(this);
        notifier.showNotification();
        // Moves the service to the foreground with a connecting message.
        notifier.showForeground(getString(R.string.ujet_incall_connecting));

        mediaUploader = new MediaUploader(ServiceLocator.createApiClient(this), ServiceLocator.getUploadRepository(this));
        mediaUploader.listener = mediaUploadListener;

        uploadScheduler = new SmartActionReceiver(this, requestManager, mediaUploader);
        // Registered here and unregistered in onDestroy.
        uploadScheduler.register();

        voicemailRecorder = new CustomDataSender(requestManager);

        callManager = new CallManager(
                ServiceLocator.createApiClient(this),
                new CallCreator(
                        this,
                        ServiceLocator.createApiClient(this),
                        ServiceLocator.createCallHistoryUseCase(this),
                        ServiceLocator.getCallRouter(),
                        LocalRepository.getInstance(this, ServiceLocator.getConfig())
                )
        );
        callManager.mListener = callListener;
        // The listener is set before activation, so callbacks from then on reach callListener.
        callManager.setActive(true);

        pushReceiver = new CallPushReceiver();
        pushReceiver.listener = new CallPushHandler(this);
        // Receives push updates as local broadcasts on this action only.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                pushReceiver.receiver,
                new IntentFilter("co.lorbemex.broadcast.call.push")
        );

        voipController = new CallConnector(ServiceLocator.createApiClient(this));
        voipController.callListener = voipListener;

        // Listens for system connectivity changes until onDestroy unregisters it.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Applies the initial mute and speaker flags before any screen attaches.
        updateMute();
        updateSpeaker();

        // The activity starts last, once callManager and voip exist for it to attach to.
        UjetCallActivity.start(this);
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate; listeners are detached before each part shuts down, so
        // shutdown events don't call back into the service.
        Logger.debug((Object) "Call service destroy");

        stopForeground(true);

        unregisterReceiver(networkReceiver);

        CallPushReceiver receiver = pushReceiver;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver.receiver);
        receiver.listener = null;
        pushReceiver = null;

        uploadScheduler.unregister();
        uploadScheduler = null;

        mediaUploader.listener = null;
        voicemailRecorder = null;

        voipController.callListener = null;
        CallConnector connector = voipController;
        if (connector.currentCall != null) {
            connector.currentCall.shutdown();
            connector.currentCall = null;
        }
        // cancelled keeps connectCall from starting any new voip session after this point.
        connector.cancelled = true;
        voipController = null;

        callManager.mListener = null;
        callManager.setActive(false);
        CallManager manager = callManager;
        // The manager is marked destroyed and its menu id cleared before the final endCall with no
        // reason or message.
        manager.mServiceDestroyed = true;
        manager.mMenuId = 0;
        manager.endCall(null, null);
        callManager = null;

        notifier.showNotification();
        notifier.hideForeground();
        notifier = null;

        connectingMessagePlayer.stop();
        connectingMessagePlayer = null;

        BluetoothAudioRouter router = audioRouter;
        router.listener = null;
        if (router.audioManager != null) {
            // Bluetooth SCO is stopped only when scoAudioState is not 0, and the SCO receiver and
            // headset profile proxy are released.
            if (router.scoAudioState != 0) {
                router.audioManager.stopBluetoothSco();
                router.audioManager.setBluetoothScoOn(false);
            }
            router.audioManager = null;
        }
        if (router.receiverRegistered) {
            router.context.unregisterReceiver(router.scoReceiver);
            router.receiverRegistered = false;
        }
        if (router.headset != null) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter != null) {
                defaultAdapter.closeProfileProxy(BluetoothProfile.HEADSET, router.headset);
            }
        }
        audioRouter = null;

        AudioFocusManager focusManager = audioFocusController;
        if (focusManager.audioManager != null && focusManager.focusHeld) {
            // Focus is abandoned and the mode reset on a single background thread; shutdown lets
            // that queued task finish and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    focusManager.audioManager.abandonAudioFocusRequest(focusManager.focusRequest);
                } else {
                    focusManager.audioManager.abandonAudioFocus(focusManager);
                }
                focusManager.audioManager.setMode(AudioManager.MODE_NORMAL);
            });
            executor.shutdown();
        }
        audioFocusController = null;

        audioManager = null;

        callScreen = null;
        // The stored call is cleared last, just before the base class is destroyed.
        localRepository.setCall(null);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int callId = intent.getIntExtra(EXTRA_CALL_ID, 0);
        int menuId = intent.getIntExtra(EXTRA_MENU_ID, 0);
        // A positive call id takes precedence over any menu id.
        if (callId > 0) {
            callManager.validateCall(callId);
        } else if (menuId > 0) {
            String voicemail = intent.getStringExtra(EXTRA_VOICEMAIL_REASON);
            CallManager manager = callManager;
            if (menuId == 0) {
                if (manager.mListener != null) {
                    manager.mListener.onError("No menu id to create a call", 0, null);
                }
            } else if (manager.isPendingCall(menuId, voicemail)) {
                Logger.verbose("Already creating a call with menu: %d, voicemail: %s", menuId, voicemail);
            } else {
                if (TextUtils.isEmpty(voicemail)) {
                    Logger.info("Create a call with menu id: %d", menuId);
                } else {
                    Logger.info("Create a voicemail with menu id: %d, voicemail: %s", menuId, voicemail);
                }
                // The menu and voicemail are recorded on the manager before creation runs, now or
                // after the ongoing call finishes.
                manager.mMenuId = menuId;
                manager.mVoicemailText = voicemail;
                Runnable runnable = new PendingCallRetry(manager, menuId, voicemail);
                // End the current call first when there is one
                if (manager.mCurrentCall == null) {
                    runnable.run();
                } else {
                    manager.finishOngoingCall(null, null, runnable);
                }
            }
        } else {
            Logger.warn("Invalid arguments: call id and menu id don't exists");
        }

        super.onStartCommand(intent, flags, startId);

        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed, so this method is never called with a null intent.
        return START_NOT_STICKY;
    }
}
