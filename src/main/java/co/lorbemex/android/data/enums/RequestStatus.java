/*
 * Lists request statuses with their wire strings and parses a string back to one.
 */
package co.lorbemex.android.data.enums;

public enum RequestStatus {
    Queued("queued"),
    Assigned("assigned"),
    Dismissed("dismissed"),
    Finished("finished"),
    Canceled("canceled"),
    Failed("failed");

    public final String value;

    RequestStatus(String value) {
        this.value = value;
    }

    /**
     * Needs an exact, case-sensitive match over the constants; unknown or null input returns null.
     */
    public static RequestStatus fromValue(String value) {
        for (RequestStatus item : RequestStatus.values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }

        return null;
    }
}
