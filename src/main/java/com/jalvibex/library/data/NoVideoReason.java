package com.jalvibex.library.data;

/** Why a report has no video. */
public enum NoVideoReason {
    UnsupportedDevice("unsupported_device"),
    UserDisabled("user_disabled"),
    MediaProjectionUnsupported("media_projection_unsupported"),
    LaunchedFromService("launched_from_service");

    private final String value;

    NoVideoReason(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
