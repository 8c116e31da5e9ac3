/*
 * Lists the call events with their wire strings and maps a string back to its event.
 */
package co.lorbemex.android.data.enums;

public enum CallEvent {

    ConnectCall("connect_call"),
    CallConnected("call_connected"),
    CallAssigned("call_assigned"),
    CallProviderSwitching("call_switching"),
    CallFinished("call_finished"),
    CallFailed("call_failed"),
    ParticipantLeft("participant_left"),
    Transferred("transferred");

    public final String value;

    CallEvent(String value) {
        this.value = value;
    }

    /**
     * Scans the constants in order and needs an exact, case-sensitive match; an unknown or null
     * string returns null.
     */
    public static CallEvent fromValue(String value) {
        for (CallEvent item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }

        return null;
    }
}
