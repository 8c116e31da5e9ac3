package co.lorbemex.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.data.enums.CallEvent;
import co.lorbemex.android.data.enums.CallKind;
import co.lorbemex.android.data.enums.TransferType;
import co.lorbemex.android.internal.CallFetchCallback;
import co.lorbemex.android.internal.PushNotificationSetupTask;
import co.lorbemex.android.internal.PushSetup;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.service.UjetInAppIvrCallService;

import java.util.Map;

/**
 * This handles incoming push notifications from Ujet.
 *
 * <pre>
 *     public class MyPushReceiver extends FirebaseMessagingService {
 *
 *        private final UjetPushHandler pushHandler = new UjetPushHandler(this);
 *
 *        {@literal @Override}
 *        public void onMessageReceived(RemoteMessage remoteMessage) {
 *            Map&lt;String, String&gt; data = remoteMessage.getData();
 *            if (!pushHandler.handle(data)) {
 *                // Not Ujet Push Notification, pass to internal handling
 *                super.onMessageReceived(remoteMessage);
 *            }
 *        }
 *     }
 * </pre>
 */
public class UjetPushHandler {
    private final PushSetup internalHandler;

    /**
     * Later handling reaches the app context only through this PushSetup.
     */
    public UjetPushHandler(Context context) {
        internalHandler = new PushSetup(context);
    }

    /**
     * Handles the push notification data if it's from Ujet. It does nothing if it's not a push
     * data from Ujet.
     *
     * @param data data to send to Ujet
     *
     * @return true if Ujet Push handler accepted the data.
     */
    public boolean handle(Bundle data) {
        return handle(internalHandler, data);
    }

    /**
     * Handles the push notification data if it's from Ujet. It does nothing if it's not a push
     * data from Ujet.
     *
     * @param data data to send to Ujet
     *
     * @return true if Ujet Push handler accepted the data.
     */
    public boolean handle(Map<String, String> data) {
        // Every entry is copied as a string extra. A null map throws here, whereas the Bundle
        // overload returns false for null.
        Bundle bundle = new Bundle(data.size());
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        return handle(internalHandler, bundle);
    }

    private static boolean handle(PushSetup handler, Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        // "ujet_noti_type" wins whenever present. "noti_type" is read only when it is absent.
        String notiTypeKey = bundle.getString("ujet_noti_type") == null ? "noti_type" : "ujet_noti_type";
        String requestType = bundle.getString(notiTypeKey);

        // No type means the push is not for this SDK, so false lets the caller pass it on.
        if (requestType == null) {
            return false;
        }

        if (requestType.startsWith("call_")
                || requestType.equals("connect_call")
                || requestType.equals("participant_left")) {
            int callId;
            try {
                String callIdString = bundle.getString("call_id");
                // A missing, non-numeric or non-positive id all end up at or below 0. The push is
                // then only logged, yet the method still returns true.
                callId = callIdString == null ? 0 : Integer.valueOf(callIdString);
            } catch (NumberFormatException e) {
                callId = 0;
            }

            if (callId <= 0) {
                Logger.warn("call_id doesn't exists in push data");
            } else {
                String callTypeString = bundle.getString("call_type");
                CallKind callKind = CallKind.fromValue(callTypeString);
                if (callKind == null) {
                    Logger.warn("Invalid call type: %s", callTypeString);
                } else {
                    // Listeners are notified before any activity or service is started below.
                    BroadcastHelper.sendCallPush(handler.appContext, bundle);

                    CallEvent callEvent = CallEvent.fromValue(requestType);
                    if (callKind.isLiveCall() && callEvent == CallEvent.CallConnected) {
                        // The PSTN screen opens only while the in-app IVR service is not running,
                        // so an active IVR session is not interrupted.
                        if (!ProcessUtils.isServiceRunning(handler.appContext, UjetInAppIvrCallService.class)) {
                            Logger.verbose("Start UjetActivity with call id %d", callId);
                            UjetActivity.startPstnCall(handler.appContext, callId);

                            AudioManager audioManager = (AudioManager) handler.appContext
                                    .getSystemService(Context.AUDIO_SERVICE);
                            // The null check guards only the user alert. The activity has already
                            // been started either way.
                            if (audioManager != null) {
                                AndroidUtils.alertUser(handler.appContext);
                            }
                        } else {
                            Logger.debug("Call connected on agent side -> Service is running");
                        }
                    } else if ((CallKind.Scheduled == callKind || CallKind.Incoming == callKind)
                            && callEvent == CallEvent.ConnectCall) {
                        // Scheduled and incoming calls check UjetCallService, not the IVR service,
                        // before fetching call details.
                        if (!ProcessUtils.isServiceRunning(handler.appContext,
                                UjetCallService.class)) {
                            ServiceLocator.createApiClient(handler.appContext)
                                    .getCall(callId, new CallFetchCallback(handler, callId));
                        } else {
                            Logger.debug("Call connected on agent side -> Service is running");
                        }
                    }
                    Logger.verbose("%s push handled for call %d", requestType, callId);
                }
            }
        } else if (requestType.startsWith("chat_")) {
            int chatId;
            try {
                String chatIdString = bundle.getString("chat_id");
                chatId = chatIdString == null ? 0 : Integer.valueOf(chatIdString);
            } catch (NumberFormatException e) {
                chatId = 0;
            }

            if (chatId <= 0) {
                Logger.warn("chat_id doesn't exists in push data");
            } else {
                BroadcastHelper.sendChatPush(handler.appContext, bundle);
                Logger.verbose("%s push handled for chat %d", requestType, chatId);
            }
        } else if (requestType.startsWith("request_")) {
            int communicationId;
            try {
                String communicationIdString = bundle.getString("comm_id");
                communicationId = communicationIdString == null ? 0 : Integer.valueOf(communicationIdString);
            } catch (NumberFormatException e) {
                communicationId = 0;
            }

            if (communicationId <= 0) {
                Logger.warn("comm_id doesn't exists");
            } else {
                String communicationType = bundle.getString("comm_class");
                if (communicationType == null)
                    Logger.warn("comm_class doesn't exists");
                else {
                    Logger.debug("Redirecting request notification [%s] [%d] [%s]", communicationType, communicationId, requestType);
                    // A comm_class containing "chat" in any case goes to chat. Only the exact
                    // names IncomingCall and ScheduledCall go to call. Everything else becomes an
                    // AgentRequest local broadcast.
                    if (communicationType.toLowerCase().contains("chat")) {
                        BroadcastHelper.sendChatPush(handler.appContext, bundle);
                        Logger.verbose("%s push handled for chat %d", requestType, communicationId);
                    } else if (communicationType.equals("IncomingCall") || communicationType.equals("ScheduledCall")) {
                        BroadcastHelper.sendCallPush(handler.appContext, bundle);
                        Logger.verbose("%s push handled for call %d", requestType, communicationId);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(TransferType.AgentRequest.value);
                        intent.putExtra("requestType", requestType);
                        intent.putExtra("communicationType", communicationType);
                        intent.putExtra("communicationId", communicationId);
                        intent.putExtra("message", bundle.getString("message"));
                        LocalBroadcastManager.getInstance(handler.appContext).sendBroadcast(intent);
                    }
                }
            }
        } else if (requestType.equals("transferred")) {
            // The intent is sent only for InAppIvrCall transfers. The other branches use the call
            // or chat push helpers instead.
            Intent intent = new Intent();
            intent.setAction(TransferType.Transferred.value);
            // call_id is checked first, so a push carrying both call_id and chat_id is treated as
            // a call transfer.
            if (bundle.containsKey("call_id")) {
                String communicationType = bundle.getString("comm_class");
                if (communicationType == null) {
                    Logger.warn("comm_class doesn't exists");
                } else if (!communicationType.equals("InAppIvrCall")) {
                    BroadcastHelper.sendCallPush(handler.appContext, bundle);
                } else {
                    Integer callId = Integer.valueOf(bundle.getString("call_id"));
                    intent.putExtra("callId", callId);
                    Logger.debug("Redirecting transfer call notification [%d]", callId);
                    LocalBroadcastManager.getInstance(handler.appContext).sendBroadcast(intent);
                }
            } else if (bundle.containsKey("chat_id")) {
                BroadcastHelper.sendChatPush(handler.appContext, bundle);
            } else {
                Logger.warn("Unknown communication type for transferred notification");
            }
        } else if (requestType.equals("test")) {
            // Test push: run the push notification setup task
            MainThread.post(new PushNotificationSetupTask(handler));
        } else {
            return false;
        }

        // Reached for every recognised type, including pushes that were only logged because of
        // missing or invalid ids.
        return true;
    }
}
