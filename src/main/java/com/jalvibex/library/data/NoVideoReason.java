/*
 * Names why a report has no video and the lowercase text for each reason, and picks the recording
 * mode that a reason allows.
 */
package com.jalvibex.library.data;

/** Why a report has no video. */
public enum NoVideoReason {
    /** No reason yet: the video is recorded as the mode asks. */
    None("none"),
    UnsupportedDevice("unsupported_device"),
    UserDisabled("user_disabled"),
    MediaProjectionUnsupported("media_projection_unsupported"),
    LaunchedFromService("launched_from_service");

    private final String value;

    NoVideoReason(String value) {
        this.value = value;
    }

    public boolean isInitial() {
        return this == None;
    }

    /** The recording the reason leaves: the whole display while there is none, else the app's views. */
    public InternalVideoMode getVideoRecordingType() {
        return this == None ? InternalVideoMode.V2 : InternalVideoMode.V1;
    }

    /**
     * Returns the lowercase value, not the constant name, while name() still gives the constant.
     */
    @Override
    public String toString() {
        return value;
    }
}
