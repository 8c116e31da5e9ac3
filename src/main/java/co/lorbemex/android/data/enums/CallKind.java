/*
 * Names the kinds of call by their type strings, parses a string into a kind and tells which kinds
 * count as live calls.
 */
package co.lorbemex.android.data.enums;

/**
 * Type of Call details.
 */
public enum CallKind {

    Incoming("IncomingCall"),
    Scheduled("ScheduledCall"),
    DirectCall("DirectCall"),
    ActionOnlyCall("ActionOnlyCall"),
    IvrCall("IvrCall"),
    InAppIvrCall("InAppIvrCall"),
    NumberedIncomingCall("NumberedIncomingCall"),
    NumberedScheduledCall("NumberedScheduledCall"),;

    public final String value;

    CallKind(String value) {
        this.value = value;
    }

    /**
     * Matches the exact type string, such as "IvrCall"; any other input, including null, returns
     * null.
     */
    public static CallKind fromValue(String value) {
        for (CallKind item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }

        return null;
    }

    /**
     * True for five kinds; Incoming, Scheduled and ActionOnlyCall are the ones that are not live.
     */
    public final boolean isLiveCall() {
        return this == IvrCall ||
                this == InAppIvrCall ||
                this == DirectCall ||
                this == NumberedIncomingCall ||
                this == NumberedScheduledCall;
    }
}
