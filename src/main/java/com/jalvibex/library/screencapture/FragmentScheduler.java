/*
 * Cuts an ongoing screen recording into fragments of fixed length. start schedules a repeating
 * job, run at once and then every maxFragmentDuration seconds. Each run closes the current
 * fragment by storing its duration, then opens a new one with a fresh path, event, VideoInfoItem
 * and timestamp. stop closes the current fragment without opening another, reports the recording
 * as stopped and cancels the job. All three methods synchronize on this object, so a tick and stop
 * never interleave.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.FileUtils2;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for splitting video record to the
 * different files with predefined interval
 */
class FragmentScheduler {
    private static final String TAG = "c";

    private final ScreenCapture recorder;
    /**
     * Non-null exactly while fragments are being scheduled; start uses it to ignore repeated
     * calls, and updateSegment uses it to do nothing once stopped.
     */
    private ScheduledFuture<?> timerTask;

    private String currentPath;

    public FragmentScheduler(ScreenCapture recorder) {
        this.recorder = recorder;
    }

    synchronized void stop() {
        // Must run before timerTask is cleared, since updateSegment returns early when it is null
        // and the last fragment would then get no duration.
        updateSegment(false);
        if (timerTask != null) {
            timerTask.cancel(false);
            timerTask = null;
        }
    }

    synchronized void start() {
        if (timerTask != null) {
            return;
        }

        final long fragmentDurationSeconds = LibraryContext.getInstance().getRecordingSettings().getMaxFragmentDuration();

        Runnable job = new Runnable() {
            public void run() {
                updateSegment(true);
            }
        };
        timerTask = LibraryContext.getInstance().getScheduledExecutor().scheduleAtFixedRate(job, 0, fragmentDurationSeconds, TimeUnit.SECONDS);
    }

    private synchronized void updateSegment(boolean createSegment) {
        try {
            if (timerTask == null) {
                return;
            }

            long currentTime = System.currentTimeMillis();

            boolean fragmentTimeStampUnset = recorder.isFragmentTimestampUnset();
            if (!fragmentTimeStampUnset) {
                // Example with 10-second fragments: if the timestamp starts unset, the first tick
                // only opens a fragment; the tick about 10000 ms later measures about 10000 ms for
                // it and opens the next.
                long durationMs = currentTime - recorder.getFragmentTimestamp();

                VideoInfoItem item = recorder.getVideoInfo().get(currentPath);

                if (item == null) {
                    Logger.debug(TAG, "Didn't find VideoInfoItem for path [" + currentPath + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
                } else {
                    item.DurationMs = durationMs;
                }

                recorder.getVideoInfo().put(currentPath, item);
                LibraryContext.getInstance().setSegmentActive(false);
            }

            LibraryContext libraryContext = LibraryContext.getInstance();
            if (createSegment) {
                String baseFileName = libraryContext.getRecordingSettings().getSessionId();
                currentPath = libraryContext.getFragmentStore().createFragmentPath(
                        currentTime, baseFileName, true);

                libraryContext.getEventRecorder().onFragmentStarted(
                        currentPath, currentTime, fragmentTimeStampUnset);

                VideoInfoItem item = new VideoInfoItem(
                        currentTime, false,
                        libraryContext.getRecordingSettings().getOrientation(),
                        libraryContext.getDiskMemoryLevel()
                );
                recorder.getVideoInfo().put(currentPath, item);

                FileUtils2.delete(new File(currentPath), true);

                recorder.setFragmentTimestamp(currentTime);
            } else {
                libraryContext.getEventRecorder().onRecordingStopped(currentTime);
            }
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error(TAG, "switchEventsFragments() failed", ex);
        }
    }
}
