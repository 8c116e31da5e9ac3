package com.jalvibex.library.video;

import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video editor that joins a report's encoded fragments into one movie (platform
 * MediaExtractor/MediaMuxer work that no served package does on this host). It works out the
 * movie's time from the fragments and, instead of joining them, takes the newest fragment file as
 * the movie.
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

    /** The movie's times from the fragments, the last maxDurationMs of them, without video. */
    public MovieInfo createMovieInfo(String[] videoFiles, long maxDurationMs, PersistentCompositeVideoInfo info) {
        MovieInfo movie = new MovieInfo();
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

    /** As createMovieInfo, with the newest fragment copied to destPath as the movie. */
    public MovieInfo mergeAndTrimFromStart(String[] videoFiles, String destPath, long maxDurationMs,
                                           PersistentCompositeVideoInfo info, boolean isNdkCrash) throws java.io.IOException {
        MovieInfo movie = createMovieInfo(videoFiles, maxDurationMs, info);
        if (videoFiles.length > 0) {
            org.apache.commons.io.FileUtils.copyFile(new File(videoFiles[videoFiles.length - 1]), new File(destPath));
            movie.hasVideo = true;
        }
        return movie;
    }
}
