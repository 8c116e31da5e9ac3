package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.services.GallevoWorker.WorkOutcome;
import com.gallevo.sdk.utilities.LogFileManager;
import com.gallevo.sdk.utilities.LogLevel2;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.Job;

public class LogFileCleanUpTask {
  private Context context;
  private final String folderName;

  LogFileCleanUpTask(Context context, String folderName) {
    this.context = context;
    this.folderName = folderName;
  }

  private void reportInvalidFile(File file) {
    SdkLogger.error("LogFileCleanUpTask", "deleteInvalidFile", "Invalid file name: " + file.getName());
    deleteFile(file);
  }

  /**
   * Cleans the named folder first and the global SDK folder second; a cancel between them returns
   * failure without touching the second.
   */
  GallevoWorker.WorkOutcome cleanUp(Job job) {
    WorkOutcome sdkResult = cleanUpFolder(folderName, job);

    if (job.isCancelled()) {
      return WorkOutcome.FAILURE;
    }

    File sdkGlobalFolder = LogFileManager.getSdkDir(context, null /*folderName*/);
    WorkOutcome appResult;
    if (sdkGlobalFolder.exists()) {
      // A missing global folder counts as success so it does not fail the combined result.
      appResult = cleanUpFolder(null /*folderName*/, job);
    } else {
      appResult = WorkOutcome.SUCCESS;
    }

    return SdkHelpers.combineStatus(sdkResult, appResult);
  }

  /**
   * Deletes uploaded, invalid, expired and excess log files of the first five log levels in the
   * given folder.
   */
  WorkOutcome cleanUpFolder(String folderName, Job job) {
    SdkLogConfig sdkLogConfig =
        SdkHelpers.getLogConfig(GallevoSharedPreferences.getInstance(context).getSdkConfig());

    // The maximum amount of time (in milliseconds) to let a log file live before deleting it
    final long kMaxLogFileAge = TimeUnit.DAYS.toMillis(sdkLogConfig.maxRetentionDays.shortValue());

    LogLevel2[] logLevels = LogLevel2.values();

    // Only the first five log levels are cleaned; any later levels are left alone.
    for (int ll = 0; ll < 5; ++ll) {
      LogLevel2 currentLevel = logLevels[ll];
      File dir = LogFileManager.getLogDir(context, folderName, currentLevel);
      if (dir.exists()) {
        final long currentTime = SdkClock.getCurrentTime();
        // listFiles can return null on an I/O error even when the directory exists.
        File[] logFiles = dir.listFiles();
        if (logFiles == null) {
          continue;
        }

        // Files that are kept for now; old ones may still be deleted below by size and count
        List<File> gallevoFiles = new ArrayList<>();

        long totalFileBytes = 0;

        // Delete all eligible log files in the directory
        for (File logFile : logFiles) {
          if (job.isCancelled()) {
            return WorkOutcome.FAILURE;
          }
          // The live log file is skipped, so it is never counted toward the size or entry limits.
          if (logFile.getName().equals("current.txt")) {
            // Not deleting operational log file "current.txt"
            continue;
          }
          if (logFile.getName().startsWith("uploaded_")) {
            // if the log file has been uploaded, delete it
            deleteFile(logFile);
          } else if (logFile.getName().endsWith(".txt")) {
            boolean deleteFile = true;
            // Names are expected as a millisecond timestamp plus ".txt". split takes a regex, so
            // the dot matches any character.
            String[] splits = logFile.getName().split(".txt");
            if (splits.length > 0) {
              try {
                long timestamp = Long.parseLong(splits[0]);
                // Example: with a 7-day max age, a file stamped 8 days ago is deleted and one
                // stamped 6 days ago is kept.
                if (timestamp >= currentTime - kMaxLogFileAge) {
                  // Add this file to the list so that we can delete old files based on how many
                  // bytes of logs have been accumulated
                  gallevoFiles.add(logFile);
                  totalFileBytes += logFile.length();
                  deleteFile = false;
                }
              } catch (NumberFormatException e) {
                // reportInvalidFile already deletes the file, so the flag is cleared to avoid a
                // second delete.
                reportInvalidFile(logFile); // Invalid file name
                deleteFile = false;
              }
            } else {
              reportInvalidFile(logFile); // Invalid file name
              deleteFile = false;
            }

            if (deleteFile) {
              deleteFile(logFile);
            }
          } else {
            reportInvalidFile(logFile); // Invalid file extension
          }
        }

        File file;
        // Clean off old logs based on how large the current log directory is.

        int remaining = gallevoFiles.size();
        // Reverse order puts the newest names first, so removing from the tail deletes the oldest
        // files first.
        Collections.sort(gallevoFiles, Collections.reverseOrder());

        // Oldest kept files are deleted until the total bytes fit the level's rate limit or none
        // remain.
        while (remaining > 0 && totalFileBytes > currentLevel.getRateLimitBytes(context)) {
          if (job.isCancelled()) {
            return WorkOutcome.FAILURE;
          }
          file = gallevoFiles.get(remaining - 1);
          // Length is read before deletion because a deleted file reports length 0.
          totalFileBytes -= file.length();
          deleteFile(gallevoFiles.get(remaining - 1));
          gallevoFiles.remove(remaining - 1);
          remaining--;
        }

        // Cut off old logs based on the total number accumulated.
        int maxEntries = currentLevel.getMaxEntries(context);
        // Drops the oldest entries beyond the level's maximum count, keeping the newest maxEntries
        // files.
        for (int iter = remaining - 1; iter >= maxEntries; iter--) {
          if (job.isCancelled()) {
            return WorkOutcome.FAILURE;
          }
          deleteFile(gallevoFiles.get(iter));
          gallevoFiles.remove(iter);
        }
      }
    }
    return WorkOutcome.SUCCESS;
  }

  private void deleteFile(File logFile) {
    if (!logFile.delete()) {
      SdkLogger.error(
          "LogFileCleanUpTask", "deleteFile", "Unable to delete file:" + logFile.getName());
    }
  }
}
