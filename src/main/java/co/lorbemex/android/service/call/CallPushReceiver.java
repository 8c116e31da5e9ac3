/*
 * Turns push broadcasts about calls into typed callbacks on a CallPushListener. The push type is
 * read from one of two extras keys, then handled by exact match or by the "request_" and "call_"
 * prefixes. Each handled type needs a positive id, and pushes without one are logged and dropped.
 * A parsed push is silently ignored when no listener is set.
 */
package co.lorbemex.android.service.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.lorbemex.android.common.util.BundleUtils;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.libs.logging.Logger;

public final class CallPushReceiver {

    /**
     * Set by the owner. While it is null, valid pushes are parsed and then discarded.
     */
    public CallPushListener listener;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            // Fall back to the generic type key when the UJET one is absent
            String type = extras.getString(extras.getString("ujet_noti_type") == null
                    ? "noti_type"
                    : "ujet_noti_type");
            if (type == null) {
                Logger.warn("Invalid call push: %s", intent);
                return;
            }

            switch (type) {
                case "connect_call":
                    final int callId = BundleUtils.getInt(extras, "call_id");
                    // A call id that is zero or negative counts as missing.
                    if (callId > 0) {
                        if (listener != null) {
                            listener.onConnect(callId);
                        }
                    } else {
                        Logger.warn("No call id in push %s", type);
                    }
                    break;
                case "participant_left":
                    final int callParticipantLeftId = BundleUtils.getInt(extras, "call_id");
                    // The participant id is not checked and is passed on exactly as read.
                    final int callParticipantId = BundleUtils.getInt(extras, "participant_id");
                    if (callParticipantLeftId > 0) {
                        if (listener != null) {
                            listener.onParticipantLeft(callParticipantLeftId, callParticipantId);
                        }
                    } else {
                        Logger.warn("No call id in push %s", type);
                    }
                    break;
                case "transferred":
                    int transferCallId = BundleUtils.getInt(extras, "call_id");
                    if (transferCallId > 0) {
                        if (listener != null) {
                            listener.onTransferred(transferCallId);
                        }
                    } else {
                        Logger.warn("No call id in push %s", type);
                    }
                    break;
                default:
                    // The whole type string is mapped to a RequestType, and "comm_id" supplies the
                    // id. Both must be valid.
                    if (type.startsWith("request_")) {
                        final int commId = BundleUtils.getInt(extras, "comm_id");
                        final RequestType requestType = RequestType.fromValue(type);
                        if (commId > 0 && requestType != null) {
                            if (listener != null) {
                                listener.onSmartAction(commId, requestType,
                                        extras.getString("message"));
                            }
                        } else {
                            Logger.warn("No call id or smart action type in push %s", type);
                        }
                    } else if (type.startsWith("call_")) {
                        final int callId2 = BundleUtils.getInt(extras, "call_id");
                        // substring(5) removes "call_", so "call_finished" is looked up as
                        // "finished". The parsed status only validates the push; the listener gets
                        // just the id.
                        final CallState status = CallState.fromValue(type.substring(5));
                        if (callId2 > 0 && status != null) {
                            if (listener != null) {
                                listener.onCallStatus(callId2);
                            }
                        } else {
                            Logger.warn("No call id or status in push %s", type);
                        }
                    } else {
                        Logger.warn("Unknown call push type: %s", type);
                    }
                    break;
            }
        }
    };

    public interface CallPushListener {
        void onConnect(int callId);

        void onParticipantLeft(int callId, int participantId);

        void onSmartAction(int callId, RequestType type, String message);

        void onCallStatus(int callId);

        void onTransferred(int callId);
    }
}
