/*
 * Uploads gzipped per-level log files to the debug_data endpoint, first from the driver's
 * directory and then from the shared SDK directory with a null driver id. uploadLog resets the
 * counters, reads the API key from stored configuration, runs uploadLevels for each pass and
 * combines the two outcomes. uploadLevels goes through every LogLevel2, decides from the upload
 * and save levels and the event checks whether that level may be sent, then posts each
 * timestamp-named file in sorted order and renames each accepted one with an "uploaded_" prefix.
 * readLogChunk builds the request body and sets pointsInFile and startTimestamp, which the upload
 * loop reads right after it.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.LogHeader;
import com.gallevo.sdk.data.SdkLogEntry;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.HttpHelper;
import com.gallevo.sdk.utilities.HttpResult;
import com.gallevo.sdk.utilities.LogFileManager;
import com.gallevo.sdk.utilities.LogLevel2;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import kotlinx.coroutines.Job;

import org.json.JSONException;
import org.json.JSONObject;

public class LogFileUploader {
  private static final String TAG = "LogFileUploader";

  private final Context context;

  private final String driverId;

  /**
   * Set to zero before each file and incremented by readLogChunk once per comma it inserts between
   * entries.
   */
  private int pointsInFile = 0;
  /**
   * Reset only at the start of uploadLog, so failed posts add up across files, levels and both
   * passes; at 3 the upload stops with RETRY.
   */
  private int retryCount = 0;
  private int totalPoints = 0;
  private int filesUploaded = 0;
  private long bytesUploaded = 0L;
  private long lastTimestampUploaded = 0L;
  /**
   * First entry timestamp of the file most recently read, compared with the latest start time
   * allowed for the level.
   */
  private long startTimestamp = 0L;

  /**
   * Set true for each level and cleared when a file starts after the allowed time, which ends the
   * file loop for that level.
   */
  private boolean keepUploading = false;

  private int uploadCount = 0;

  public LogFileUploader(Context context, String driverId) {
    this.driverId = driverId;
    this.context = context;
  }

  /**
   * Returns the number before ".txt", so "12345.txt" gives 12345; any other name, or a name that
   * is not a long, deletes the file and gives -1.
   */
  private long parseFileTimestamp(File file) {
    final String fileName = file.getName();
    if (fileName.endsWith(".txt")) {
      final String timeString = fileName.substring(0, fileName.length() - ".txt".length());
      try {
        return Long.parseLong(timeString);
      } catch (NumberFormatException e) {
        // ignore bad file name, and delete it
        deleteFile(file);
        return -1L;
      }
    } else {
      deleteFile(file);
      return -1L;
    }
  }

  /**
   * Returns SUCCESS without uploading when no save level is configured, and FAILURE when no
   * configuration is stored or the job is cancelled after the driver pass.
   */
  public GallevoWorker.WorkOutcome uploadLog(SdkLogConfig config, LocationState locationState,
                                              Job job) {
    retryCount = 0;
    uploadCount = 0;

    if (config.saveLevel == null) {
      SdkLogger.debug(TAG, "uploadLogForNonNullAndNullDriverID",
          "Log's Save Config is not set");
      return GallevoWorker.WorkOutcome.SUCCESS;
    }

    GallevoConfiguration gallevoConfiguration = GallevoSharedPreferences.getInstance(context)
        .getGallevoConfiguration();
    if (gallevoConfiguration == null) {
      return GallevoWorker.WorkOutcome.FAILURE;
    }
    String apiKey = gallevoConfiguration.getSdkKey();

    //get upload level and current save level
    LogLevelSetting uploadLevel = config.uploadLevel;
    // The save level comes from the logger's current setting, not from config.
    LogLevelSetting saveLevel = SdkLogger.getLevel();

    //starting upload of logs
    GallevoWorker.WorkOutcome driverIdLogsStatus = uploadLevels(
        "/v1/debug_data?encoding_format=gzjson",
        driverId,
        uploadLevel,
        saveLevel,
        locationState,
        config,
        apiKey,
        job);
    if (job.isCancelled()) {
      return GallevoWorker.WorkOutcome.FAILURE;
    }

    // The second pass, with a null driver id, runs only when the base SDK directory exists.
    File baseDirectory = LogFileManager.getSdkDir(context, null);
    GallevoWorker.WorkOutcome nonDriverIdLogsUploadStatus = GallevoWorker.WorkOutcome.SUCCESS;
    if (baseDirectory.exists()) {
      nonDriverIdLogsUploadStatus = uploadLevels(
          "/v1/debug_data?encoding_format=gzjson",
          null,
          uploadLevel,
          saveLevel,
          locationState,
          config,
          apiKey,
          job);
    }
    return SdkHelpers.combineStatus(driverIdLogsStatus, nonDriverIdLogsUploadStatus);
  }

  GallevoWorker.WorkOutcome uploadLevels(String urlPath,
                                          String driverId,
                                          LogLevelSetting uploadLevel,
                                          LogLevelSetting saveLevel,
                                          LocationState locationState,
                                          SdkLogConfig config,
                                          String apiKey,
                                          Job job) {
    LogLevel2[] logLevels = LogLevel2.values();
    for (int levelCount = 0; levelCount < logLevels.length; levelCount++) {
      LogLevel2 currentLevel = logLevels[levelCount];
      keepUploading = true;
      // Pending entries for the level are flushed to disk before its files are listed, but only on
      // a worker thread and only when the level has listeners.
      if (SdkHelpers.isOnWorkerThread() && currentLevel.getListeners().size() > 0) {
        new LogFileManager().flushLogs(currentLevel);
      }
      if (job.isCancelled()) {
        return GallevoWorker.WorkOutcome.FAILURE;
      }

      // latest log start time that may be uploaded for this level; -1 skips the level
      long eventLoggingStartTime = -1L;
      // A level within the upload setting may be sent up to the current time when the event checks
      // pass with every setting other than Never; otherwise it may be sent only up to debugValue,
      // and only when the stricter Always checks pass.
      if (uploadLevel != null && currentLevel.getLevelCode() <= uploadLevel.value) {
        boolean activeEvent = TripTimeResolver.isEventActive(
            !(config.wifiStateCheck == UploadPolicy2.Never),
            !(config.chargingStateCheck == DetectionMode2.Never),
            locationState);
        if (activeEvent) {
          eventLoggingStartTime = SdkClock.getCurrentTime();
        } else {
          if (locationState.debugValue > 0L) {
            if (TripTimeResolver.isEventActive(
                config.wifiStateCheck == UploadPolicy2.Always,
                config.chargingStateCheck == DetectionMode2.Always,
                locationState)) {
              eventLoggingStartTime = locationState.debugValue;
            }
          }
        }
      } else {
        // A level above the upload setting but within the save level is sent only under the strict
        // Always checks and with a positive debugValue.
        if (locationState.debugValue > 0L && currentLevel.getLevelCode() <= saveLevel.value) {
          if (TripTimeResolver.isEventActive(
              config.wifiStateCheck == UploadPolicy2.Always,
              config.chargingStateCheck == DetectionMode2.Always,
              locationState)) {
            eventLoggingStartTime = locationState.debugValue;
          }
        }
      }

      if (eventLoggingStartTime >= 0L) {
        LogFileManager.checkLogRotation(context, driverId, currentLevel);
        File dir = LogFileManager.getLogDir(context, driverId, currentLevel);
        if (dir.exists()) {
          File[] files = dir.listFiles();
          // Sorting by name puts numeric names with the same number of digits in time order.
          Arrays.sort(files);
          // These statistics are per level and feed only the debug message after the file loop.
          totalPoints = 0;
          filesUploaded = 0;
          bytesUploaded = 0L;
          lastTimestampUploaded = 0L;

          // The inner loop advances i itself to the next candidate; after that file is handled,
          // the outer i++ moves past it.
          for (int i = 0; i < files.length && keepUploading; i++) {
            // find a candidate file for uploading
            for (; i < files.length; i++) {
              File file = files[i];
              // Files already uploaded and the file still being written are skipped; other badly
              // named files are deleted by parseFileTimestamp.
              if (file.getName().startsWith("uploaded_")
                  || file.getName().startsWith("current.txt")) {
                continue;
              }
              long timestamp = parseFileTimestamp(file);
              // A name of "0.txt" parses to 0 and is skipped without being deleted.
              if (timestamp > 0L) {
                break;
              }
            }
            if (i >= files.length) {
              break; // break if there are no more files available for this level
            }

            File file = files[i];
            long timestamp = parseFileTimestamp(file);
            // Cleared here because readLogChunk only adds to it.
            pointsInFile = 0;
            String postData = "";
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
              postData = readLogChunk(currentLevel.getLevelCode(), fileInputStream);
            } catch (IOException e) {
              postData = "";
              SdkLogger.error(TAG, "readFromFile", "Unable to read in a File:"+currentLevel);
            } catch (JSONException e) {
              postData = "";
              SdkLogger.error(TAG, "readFromFile", "Unable to make jsonObject of SdkLogger:"+currentLevel);
            }
            GallevoWorker.WorkOutcome fileUploadOutcome = GallevoWorker.WorkOutcome.SUCCESS;
            // Posts the same body until the server returns 200, the retry limit is reached or the
            // file starts too late; an empty body, from a read error or a file with no usable
            // entries, posts nothing and leaves the file in place.
            while (!(postData.length() == 0)) {
              // startTimestamp was just set by readLogChunk for this file.
              if(eventLoggingStartTime < startTimestamp) {
                keepUploading = false;
                break;
              }
              if (retryCount >= 3) {
                // Retry limit exceeded, bail out.
                break;
              }
              if (job.isCancelled()) {
                return GallevoWorker.WorkOutcome.FAILURE;
              }
              final HttpResult uploadStatus = HttpHelper.postLog("sdkLog",
                  context,
                  urlPath,
                  postData,
                  apiKey);
              if (uploadStatus.statusCode != 200) {
                retryCount += 1;
                SdkLogger.error(TAG, "uploadFile", "SdkLog upload failed with status: %d",
                    uploadStatus.statusCode);
              } else {
                lastTimestampUploaded = timestamp;
                totalPoints += pointsInFile;
                filesUploaded += 1;
                uploadCount += 1;
                bytesUploaded += file.length();
                // The prefix makes later runs skip this file instead of sending it again.
                File uploadFile = new File(dir, "uploaded_" + file.getName());
                if (!file.renameTo(uploadFile)) {
                  SdkLogger.error(TAG, "uploadFile",
                      "Unable to rename Current file:"+file.getName());
                }
                break;
              }
            }

            // Three failures anywhere in this call return RETRY at once, leaving the remaining
            // files and levels for a later run.
            if (retryCount >= 3) {
              fileUploadOutcome = GallevoWorker.WorkOutcome.RETRY;
            }

            if(job.isCancelled()) {
              return GallevoWorker.WorkOutcome.FAILURE;
            }

            if (fileUploadOutcome != GallevoWorker.WorkOutcome.SUCCESS) {
              return fileUploadOutcome;
            }
          }

          if (totalPoints > 0) {
            SdkLogger.debug(TAG, "uploadLog",
                "Uploaded Log data: " +
                    "points: %d  files: %d  bytes: %d  lastTimestampUploaded: %d  for Level %s ",
                totalPoints,
                filesUploaded,
                bytesUploaded,
                lastTimestampUploaded,
                currentLevel.name());
          }
        }
      }
    }

    return GallevoWorker.WorkOutcome.SUCCESS;
  }

  /**
   * Decompresses the whole file, reads the first line as a LogHeader and each later line as an
   * entry, and returns "" if the text is empty, has no newline, has an unreadable header, or has
   * no entry line that parses. The body is a JSON object with type, key and value, where value is
   * the entries as one JSON array string.
   */
  private String readLogChunk(int levelCode, InputStream inputStream)
      throws IOException, JSONException {

    InputStream gzipIn = new GZIPInputStream(inputStream);
    String fileString = SdkUtils.readStreamAsString(gzipIn);

    if (fileString.length() <= 0) {
      return "";
    }

    final int endOfFirstLine = fileString.indexOf('\n');
    if (endOfFirstLine == -1) {
      return "";
    }

    LogHeader logHeader = LogHeader.fromJson(fileString.substring(0, endOfFirstLine));
    if (logHeader == null) {
      return "";
    }

    logHeader = LogHeader.withSessionInfo(context, logHeader);

    if (endOfFirstLine == fileString.length() - 1) {
      return "";
    }

    fileString = fileString.substring(endOfFirstLine + 1);
    SdkLogEntry startEntry = null;
    // i starts at -1 so the first search begins at 0; after a line fails to parse, i is set to its
    // newline and the next pass starts just past it.
    for (int i = -1; startEntry == null; ) {
      final int nextLine;

      i += 1;
      nextLine = fileString.indexOf('\n', i);
      if (nextLine == -1) {
        return "";
      }
      String logLine = fileString.substring(i, nextLine);
      try {
        startEntry = SdkLogEntry.fromJson(logLine);
      } catch (JSONException e) {
        i = nextLine;
        continue;
      }
    }

    SdkLogEntry endEntry = null;
    // Scans backward one line at a time from the end and keeps the last line that parses; the
    // first line has no newline before it, so it is never tried here and startEntry is used
    // instead.
    for (int i = fileString.length(); endEntry == null; ) {
      final int nextLine;

      i -= 1;
      nextLine = fileString.lastIndexOf('\n', i);
      if (nextLine == -1) {
        break;
      }
      String logLine = fileString.substring(nextLine + 1, i + 1);
      try {
        endEntry = SdkLogEntry.fromJson(logLine);
        break;
      } catch (JSONException e) {
        i = nextLine;
        continue;
      }
    }
    if (endEntry == null) {
      endEntry = startEntry;
    }

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("[");
    // For "a\nb\nc\n" each newline except the last gets a comma in front, giving "[a,\nb,\nc\n"
    // and pointsInFile 2.
    for (int i = 0; i < fileString.length(); i++) {
      char ch = fileString.charAt(i);
      if (ch == '\n' && i != fileString.length() - 1) {
        stringBuilder.append(',');
        pointsInFile += 1;
      }
      stringBuilder.append(fileString.charAt(i));
    }
    fileString = stringBuilder.toString();
    // Drops the final character, which is the trailing newline in the example above, before
    // closing the array: "[a,\nb,\nc]".
    fileString = fileString.substring(0, fileString.length() - 1);
    fileString += "]";

    JSONObject requestObject = new JSONObject();
    JSONObject keyObject = logHeader.toUploadJson(driverId,
        levelCode,
        startEntry.getTimestamp(),
        endEntry.getTimestamp());
    requestObject.put("type", "SdkLog");
    requestObject.put("key", keyObject);
    requestObject.put("value", fileString);
    // Read by uploadLevels to decide whether this file may still be sent.
    startTimestamp = startEntry.getTimestamp();
    return requestObject.toString();
  }

  /**
   * Called only for names that do not parse as a timestamp; a failed delete is logged and
   * otherwise ignored.
   */
  private void deleteFile(File file) {
    SdkLogger.error(TAG, "deleteFile", "Improper File Name "+file.getName());
    boolean didDelete = file.delete();
    if (!didDelete) {
      SdkLogger.error(TAG, "deleteFile", "Unable to delete "+file.getName()+"file");
    }
  }
}
