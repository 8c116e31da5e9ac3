/*
 * Fixes a session's recording parameters. The session id and video mode come from the constructor,
 * and the creation time is taken at construction. Duration, fragment length, frame rate,
 * orientation and format are constants, and getScreenSize asks the device through the running
 * LibraryContext.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.screencapture.CaptureType;
import com.jalvibex.library.serverapi.data.VideoAttrs;
import com.jalvibex.library.util.ScreenSize;

import java.util.concurrent.TimeUnit;

/** The settings of a session's recording. */
public class RecordingSettings {

    private final String sessionId;
    private final InternalVideoMode videoMode;
    /**
     * Taken when the object is built, which for the session's settings is during
     * LibraryContext.start.
     */
    private final long startTimeMs = System.currentTimeMillis();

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

    /** The longest a video fragment runs before the next one starts, in seconds. */
    public int getMaxFragmentDuration() {
        // With 10-second fragments, a 60-second movie spans at most six fragments.
        return 10;
    }

    public FrameRate getFrameRate() {
        return FrameRate.Fps10;
    }

    /** The frames are squares that fit either orientation. */
    public ScreenOrientation getOrientation() {
        return ScreenOrientation.Mixed;
    }

    public ScreenSize getScreenSize() {
        // Needs a started LibraryContext, since getInstance is read without a null check.
        LibraryContext context = LibraryContext.getInstance();
        return context.getDeviceInfoProvider().getScreenSize(context.getApplication(), CaptureType.Video);
    }

    public long getStartTime(TimeUnit unit) {
        // TimeUnit.convert truncates, so 1500 ms read in SECONDS gives 1.
        return unit.convert(startTimeMs, TimeUnit.MILLISECONDS);
    }

    public String getVideoFormat() {
        return "mp4";
    }

    public VideoAttrs getVideoAttrs() {
        return new VideoAttrs();
    }
}
