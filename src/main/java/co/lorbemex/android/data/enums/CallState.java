/*
 * Models the states of a call, each with a wire string and a numeric code. Predicates group the
 * states into pending, connecting, connected and terminal sets. Callers parse a server string with
 * fromValue and then branch on these predicates.
 */
package co.lorbemex.android.data.enums;

public enum CallState {
    /**
     * Codes are not contiguous: they run 0 to 5, then 8 to 12, 30 to 31 and 80 to 82.
     */
    Scheduled("scheduled", 0),
    Queued("queued", 1),
    Assigned("assigned", 2),
    Connecting("connecting", 3),
    Switching("switching", 4),
    Connected("connected", 5),
    Finished("finished", 8),
    Failed("failed", 9),
    Recovered("recovered", 10),
    Deflected("deflected", 11),
    Selecting("selecting", 12),
    ActionOnly("action_only", 30),
    ActionOnlyFinished("action_only_finished", 31),
    Voicemail("voicemail", 80),
    VoicemailReceived("voicemail_received", 81),
    VoicemailRead("voicemail_read", 82),;

    public final String value;
    public final int code;

    CallState(String value, int code) {
        this.value = value;
        this.code = code;
    }

    public static CallState fromValue(String value) {
        for (CallState item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Voicemail and ActionOnlyFinished are not terminal here; only Finished, Failed and the two
     * later voicemail states are.
     */
    public final boolean isTerminal() {
        return this == Finished ||
                this == Failed ||
                this == VoicemailReceived ||
                this == VoicemailRead;
    }

    public final boolean isPending() {
        return this == Scheduled ||
                this == Queued ||
                this == Assigned;
    }

    public final boolean isConnecting() {
        return this == Connecting ||
                this == Switching;
    }

    /**
     * Covers the same three states as isPending.
     */
    public final boolean isWaiting() {
        return this == Scheduled ||
                this == Queued ||
                this == Assigned;
    }

    public final boolean isQueuedOrAssigned() {
        return this == Queued || this == Assigned;
    }

    public final boolean isScheduled() {
        return this == Scheduled;
    }

    public final boolean isConnected() {
        return this == Connected;
    }
}
