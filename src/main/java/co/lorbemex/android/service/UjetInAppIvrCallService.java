/*
 * Foreground service that follows one in-app IVR call from setup to end. onCreate registers a
 * phone-state listener, the smart action handler and a local broadcast receiver, then loads the
 * stored call arguments. A non-zero call id fetches the call, stores it in the local repository,
 * posts a smart-actions request and starts a five-second poll. The call is ended through endCall,
 * which stops the service and notifies the registered InAppIvrCallCallback. That happens on the
 * close-SDK broadcast, a CallFinished broadcast, a finished call seen by a fetch or poll, a failed
 * fetch, or the phone going idle. callId is shared by the fetch callback, the receiver and the
 * poll task, and onDestroy stops polling, clears the stored call and unregisters what onCreate
 * registered.
 */
package co.lorbemex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.request.VerifiableRequest;
import co.lorbemex.android.app.call.inappivr.incall.InAppIvrCallCallback;
import co.lorbemex.android.app.request.verification.security.VerificationChecker;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.inappivr.call.ClearInAppIvrCall;
import co.lorbemex.android.clean.inappivr.call.GetInAppIvrCallArgs;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.enums.CallEvent;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.enums.TransferType;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.api.CustomDataSender;
import co.lorbemex.android.service.api.MediaUploader;
import co.lorbemex.android.service.smartaction.SmartActionHandler;

import java.util.Timer;
import java.util.TimerTask;

public class UjetInAppIvrCallService extends UjetBaseService {
    private UseCaseHandler useCaseRunner;
    private GetInAppIvrCallArgs fetchCallUseCase;
    private ClearInAppIvrCall cleanupUseCase;
    private CallActionReceiver callActionReceiver;
    private PhoneCallMonitor phoneCallMonitor;
    private SmartActionHandler smartActionHandler;
    private CustomDataSender customDataSender;
    private Timer pollTimer;
    /**
     * Zero means no call is known yet; it is set from the stored arguments or from a CallConnected
     * broadcast.
     */
    private int callId;
    /**
     * Screen-side callback: told when the call is ready or has ended, and asked first to show
     * smart actions. It is set to null after onCallEnded, so endCall and onDestroy together notify
     * it once.
     */
    public InAppIvrCallCallback inAppIvrCall;

    /**
     * Start in-app ivr call service.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, UjetInAppIvrCallService.class);
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // below that.
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    protected final void onCloseSdk() {
        // endCall stops the service, so the rest of the cleanup happens in onDestroy.
        endCall();
    }

    /**
     * Clear {@link InAppIvrCallCallback} if it is the current one.
     *
     * @param inAppIvrCall {@link InAppIvrCallCallback}
     */
    public final void clearInAppIvrCall(final InAppIvrCallCallback inAppIvrCall) {
        // Compared by identity, so a stale callback being cleared leaves a newer one that replaced
        // it registered.
        if (this.inAppIvrCall == inAppIvrCall) {
            this.inAppIvrCall = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // End the in-app ivr call once the phone call becomes idle
        if (Build.VERSION.SDK_INT >= 23) {
            final Context context = getApplicationContext();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                phoneCallMonitor = new PhoneCallMonitor();
                telephonyManager.listen(phoneCallMonitor, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        smartActionHandler = new SmartActionHandler(this);
        // Reset and registered here, then reset and unregistered in onDestroy, so the two calls
        // stay paired over the service's life.
        smartActionHandler.reset();
        smartActionHandler.register();

        // Action strings are only received if they are added here.
        IntentFilter filter = new IntentFilter();
        filter.addAction(TransferType.AgentRequest.value);
        filter.addAction("co.lorbemex.android.SMART_ACTION.UPLOAD_VIDEO");
        filter.addAction("co.lorbemex.android.SMART_ACTION.UPLOAD_PHOTO");
        filter.addAction("co.lorbemex.android.SMART_ACTION.UPLOAD_SCREENSHOT");
        filter.addAction("co.lorbemex.android.SMART_ACTION.DELAYED_RETURN_TO_UJET");
        filter.addAction(CallEvent.CallConnected.value);
        filter.addAction(CallEvent.CallFinished.value);
        callActionReceiver = new CallActionReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(callActionReceiver, filter);


        useCaseRunner = ServiceLocator.getCallRouter();
        fetchCallUseCase = ServiceLocator.createCallCheckUseCase(this);
        cleanupUseCase = ServiceLocator.createCallStatusUseCase(this);

        customDataSender = new CustomDataSender(ServiceLocator.createApiClient(this));

        // Loads the stored in-app IVR arguments; missing arguments or a call id of 0 log an error
        // and stop the service, and so does a failed load.
        useCaseRunner.execute(fetchCallUseCase, new GetInAppIvrCallArgs.GetInAppIvrCallArgsRequest(),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        final GetInAppIvrCallArgs.GetInAppIvrCallArgsResponse res = (GetInAppIvrCallArgs.GetInAppIvrCallArgsResponse) response;
                        final InAppIvrCallArgs callArgs = res.args;

                        if (callArgs == null || callArgs.callId == 0) {
                            Logger.error("Call id not exists");
                            stopSelf();
                            return;
                        }

                        final int callId = callArgs.callId;

                        if (callId == 0) {
                            Logger.error("Call id should be not zero");
                            return;
                        }

                        UjetInAppIvrCallService.this.callId = callId;

                        Logger.info("Set the call id to %d", callId);

                        // A finished call or a failed fetch ends the session; otherwise the call
                        // is stored and its smart actions are requested.
                        requestManager.getCallWithCallback(callId, new TaskCallback() {
                            @Override
                            public void onTaskSuccess(Object data) {
                                final Call2 head = (Call2) data;

                                if (head.isFinished()) {
                                    endCall();
                                    return;
                                }

                                final Call2 current = localRepository.getCall();

                                // Stores the fetched call only if none is stored or the stored one
                                // has another id; fetching call 42 again while call 42 is stored
                                // keeps the existing object.
                                if (current == null || current.getId() != head.getId()) {
                                    localRepository.setCall(head);

                                    if (!(getApplication() instanceof UjetRequestListener)) {
                                        Logger.log("doesn't have callback");
                                    }
                                }

                                // The verification flag is sent as the body of the smart-actions
                                // request.
                                final VerificationChecker verificationChecker = new VerificationChecker(getApplicationContext());
                                final boolean isVerificationAvailable = verificationChecker.isVerificationAvailable();

                                final UjetApiClient apiClient = getRequestManager();
                                // POST to calls/{callId}/smart_actions relative to the client's
                                // baseUrl; for call id 42 the path becomes calls/42/smart_actions.
                                final HttpRequest smartActionRequest = new HttpRequest.RequestBuilder(apiClient.baseUrl, "calls/{callId}/smart_actions", HttpMethod.Post)
                                        .pathParam("callId", head.getId())
                                        .jsonBody(apiClient.payloadConverter.toJson(new VerifiableRequest(isVerificationAvailable)))
                                        .build();
                                apiClient.requestClient.enqueue(smartActionRequest, String.class, new Callback<String>() {
                                    @Override
                                    public void onResponse(HttpRequest request, Result2<String> result) {
                                        // Any response, whatever its status code, tells the screen
                                        // the call is ready; onError does nothing, so onCallReady
                                        // is not called then.
                                        if (inAppIvrCall != null) {
                                            inAppIvrCall.onCallReady();
                                        }
                                    }

                                    @Override
                                    public void onError(HttpRequest request, Throwable error) {
                                    }
                                });

                                localRepository.getRateRepository().setCallRating(head);
                            }

                            @Override
                            public void onTaskFailure() {
                                endCall();
                            }
                        });

                        // The null check keeps a single poll timer even when both this path and
                        // the CallConnected broadcast reach this point; the first poll runs at
                        // once, then every 5000 ms.
                        if (pollTimer == null) {
                            pollTimer = new Timer();
                            pollTimer.schedule(new CallPollTask(), 0, 5000);
                        }
                    }

                    @Override
                    public void onError() {
                        Logger.error("In-app IVR call doesn't exist");
                        stopSelf();
                    }
                });

        Logger.log("Initialized in-app ivr call service");
    }

    @Override
    public void onDestroy() {
        Logger.log("Destroyed in-app ivr call service");

        // Stops further polls before the stored call is cleared; the field is set to null because
        // a cancelled Timer cannot schedule again.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        // Runs the cleanup use case without a callback and drops the stored call from the local
        // repository.
        useCaseRunner.execute(cleanupUseCase, new ClearInAppIvrCall.ClearInAppIvrCallRequest());
        localRepository.setCall(null);

        // Covers teardown that did not go through endCall; after endCall the field is already null
        // and this is skipped.
        if (inAppIvrCall != null) {
            inAppIvrCall.onCallEnded();
            inAppIvrCall = null;
        }

        // Unregister the callback for agent requests
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callActionReceiver);
        callActionReceiver = null;

        // Unregister the phone call monitor
        final Context context = getApplicationContext();
        // phoneCallMonitor is null when it was never created, so the check skips unregistering in
        // that case.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && phoneCallMonitor != null) {
            telephonyManager.listen(phoneCallMonitor, PhoneStateListener.LISTEN_NONE);
        }
        phoneCallMonitor = null;

        // Unregister the smart action handler
        smartActionHandler.reset();
        smartActionHandler.unregister();
        smartActionHandler = null;

        // The base cleanup runs after this class's, clearing upload storage, deleting captured
        // media and restoring the locale.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Stop this service and notify the callback that the call has ended.
     */
    final void endCall() {
        Logger.log("Ended in-app ivr call");

        // stopSelf only requests the stop and onDestroy runs later, so the callback is notified
        // here and set to null, and onDestroy then skips it.
        stopSelf();

        if (inAppIvrCall != null) {
            inAppIvrCall.onCallEnded();
            inAppIvrCall = null;
        }
    }

    /**
     * Handles only the actions added to the filter in onCreate, on the main thread, since it is
     * registered with LocalBroadcastManager.
     */
    final class CallActionReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TransferType.AgentRequest.value.equals(action)) {
                final SmartActionHandler smartActionHandler = UjetInAppIvrCallService.this.smartActionHandler;
                final RequestType requestType;
                // A zero or missing communicationId drops the request, and so does a null result
                // from RequestType.fromValue.
                if (intent.getIntExtra("communicationId", 0) == 0) {
                    Logger.log("Can't process notification for smart action because communication id is 0");
                    requestType = null;
                } else {
                    requestType = RequestType.fromValue(intent.getStringExtra("requestType"));
                }

                if (requestType == null) {
                    return;
                }

                Logger.debug("Received an agent request %s", requestType);

                boolean handledByCallback = false;
                boolean needToShowDialog = true;
                // One smart action at a time: if one is stored as ongoing, the new one is logged
                // and skipped; otherwise it is marked ongoing before anything is shown. For
                // example, a photo request arriving while a video request is ongoing is ignored.
                final RequestType started = localRepository.getOngoingSmartAction();

                if (started != null) {
                    Logger.debug("Skip %s because %s is in progress", requestType, started);
                    needToShowDialog = false;
                } else {
                    localRepository.setOngoingSmartAction(requestType, true);
                }

                // The screen callback gets the first chance; when it returns false or no callback
                // is set, the handler is sent code 10003 with the intent's message extra.
                if (needToShowDialog && inAppIvrCall != null) {
                    handledByCallback = inAppIvrCall.tryShowSmartAction();
                }

                // An action skipped because another is in progress does not reach the handler.
                if (needToShowDialog && !handledByCallback) {
                    smartActionHandler.sendAction(10003, intent.getStringExtra("message"));
                }
            } else if ("co.lorbemex.android.SMART_ACTION.UPLOAD_PHOTO".equals(action)) {
                // An upload starts only when a call is stored; each upload action builds a new
                // MediaUploader over the shared API client and upload storage.
                final Call2 call = localRepository.getCall();
                if (call != null) {
                    new MediaUploader(requestManager, storage).uploadMedia(call, Media.MediaType.Photo);
                }
            } else if ("co.lorbemex.android.SMART_ACTION.UPLOAD_VIDEO".equals(action)) {
                final Call2 call = localRepository.getCall();
                if (call != null) {
                    new MediaUploader(requestManager, storage).uploadMedia(call, Media.MediaType.Video);
                }
            } else if ("co.lorbemex.android.SMART_ACTION.UPLOAD_SCREENSHOT".equals(action)) {
                final Call2 call = localRepository.getCall();
                if (call != null) {
                    new MediaUploader(requestManager, storage).uploadMedia(call, Media.MediaType.Screenshot);
                }
            } else if ("co.lorbemex.android.SMART_ACTION.DELAYED_RETURN_TO_UJET".equals(action)) {
                // Uses the base class timer, which calls UjetInternal.startUjetActivity after one
                // second unless a session activity is on top.
                scheduleReturnToUjet();
            } else if (CallEvent.CallConnected.value.equals(action)) {
                // Same setup as the onCreate fetch path, but the id comes from the broadcast
                // extra; a missing id reads as 0 and is logged and ignored.
                final int callId = intent.getIntExtra("callId", 0);

                if (callId == 0) {
                    Logger.error("Call id should be not zero");
                    return;
                }

                UjetInAppIvrCallService.this.callId = callId;

                Logger.info("Set the call id to %d", callId);

                // The call is fetched again for the new id; a finished call or a failed fetch ends
                // the session.
                requestManager.getCallWithCallback(callId, new TaskCallback() {
                    @Override
                    public void onTaskSuccess(Object data) {
                        final Call2 head = (Call2) data;

                        if (head.isFinished()) {
                            endCall();
                            return;
                        }

                        final Call2 current = localRepository.getCall();

                        if (current == null || current.getId() != head.getId()) {
                            localRepository.setCall(head);

                            if (!(getApplication() instanceof UjetRequestListener)) {
                                Logger.log("doesn't have callback");
                            }
                        }

                        final VerificationChecker verificationChecker = new VerificationChecker(getApplicationContext());
                        final boolean isVerificationAvailable = verificationChecker.isVerificationAvailable();

                        final UjetApiClient apiClient = getRequestManager();
                        final HttpRequest smartActionRequest = new HttpRequest.RequestBuilder(apiClient.baseUrl, "calls/{callId}/smart_actions", HttpMethod.Post)
                                .pathParam("callId", head.getId())
                                .jsonBody(apiClient.payloadConverter.toJson(new VerifiableRequest(isVerificationAvailable)))
                                .build();
                        apiClient.requestClient.enqueue(smartActionRequest, String.class, new Callback<String>() {
                            @Override
                            public void onResponse(HttpRequest request, Result2<String> result) {
                                if (inAppIvrCall != null) {
                                    inAppIvrCall.onCallReady();
                                }
                            }

                            @Override
                            public void onError(HttpRequest request, Throwable error) {
                            }
                        });

                        localRepository.getRateRepository().setCallRating(head);
                    }

                    @Override
                    public void onTaskFailure() {
                        endCall();
                    }
                });

                if (pollTimer == null) {
                    pollTimer = new Timer();
                    pollTimer.schedule(new CallPollTask(), 0, 5000);
                }
            } else if (CallEvent.CallFinished.value.equals(action)) {
                // A CallFinished broadcast ends the call without a final fetch.
                endCall();
            }
        }
    }

    final class CallPollTask extends TimerTask {
        @Override
        public final void run() {
            // Skips the poll while no call id is known.
            if (callId == 0) {
                return;
            }

            requestManager.getCall(callId, new Callback<Call2>() {
                @Override
                public void onResponse(HttpRequest request, Result2<Call2> result) {
                    // Non-200 responses are ignored and the next poll comes five seconds later; a
                    // 200 whose body is a finished call ends the session.
                    if (result.code != 200) {
                        return;
                    }

                    final Call2 call = result.body;
                    if (call != null && call.isFinished()) {
                        endCall();
                    }
                }

                @Override
                public void onError(HttpRequest request, Throwable error) {
                }
            });
        }
    }

    /* A phone call monitor */
    final class PhoneCallMonitor extends PhoneStateListener {
        @Override
        public final void onCallStateChanged(final int state, final String incomingNumber) {
            // Only CALL_STATE_IDLE acts and ends the call; offhook, ringing and any other state
            // leave it running.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    endCall();
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    break;
                }
                default:
                    break;
            }
        }
    }
}
