package com.jalvibex.library.video;

import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the video editor that joins a report's encoded fragments into one movie (platform
 * MediaExtractor/MediaMuxer work that no served package does on this host). The encoder's
 * stand-in writes a fragment as one line per frame (time in microseconds, size); the movie holds
 * the fragments' frames in order, trimmed to the last maxDurationMs, and its times are those of
 * the frames it holds.
 */
public class VideoEditor {

    private static final long CRITICAL_FREE_BYTES = 10L * 1024 * 1024;

    /** The time a report's movie covers, and the start of its events window. */
    public static class MovieInfo {
        public long startTimestamp;
        public long endTimestamp;
        public long eventsStartTimestamp;
        public boolean hasVideo;

        public Map<String, Long> getTimeInfo() {
            Map<String, Long> time = new HashMap<>();
            time.put("start", startTimestamp);
            time.put("end", endTimestamp);
            return time;
        }
    }

    /** Too little room left to write the merged movie beside its fragments. */
    public static boolean isDiskSpaceCritical(String[] videoFiles, PersistentCompositeVideoInfo info) {
        long needed = CRITICAL_FREE_BYTES;
        File dir = null;
        for (String path : videoFiles) {
            File file = new File(path);
            needed += file.length();
            dir = file.getParentFile();
        }
        return dir != null && dir.getUsableSpace() < needed;
    }

    /**
     * The movie's times from the fragments' frames, the last maxDurationMs of them, without video.
     * With no frames to read (none encoded, or the fragments unreadable) the times come from the
     * fragments' items.
     */
    public MovieInfo createMovieInfo(String[] videoFiles, long maxDurationMs, PersistentCompositeVideoInfo info) {
        List<String> frames;
        try {
            frames = trimmedFrames(videoFiles, maxDurationMs);
        } catch (java.io.IOException e) {
            frames = new ArrayList<>();
        }
        return createMovieInfo(frames, maxDurationMs, info);
    }

    private MovieInfo createMovieInfo(List<String> frames, long maxDurationMs, PersistentCompositeVideoInfo info) {
        MovieInfo movie = new MovieInfo();
        if (!frames.isEmpty()) {
            movie.startTimestamp = frameTimeUs(frames.get(0)) / 1000;
            movie.endTimestamp = frameTimeUs(frames.get(frames.size() - 1)) / 1000;
            movie.eventsStartTimestamp = movie.startTimestamp;
            return movie;
        }
        long end = 0;
        if (info != null) {
            for (Map.Entry<String, VideoInfoItem> entry : info.getEntries()) {
                VideoInfoItem item = entry.getValue();
                end = Math.max(end, item.TimestampMs + (item.DurationMs != null ? item.DurationMs : 0));
            }
        }
        movie.endTimestamp = end;
        long last = end == 0 ? System.currentTimeMillis() : end;
        movie.startTimestamp = Math.max(0, last - maxDurationMs);
        movie.eventsStartTimestamp = movie.startTimestamp;
        return movie;
    }

    /** As createMovieInfo, with the fragments' frames of that time joined into the movie at destPath. */
    public MovieInfo mergeAndTrimFromStart(String[] videoFiles, String destPath, long maxDurationMs,
                                           PersistentCompositeVideoInfo info, boolean isNdkCrash) throws java.io.IOException {
        List<String> frames = trimmedFrames(videoFiles, maxDurationMs);
        MovieInfo movie = createMovieInfo(frames, maxDurationMs, info);
        if (!frames.isEmpty()) {
            Files.write(new File(destPath).toPath(), frames, StandardCharsets.UTF_8);
            movie.hasVideo = true;
        }
        return movie;
    }

    /** The fragments' frames in order, from maxDurationMs before the last one. */
    private static List<String> trimmedFrames(String[] videoFiles, long maxDurationMs) throws java.io.IOException {
        List<String> frames = new ArrayList<>();
        for (String path : videoFiles) {
            frames.addAll(Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8));
        }
        if (frames.isEmpty()) {
            return frames;
        }
        long fromUs = frameTimeUs(frames.get(frames.size() - 1)) - maxDurationMs * 1000;
        int first = 0;
        while (frameTimeUs(frames.get(first)) < fromUs) {
            first++;
        }
        return frames.subList(first, frames.size());
    }

    private static long frameTimeUs(String frame) {
        return Long.parseLong(frame.substring(0, frame.indexOf(' ')));
    }
}
