/*
 * Maps each kind of media or verification request to its wire string. The string is private, so it
 * is only reachable through fromValue.
 */
package co.lorbemex.android.data.enums;

public enum RequestType {

    PHOTO("request_photos"),
    SCREENSHOT_PREVIEW("request_screenshots_preview"),
    SCREENSHOT("request_screenshots"),
    TEXT("request_text"),
    VIDEO("request_videos"),
    VERIFY("request_verification");

    private final String value;

    RequestType(String value) {
        this.value = value;
    }

    /**
     * Returns null when no request string matches exactly, including for null input.
     */
    public static RequestType fromValue(String value) {
        for (RequestType item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }

        return null;
    }
}
