package com.jalvibex.library.data;

import java.io.Serializable;

/** One video fragment of a session: when it started, how long it lasted, whether it has video. */
public class VideoInfoItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final long TimestampMs;
    public Long DurationMs;
    public boolean HasVideo;

    public VideoInfoItem(long timestampMs, boolean hasVideo) {
        TimestampMs = timestampMs;
        HasVideo = hasVideo;
    }

    public void setEndTimestamp(long endTimestampMs) {
        DurationMs = endTimestampMs - TimestampMs;
    }
}
