package com.jalvibex.library;

import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.serverapi.data.VideoAttrs;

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

    /** The longest stretch of a session that a report's movie covers. */
    public int getMaxDurationSeconds() {
        return 60;
    }

    public String getVideoFormat() {
        return "mp4";
    }

    public VideoAttrs getVideoAttrs() {
        return new VideoAttrs();
    }
}
