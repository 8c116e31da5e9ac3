/*
 * Holds the current chat and keeps it fresh, both through refresh and through a main-thread poll
 * that runs while the session is active. A fetch answer is applied only when it is for the same
 * chat and newer than any applied answer, tracked by the two fetch counters. Every path that
 * applies a closed chat calls reset, which clears the chat and the active flag and tells the
 * listener. The poll re-arms itself after each answer until isActive turns false.
 */
package co.lorbemex.android.service.chat;

import java.net.HttpURLConnection;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.data.enums.RequestStatus;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.libs.logging.Logger;

/**
 * A chat session for the service.
 */
public final class ChatSession {
    public Chat chat;
    public boolean active;
    public boolean destroyed;

    public int pendingCount;

    public ChatSessionListener listener;

    /**
     * Allows at most one pending poll: it is set after posting, and cleared when the poll ends or
     * its answer arrives.
     */
    boolean pollScheduled;
    /**
     * Fetches of the chat are numbered as they are sent; an answer is applied only when no later
     * fetch's answer, nor an update after it, has been, since they run side by side and an older
     * state may come last.
     */
    private int fetchesSent;
    /**
     * Number of the newest applied fetch. If fetches 1 and 2 are sent and 2 answers first, this
     * becomes 2 and the late answer to 1 fails the fetch > fetchApplied test.
     */
    private int fetchApplied;
    public final UjetApiClient apiClient;
    public final ChatController controller;

    public ChatSession(UjetApiClient apiClient, ChatController controller) {
        this.apiClient = apiClient;
        this.controller = controller;
    }

    public interface ChatSessionListener {
        void onChatCreated(Chat chat);
        void onChatUpdated(Chat chat);
        void onChatError(String tag, int errorCode, String errorMessage);
        void onChatEmpty();
        void onChatQueueFailed();
        void onSessionReset();
    }

    // Applies the updated chat only if it is still the current one.
    static void applyChatUpdate(ChatSession session, Chat update) {
        Chat current = session.chat;
        if (current != null && current.getId() == update.getId()) {
            session.fetchApplied = session.fetchesSent;
            session.chat = update;
            ChatSessionListener listener = session.listener;
            if (listener != null) {
                listener.onChatUpdated(update);
            }
            // The listener sees the closed chat before reset clears it and reports the reset.
            if (session.chat.isClosed()) {
                session.reset();
            }
        }
    }

    public void refresh() {
        final Chat current = chat;
        if (current == null) return;

        final int chatId = chat.getId();
        // The number is taken before the request is sent, so numbers follow send order and not
        // answer order.
        final int fetch = ++fetchesSent;
        apiClient.getChat(chatId, new Callback<Chat>() {
            @Override
            public void onResponse(HttpRequest request, Result2<Chat> result) {
                Chat updated = result.body;
                if (result.code == HttpURLConnection.HTTP_OK && updated != null) {
                    // A reset or a change of chat while the request was out makes the id test
                    // fail, so the answer is dropped.
                    if (chat != null && chat.getId() == updated.getId() && fetch > fetchApplied) {
                        fetchApplied = fetch;
                        chat = updated;
                        if (listener != null) listener.onChatUpdated(updated);
                        if (chat.isClosed()) {
                            reset();
                        }
                    }
                    return;
                }

                // A non-200 code or an empty body is only logged; the current chat stays.
                Logger.d("Failed to refresh chat %d", chatId);
            }

            @Override
            public void onError(HttpRequest request, Throwable e) {
                Logger.e(e, "Failed to refresh chat %d", chatId);
            }
        });
    }

    public void finish() {
        // No request is sent when there is no chat or it is already closed.
        if (chat == null || chat.isClosed()) {
            return;
        }

        final int chatId = chat.getId();
        apiClient.updateChat(chatId, RequestStatus.Finished, new TaskCallback() {
            @Override
            public void onTaskFailure() {
                Logger.d("Failed to finish the chat %d", chatId);
                // The session is cleared locally even though the finish request failed.
                reset();
            }

            @Override
            public void onTaskSuccess(Object data) {
                // The success data is cast to Chat and applied only while the same chat id is
                // still current.
                Chat update = (Chat) data;
                if (chat != null && chat.getId() == update.getId()) {
                    chat = update;
                    if (listener != null) listener.onChatUpdated(chat);
                    if (chat.isClosed()) {
                        reset();
                    }
                }
            }
        });
    }

    public void setActive(boolean active) {
        this.active = active;
        // Turning the session off does not cancel a posted poll; the poll checks isActive when it
        // runs and stops there.
        if (active) {
            scheduleRefresh();
        }
    }

    /**
     * pollScheduled is left as it is; a pending poll sees isActive as false and clears it.
     */
    public void reset() {
        chat = null;
        active = false;
        if (listener != null) listener.onSessionReset();
    }

    void scheduleRefresh() {
        if (!isActive() || pollScheduled) {
            // No-op
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The check is repeated because state can change during the delay.
                if (!isActive() || chat == null) {
                    pollScheduled = false;
                    return;
                }

                final int fetch = ++fetchesSent;
                apiClient.getChat(chat.getId(), new Callback<Chat>() {
                    @Override
                    public void onResponse(HttpRequest request, Result2<Chat> result) {
                        // The flag is cleared before scheduleRefresh, otherwise that method's
                        // guard would stop the next poll.
                        pollScheduled = false;

                        if (isActive()) {
                            Chat updated = result.body;
                            if (result.code == HttpURLConnection.HTTP_OK && updated != null) {
                                if (chat != null && chat.getId() == updated.getId() && fetch > fetchApplied) {
                                    fetchApplied = fetch;
                                    chat = updated;
                                    if (listener != null) listener.onChatUpdated(updated);
                                    if (chat.isClosed()) {
                                        reset();
                                    }
                                }
                            }
                            // Polling goes on after a non-200 answer too; if reset ran above,
                            // isActive is false and no further poll is scheduled.
                            scheduleRefresh();
                        }
                    }

                    @Override
                    public void onError(HttpRequest request, Throwable t) {
                        pollScheduled = false;

                        if (isActive()) {
                            scheduleRefresh();
                        }
                    }
                });
            }
        };

        // Refresh more often when a chat has not been picked.
        long delay = chat == null || chat.getStatus() == RequestStatus.Queued
                ? 5 * 1000
                : 30 * 1000;
        // With the Queued status the next poll runs after 5000 ms; with any other status it runs
        // after 30000 ms.
        MainThread.postDelayed(runnable, delay);
        pollScheduled = true;
    }

    boolean isActive() {
        // A session counts as active only with a chat, the active flag set and destroyed false.
        return chat != null && active && !destroyed;
    }
}
