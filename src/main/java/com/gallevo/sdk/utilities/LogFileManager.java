package com.gallevo.sdk.utilities;

import android.content.Context;

import com.gallevo.sdk.data.LogHeader;
import com.gallevo.sdk.data.SdkLogEntry;
import com.gallevo.sdk.engine.DataPointSerializer;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class LogFileManager {

  public static File getLogDir(Context context, String driverId, LogLevel2 level) {
    return new File(new File(getSdkDir(context, driverId), "log"), level.name());
  }

  /**
   * Rotates the current log file if it holds entries beyond its header line.
   */
  public static void checkLogRotation(Context context, String driverId, LogLevel2 level) {
    // Nothing to rotate when the per-level log directory has never been created.
    final File logDir = getLogDir(context, driverId, level);
    boolean logExists = logDir.exists();
    if (!logExists) {
      return;
    }
    final File current = new File(logDir, "current.txt");
    boolean currentExists = false;
    // Same lock flushLogs holds while writing, so rotation never races a half-written file.
    synchronized (level.getLock()) {
      currentExists = current.exists();
      if (currentExists) {
        try (FileInputStream cs = new FileInputStream(current)) {
          String buffer = SdkUtils.readStreamAsString(cs);
          int n = 0;
          // Counts newlines only up to two: the first ends the header line, a second means at
          // least one entry follows.
          for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '\n') {
              n++;
            }
            if (n > 1) {
              break;
            }
          }
          // A file holding just the header, or less, is left in place rather than rotated into an
          // empty archive.
          if (n > 1) {
            rotateFile(current);
          }
        } catch (IOException ignored) {
          // Proceed as usual.
        }
      }
    }
  }

  public static File getSdkDir(Context context, String driverId) {
    // Layout is filesDir/com.gallevo.sdk/<driverId>; log files then sit under log/<LEVEL>.
    String path = new File(context.getFilesDir(), "com.gallevo.sdk") + File.separator + driverId;
    return new File(path);
  }

  /**
   * Drains the level's pending entries into current.txt, starting a new file whenever the size cap
   * is reached.
   */
  public void flushLogs(LogLevel2 level) {
    Context context = GallevoContentProvider.getAppContext();

    // We have an unexpected problem if this happens.
    if (context == null) {
      new RuntimeException("ContentProvider context is null");

      GallevoImpl2 impl = GallevoImpl2.getCurrentInstance();
      if (impl != null) {
        context = impl.getContext();
      }
    }

    if (context == null) {
      return;
    }

    final String driverId = GallevoSharedPreferences.getInstance(context).getDriverId();
    final File logDir = getLogDir(context, driverId, level);
    // The second exists check catches a mkdirs that failed quietly.
    if (!logDir.exists()) {
      logDir.mkdirs();
    }
    if (!logDir.exists()) {
      return;
    }
    final File current = new File(logDir, "current.txt");
    final LogHeader header = new LogHeader(context);

    List<SdkLogEntry> listeners = null;
    // Pending entries are copied and cleared under the list's own lock so loggers can keep adding
    // while the file is written.
    synchronized (level.getListeners()) {
      if (level.getListeners().size() > 0) {
        listeners = new ArrayList<>(level.getListeners());
        level.getListeners().clear();
      }
    }

    // No events to flush. We can exit now.
    if (listeners == null) {
      return;
    }

    synchronized (level.getLock()) {
      long currentLength = current.length();
      // The header is re-checked whenever it differs from the cached sink; a file written under a
      // different header is archived so each file has one header.
      if (level.getSink() == null || !header.equals(level.getSink())) {
        try {
          // readLogHeader may delete a corrupt file, which then counts as empty and gets a fresh
          // header below.
          if (currentLength > 0 && !header.equals(readLogHeader(current))) {
            rotateFile(current);
          }
        } catch (IOException e) {
          // Let's not attempt to write out to the log if we not able to rotate context specific
          // files.
          return;
        }
        level.setSink(header);
      }
      // i only advances through writeEntries; each pass fills one file up to the cap, then
      // rotates.
      for (int i = 0; i < listeners.size(); ) {
        // Empty log file: write the header first.
        final boolean freshFile = current.length() == 0;
        if (freshFile) {
          boolean success = true;
          final LogHeader logHeader = level.getSink();
          try (OutputStreamWriter cout =
              new OutputStreamWriter(new FileOutputStream(current), StandardCharsets.UTF_8)) {
            SdkUtils.writeWithCallback(cout, new StreamWritable() {
              @Override
              public void writeTo(Writer writer) throws IOException {
                logHeader.writeJson(writer);
              }
            });
          } catch (IOException ignored) {
            // we'll return next
            success = false;
          }
          // Can't write out log header, indicates IO problem. Exit out. Otherwise, proceed as
          // usual.
          if (!success) {
            return;
          }
        }
        int start = i;
        try {
          start = writeEntries(current, i, listeners, freshFile);
        } catch (IOException e) {
          start = -1;
        }
        // Can't write entries to log, indicates IO problem.
        // Return out, otherwise proceed as usual.
        if (start == -1) {
          return;
        }
        // writeEntries returns the index of the first entry it did not write.
        i = start;
        // No more entries to write. Break out.
        if (start == listeners.size()) {
          break;
        }
        // Let's fill in the next file with the rest of the entries.
        try {
          // If rotation fails current.txt is still full, so writing stops here.
          rotateFile(current);
        } catch (IOException e) { // Can't start the next file, indicates IO problem.
          return;
        }
      }
    }
  }

  private static void rotateFile(File current) throws IOException {
    // Archived files are named by the current clock value, so two rotations at the same time value
    // would share a name.
    File newName = new File(current.getParent(), SdkClock.getCurrentTime() + ".txt");
    String body = "";
    try (FileInputStream ins = new FileInputStream(current)) {
      body = SdkUtils.readStreamAsString(ins);
      // current.txt is overwritten with the serialized body before being renamed to the archive
      // name.
      SdkUtils.writeFile(current, new DataPointSerializer().encodeString(body), false);

      if (!current.renameTo(newName)) {
        String message = "Unable to rename current file to " + newName.getName();
        throw new IOException(message);
      }
    }
  }

  private int writeEntries(final File out, int i, List<SdkLogEntry> entries, boolean freshFile)
      throws IOException {
    // Size check is against the running total including the file's present length, so each file
    // stays at or under 256000 bytes of entry size unless a single entry alone exceeds it.
    final int first = i;
    long fullLength = out.length();
    for (; i < entries.size(); i++) {
      final SdkLogEntry entry = entries.get(i);
      fullLength += entry.getSizeBytes();
      // An entry that would exceed the cap is left for the next file; the first entry of a fresh
      // file is written even when it does not fit, so every pass makes progress.
      if (fullLength > 256000L && !(freshFile && i == first)) {
        break;
      }
      // The file is opened in append mode per entry, so entries already written survive a later
      // IOException.
      try (OutputStreamWriter cout =
          new OutputStreamWriter(new FileOutputStream(out, true), StandardCharsets.UTF_8)) {
        SdkUtils.writeWithCallback(cout, new StreamWritable() {
          @Override
          public void writeTo(Writer writer) throws IOException {
            entry.writeTo(writer);
          }
        });
      }
    }
    return i;
  }

  /**
   * Returns null and deletes the file when it is empty, has no newline, or its first line is not a
   * valid header.
   */
  private LogHeader readLogHeader(File logFile) throws IOException {
    LogHeader sink = null;
    try (FileInputStream ins = new FileInputStream(logFile)) {
      String contents = SdkUtils.readStreamAsString(ins);
      if (contents.length() > 0) {
        int lb = contents.indexOf('\n');
        if (lb != -1) {
          String header = contents.substring(0, lb);
          try {
            sink = LogHeader.fromJson(header);
            if (sink == null) {
              logFile.delete();
              return sink;
            }
          } catch (JSONException e) {
            logFile.delete();
          }
        } else {
          logFile.delete();
        }
      } else {
        logFile.delete();
      }
    }
    return sink;
  }
}
