/*
 * Runs for the length of an action only call: it watches the phone's call state and local
 * broadcasts, and stops itself when the call ends, fails, or no call is stored. Phone state
 * changes go through setCallState, which records the off-hook number and, on the first off-hook,
 * either brings the app forward for the expected number or cancels. Agent smart action requests
 * are marked ongoing in the local repository and reported to the bound view, while upload
 * broadcasts send media for the stored call. On destroy the stored call and numbers are cleared,
 * the call is finished through requestManager, and both listeners are removed.
 */
package co.lorbemex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.app.call.actiononly.ActionOnlyCallListener;
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.common.EmptyTaskCallback;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.enums.TransferType;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.api.MediaUploader;

import java.lang.ref.WeakReference;

/**
 * Android Service that handles action only Call.
 */
public class UjetActionOnlyCallService extends UjetBaseService {
    private CallStateListener callStateListener;

    private ActionReceiver actionReceiver;

    // Empty until a view binds, as the phone state may change with no view bound.
    private WeakReference<ActionOnlyCallListener> callViewRef = new WeakReference<>(null);

    /**
     * The number the action only call targets, read from the local repository on create and
     * compared with ongoingCallNumber when the phone goes off hook.
     */
    private String actionOnlyCallNumber;
    private String ongoingCallNumber;

    // -1 until the first call state is received
    private int callState = -1;

    @Override
    protected final void onCloseSdk() {
        stopSelf();
    }

    /**
     * Synchronized so state updates are applied one at a time, and a repeated state is ignored.
     * The first move to off hook compares numbers, and any move away from off hook ends the call
     * and stops the service. For example, -1 to OFFHOOK with a matching number opens the app, then
     * OFFHOOK to IDLE reports onCallEnded.
     */
    synchronized private void setCallState(int state, String phoneNumber) {
        if (callState == state) {
            return;
        }

        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // The listener may pass a null number, in which case the stored ongoing number is
            // used. With no stored number the off-hook state is dropped unrecorded, so the next
            // event is compared with the older state.
            if (phoneNumber == null) {
                phoneNumber = localRepository.getOngoingCallNumber();
                if (phoneNumber == null) {
                    return;
                }
            }
            // Persisted so a later off-hook event with no number can still resolve it.
            ongoingCallNumber = phoneNumber;
            localRepository.setOngoingCallNumber(ongoingCallNumber);
        }

        int prevState = callState;
        callState = state;

        // Any move away from off hook counts as the end of the call, whatever the new state is.
        if (prevState == TelephonyManager.CALL_STATE_OFFHOOK) {
            ActionOnlyCallListener callView = callViewRef.get();
            if (callView != null) {
                callView.onCallEnded();
            }
            Logger.d("Ended action only call");
            stopSelf();
        }

        if (prevState != TelephonyManager.CALL_STATE_OFFHOOK
                && state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Only the action only call number brings the app to front; any other call cancels.
            if (PhoneNumberUtils.compare(ongoingCallNumber, actionOnlyCallNumber)) {
                // The app is started only when no chat, call or in-app IVR screen is on top of a
                // foreground app, so a call screen already showing is not reopened.
                if (!isCallScreenActive()) {
                    UjetInternal.startUjetActivity();
                }
                callViewRef.get();
            } else {
                cancelActionOnlyCall();
            }
        }
    }

    /**
     * Reports failure to the bound view, if any, and stops the service, which leads to the cleanup
     * in onDestroy.
     */
    private void cancelActionOnlyCall() {
        ActionOnlyCallListener callView = callViewRef.get();
        if (callView != null) {
            callView.onCallFailed();
        }
        Logger.d("Canceled action only call");
        stopSelf();
    }

    private boolean isCallScreenActive() {
        return AndroidUtils.isAppInForeground(getApplicationContext())
                && AndroidUtils.isActivityOnTop(
                        getApplicationContext(),
                        UjetChatActivity.class,
                        UjetCallActivity.class,
                        UjetInAppIvrActivity.class
                );
    }

    /**
     * Binding while a smart action is stored as ongoing tells the new view at once that the call
     * has started; a null view clears the binding.
     */
    public final void bindCallView(ActionOnlyCallListener callView) {
        if (callView != null) {
            callViewRef = new WeakReference<>(callView);
            if (localRepository.getOngoingSmartAction() != null) {
                callView.onCallStarted();
            }
        } else {
            callViewRef = new WeakReference<>(null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TelephonyManager tm = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service no listener is registered, so call state changes never reach
        // setCallState.
        if (tm != null) {
            callStateListener = new CallStateListener();
            tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TransferType.AgentRequest.value);
        intentFilter.addAction("co.lorbemex.android.SMART_ACTION.UPLOAD_VIDEO");
        intentFilter.addAction("co.lorbemex.android.SMART_ACTION.UPLOAD_PHOTO");
        intentFilter.addAction("co.lorbemex.android.SMART_ACTION.UPLOAD_SCREENSHOT");
        intentFilter.addAction("co.lorbemex.android.SMART_ACTION.DELAYED_RETURN_TO_UJET");
        actionReceiver = new ActionReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(actionReceiver, intentFilter);

        // Both numbers come from the local repository; setCallState writes ongoingCallNumber back
        // there on each off-hook.
        actionOnlyCallNumber = localRepository.getActionOnlyCallNumber();
        ongoingCallNumber = localRepository.getOngoingCallNumber();

        // With no stored call there is nothing to track, so the service reports failure and stops
        // right away.
        if (localRepository.getCall() == null) {
            cancelActionOnlyCall();
        }

        Logger.d("Action Only Call Service is created");
    }

    @Override
    public void onDestroy() {
        Logger.d("destroyed action only call service");

        // The call is read before the repository is cleared so it can still be finished; the
        // result of the finish is discarded through an empty callback.
        Call2 call = localRepository.getCall();
        localRepository.setCall(null);
        localRepository.setOngoingCallNumber(null);
        localRepository.setActionOnlyCallNumber(null);

        if (call != null) {
            requestManager.finishCall(call.getId(), new EmptyTaskCallback());
        }

        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(actionReceiver);
        actionReceiver = null;

        ((TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE))
                .listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        callStateListener = null;

        super.onDestroy();
    }

    /**
     * Forwards every phone state change, with its number, to setCallState.
     */
    final class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            setCallState(state, incomingNumber);
        }
    }

    final class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TransferType.AgentRequest.value.equals(action)) {
                Bundle extras = intent.getExtras();

                // We only process actions for the pending call
                int communicationId = extras.getInt("communicationId", 0);
                if (communicationId == 0) {
                    Logger.d("Can't process notification for call [%d]", communicationId);
                    return;
                }

                String requestTypeValue = extras.getString("requestType");
                RequestType requestType = RequestType.fromValue(requestTypeValue);
                if (requestType == null) {
                    Logger.w("Unsupported agent request type [%s]", requestTypeValue);
                    return;
                }

                // Ignore different smart action request when one is already in progress.
                if (localRepository.getOngoingSmartAction() != null) {
                    Logger.d("Skip %s because other smart action is in progress", requestType);
                    return;
                }

                Logger.d("Received smart action %s", requestType);
                // Marked ongoing before the view is told, so bindCallView and any later request
                // see it in progress.
                localRepository.setOngoingSmartAction(requestType, true);

                ActionOnlyCallListener callView = callViewRef.get();
                if (callView != null) {
                    callView.onCallStarted();
                }

                // If application is in background(or not focused), bring it to front.
                if (!isCallScreenActive()) {
                    UjetInternal.startUjetActivity();
                }
            } else if ("co.lorbemex.android.SMART_ACTION.UPLOAD_PHOTO".equals(action)) {
                uploadMediaFromAction(Media.MediaType.Photo);
            } else if ("co.lorbemex.android.SMART_ACTION.UPLOAD_VIDEO".equals(action)) {
                uploadMediaFromAction(Media.MediaType.Video);
            } else if ("co.lorbemex.android.SMART_ACTION.UPLOAD_SCREENSHOT".equals(action)) {
                uploadMediaFromAction(Media.MediaType.Screenshot);
            } else if ("co.lorbemex.android.SMART_ACTION.DELAYED_RETURN_TO_UJET".equals(action)) {
                scheduleReturnToUjet();
            }
        }

        /**
         * Uploads go only to the stored call; without one the broadcast has no effect.
         */
        private void uploadMediaFromAction(Media.MediaType mediaType) {
            Call2 call = localRepository.getCall();
            if (call != null) {
                new MediaUploader(requestManager, storage).uploadMedia(call, mediaType);
            }
        }
    }
}
