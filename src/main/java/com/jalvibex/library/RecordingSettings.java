package com.jalvibex.library;

import com.jalvibex.library.data.InternalVideoMode;

/** The settings of a session's recording. */
public class RecordingSettings {

    private final String sessionId;
    private final InternalVideoMode videoMode;

    public RecordingSettings(String sessionId, InternalVideoMode videoMode) {
        this.sessionId = sessionId;
        this.videoMode = videoMode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public InternalVideoMode getVideoMode() {
        return videoMode;
    }
}
