/*
 * Records one fragment's start time, whether it has video, its orientation and the disk level, and
 * works out its duration once the end is known.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.ScreenOrientation;

import java.io.Serializable;

/** One video fragment of a session: when it started, how long it lasted, whether it has video. */
public class VideoInfoItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final long TimestampMs;
    /**
     * Boxed so that it can stay null until setEndTimestamp is called.
     */
    public Long DurationMs;
    public boolean HasVideo;
    public ScreenOrientation Orientation;
    public DiskMemoryLevel DiskMemoryLevel;

    public VideoInfoItem(long timestampMs, boolean hasVideo) {
        TimestampMs = timestampMs;
        HasVideo = hasVideo;
    }

    public VideoInfoItem(long timestampMs, boolean hasVideo, ScreenOrientation orientation, DiskMemoryLevel diskMemoryLevel) {
        this(timestampMs, hasVideo);
        Orientation = orientation;
        DiskMemoryLevel = diskMemoryLevel;
    }

    /**
     * The duration is end minus start, so start 1000 and end 4500 give 3500. An end before the
     * start gives a negative duration.
     */
    public void setEndTimestamp(long endTimestampMs) {
        DurationMs = endTimestampMs - TimestampMs;
    }
}
