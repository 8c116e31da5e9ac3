/*
 * Lists the screen-lock kinds, fingerprint, keyguard or none, with no extra data.
 */
package co.lorbemex.android.data.enums;

public enum LockType {
    FINGER_PRINT,
    KEYGUARD,
    NONE
}
