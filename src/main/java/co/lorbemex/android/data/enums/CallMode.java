/*
 * Maps each call mode to its wire string; no lookup from string to mode is provided.
 */
package co.lorbemex.android.data.enums;

/**
 * Type of Call mode.
 */
public enum CallMode {
    Instant("app_instant_call"),
    Scheduled("app_scheduled_call"),
    ActionOnlyCall("action_only_call"),
    InAppIvrCall("in_app_ivr_call");

    public final String value;

    CallMode(String value) {
        this.value = value;
    }
}
