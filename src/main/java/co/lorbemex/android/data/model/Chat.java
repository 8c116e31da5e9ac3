/*
 * Chat session mapped from JSON. Its status string is read as a RequestStatus, defaulting to
 * Queued, to decide whether the chat is closed. Equality uses the id, status, channel sid and
 * agent.
 */
package co.lorbemex.android.data.model;

import android.text.TextUtils;

import co.lorbemex.android.data.enums.RequestStatus;
import co.lorbemex.android.libs.json.JsonField;

public class Chat extends Session {
    @JsonField(name = "channel_sid")
    public String channelSid;
    @JsonField(name = "status_text")
    public String statusText;
    @JsonField(name = "status")
    private String status;
    @JsonField(name = "timeout_at")
    private String timeoutAt;

    public final RequestStatus getStatus() {
        // An unknown or missing status maps to Queued, so callers get Queued rather than null.
        return RequestStatus.fromValue(status) != null
                ? RequestStatus.fromValue(status)
                : RequestStatus.Queued;
    }

    public final boolean isClosed() {
        // Canceled, Failed and Finished count as closed; Queued, including the default for an
        // unknown status, does not.
        return getStatus().equals(RequestStatus.Canceled)
                || getStatus().equals(RequestStatus.Failed)
                || getStatus().equals(RequestStatus.Finished);
    }


    @Override
    public final String getResourcePath() {
        return "chats";
    }

    public final boolean isTimedOut() {
        // Any non-empty timeout_at value, whatever its content, marks the chat as timed out.
        return !TextUtils.isEmpty(timeoutAt);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Chat)) {
            return false;
        }
        Chat other = (Chat) o;

        // Statuses are compared after mapping, so two different unknown status strings both become
        // Queued and match.
        return id == other.id
                && getStatus() == other.getStatus()
                && ((channelSid == null && other.channelSid == null)
                || (channelSid != null && channelSid.equals(other.channelSid)))
                && ((agent == null && other.agent == null)
                || (agent != null && agent.equals(other.agent)));
    }
}
