/*
 * Names the four deflection channels.
 */
package co.lorbemex.android.data.model;

public enum DeflectionChannel {
    EMAIL,
    PHONE,
    VOICEMAIL,
    SCHEDULED_CALL;

    /**
     * valueOf matches exact constant names only, so "email" or null yields null instead of
     * throwing.
     */
    public static DeflectionChannel parse(String value) {
        try {
            return DeflectionChannel.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }
}
