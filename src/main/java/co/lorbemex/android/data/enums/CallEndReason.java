/*
 * Defines the reasons a call can end. Each reason is paired with a wire string and a numeric code,
 * and a received string can be mapped back to its constant.
 */
package co.lorbemex.android.data.enums;

/**
 * Type of call end reason.
 */
public enum CallEndReason {
    Nothing("nothing", 0),
    Unknown("unknown", 10001),
    Expired("expired", 11001),
    EndUserCanceled("canceled", 20001),
    EndUserRejected("rejected", 20002),
    EndUserAbandoned("abandoned", 20003),
    EndUserInMenuAbandoned("in_menu_abandoned", 20004),
    EndUserBusy("busy", 21001),
    EndUserWrongNumber("wrong_number", 21002),
    EndUserNoAnswer("no_answer", 21003),
    EndUserNotificationFailed("noti_failed", 22001),
    VoipTwilioError("voip_twilio_error", 41001),
    VoipTokboxError("voip_tokbox_error", 42001),
    VoipInvalidToken("voip_invalid_token", 43001),
    VoipConnectionGeneral("voip_conn_general", 44001),
    VoipConnectionTimeout("voip_conn_timeout", 44002),
    VoipConnectionSignal("voip_conn_signal", 44003);

    public final String value;
    public final int code;

    CallEndReason(String value, int code) {
        this.value = value;
        this.code = code;
    }

    /**
     * Looks up by string only, scanning the constants in declaration order, so an unknown or null
     * value yields null. For example, "busy" gives EndUserBusy and "BUSY" gives null.
     */
    public static CallEndReason fromValue(String value) {
        for (CallEndReason item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }

        return null;
    }
}
