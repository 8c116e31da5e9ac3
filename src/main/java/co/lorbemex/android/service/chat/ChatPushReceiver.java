/*
 * Turns chat broadcasts into calls on a single PushListener, choosing the event by the "noti_type"
 * extra. Each case reads its own extras and checks the fields it needs; a push with a missing chat
 * id or a missing required field is logged and dropped. Any type starting with "request_" that no
 * case names is handled as a smart-action request. When no listener is set, valid pushes are
 * dropped without a log.
 */
package co.lorbemex.android.service.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import co.lorbemex.android.R;
import co.lorbemex.android.common.util.BundleUtils;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.libs.logging.Logger;

/**
 * A receiver to handle chat push notifications.
 */
public final class ChatPushReceiver {
    /**
     * Read at each delivery, so it can be set or cleared at any time; while it is null, valid
     * pushes are ignored.
     */
    public PushListener listener;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // An intent with no extras is dropped without any log.
            if (extras == null) return;

            String type = extras.getString("noti_type");
            if (type == null) {
                Logger.d("Invalid chat push: %s", intent);
                return;
            }

            switch (type) {
                case "chat_channel_created": {
                    int chatId = BundleUtils.getInt(extras, "chat_id");
                    String channelSid = extras.getString("channel_sid");
                    // A chat id of 0 or below counts as missing. The channel sid must be present
                    // too, yet only the chat id reaches the listener.
                    if (chatId <= 0) {
                        Logger.d("No chat id in push chat_channel_created");
                    } else if (TextUtils.isEmpty(channelSid)) {
                        Logger.d("No channel sid in push chat_channel_created");
                    } else {
                        if (listener != null) {
                            listener.onChannelCreated(chatId);
                        }
                    }
                    break;
                }
                case "chat_assigned": {
                    int chatId = BundleUtils.getInt(extras, "chat_id");
                    // The title is passed on as read, so it may be null.
                    String title = extras.getString("message");
                    if (chatId <= 0) {
                        Logger.d("No chat id in push chat_assigned");
                    } else if (listener != null) {
                        listener.onChatAssigned(chatId, title);
                    }
                    break;
                }
                case "chat_ended": {
                    int chatId = BundleUtils.getInt(extras, "chat_id");
                    String text = extras.getString("message");
                    if (chatId <= 0) {
                        Logger.d("No chat id in push chat_ended");
                    } else if (listener != null) {
                        listener.onChatEnded(chatId, text);
                    }
                    break;
                }
                case "chat_dismissed": {
                    int chatId = BundleUtils.getInt(extras, "chat_id");
                    if (chatId <= 0) {
                        Logger.d("No chat id in push chat_dismissed");
                    } else if (listener != null) {
                        // The listener gets text from the app's string resources, not from the
                        // push, and the string is loaded only when a listener exists.
                        String text = context.getString(R.string.ujet_push_chat_dismissed);
                        listener.onChatDismissed(chatId, text);
                    }
                    break;
                }
                case "transferred": {
                    int chatId = BundleUtils.getInt(extras, "chat_id");
                    // The agent id is passed on without the above-zero check that the chat id
                    // gets.
                    int agentId = BundleUtils.getInt(extras, "agent_id");
                    if (chatId <= 0) {
                        Logger.d("No chat id in push chat_transferred");
                    } else if (listener != null) {
                        listener.onChatTransferred(chatId, agentId);
                    }
                    break;
                }
                case "chat_message_sent": {
                    int chatId = BundleUtils.getInt(extras, "chat_id");
                    String message = extras.getString("message");
                    if (chatId <= 0) {
                        Logger.d("No chat id in push chat_message_sent");
                    } else if (TextUtils.isEmpty(message)) {
                        Logger.d("No chat message in push chat_message_sent");
                    } else if (listener != null) {
                        listener.onMessageReceived(chatId, message);
                    }
                    break;
                }
                default: {
                    // The id comes from "comm_id" rather than "chat_id", and the whole type string
                    // goes to RequestType.fromValue. For example, with "request_x" and comm_id 7,
                    // the listener is called only if fromValue("request_x") returns a type.
                    if (type.startsWith("request_")) {
                        int chatId = BundleUtils.getInt(extras, "comm_id");
                        RequestType requestType = RequestType.fromValue(type);
                        if (chatId <= 0) {
                            Logger.d("No chat id in push %s", type);
                        } else if (requestType == null) {
                            Logger.d("No smart action type in push %s", type);
                        } else if (listener != null) {
                            listener.onSmartActionRequested(chatId, requestType,
                                    extras.getString("message"));
                        }
                        // This break sits inside the if, so a type that does not start with
                        // "request_" falls through to the unknown-type log.
                        break;
                    }
                    Logger.d("Unknown chat push type: %s", type);
                    break;
                }
            }
        }
    };

    public interface PushListener {
        void onChannelCreated(int chatId);
        void onChatAssigned(int chatId, String title);
        void onChatTransferred(int chatId, int agentId);
        void onSmartActionRequested(int chatId, RequestType type, String title);
        void onMessageReceived(int chatId, String message);
        void onChatDismissed(int chatId, String message);
        void onChatEnded(int chatId, String message);
    }
}
