/*
 * Maps every file the library keeps to a path: the per-key fragment event files, the internal
 * logs, the native crashes, and the numbered generation folders under the files or cache root. A
 * generation folder holds a saved report, its request, its video fragments and the exported report
 * files. The generation being recorded is derived, not stored: it is one past the highest
 * generation that holds report.ser. So saving a report with saveSendBundleInfo starts a new
 * generation for later fragments. The path getters for generation files create the generation
 * folder as a side effect, while fragmentFile and getBundleFilePath create nothing.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.FileUtils2;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

/**
 * Where the library keeps its files, under the app's files folder (or its cache): the event files
 * of each fragment (a session id or a fragment key names the folder), the internal logs, the
 * native crash files, and each report's generation folder with its bundle.
 */
public class FragmentStore {

    /**
     * Base under the app's files folder; everything except the generations stored in the cache
     * lives here.
     */
    private final File root;
    /**
     * Base under the app's cache folder, used for generations saved with StorageType.Cache and
     * cleaned separately.
     */
    private final File cacheRoot;
    /**
     * Name of the internal log being written, which getInternalLogFiles(false) leaves out; null
     * means nothing is left out.
     */
    private volatile String currentInternalLogName;
    private volatile List<String> uploadingInternalLogs;
    /**
     * Volatile so that a future set on one thread is seen on another without locking.
     */
    private volatile ScheduledFuture<?> saveLastFragmentDataFuture;

    public FragmentStore(Context context) {
        root = new File(context.getFilesDir(), "jalvibex");
        cacheRoot = new File(context.getCacheDir(), "jalvibex");
    }

    /**
     * Builds root/fragments/<key>/<name> and creates no folder, so the path may not exist yet.
     */
    private String fragmentFile(String key, String name) {
        return new File(new File(root, "fragments/" + key), name).getPath();
    }

    public String getUserTracesPath(String key) {
        return fragmentFile(key, "user_traces.bin");
    }

    public String getSystemTracesPath(String key) {
        return fragmentFile(key, "system_traces.bin");
    }

    public String getTouchEventsPath(String key) {
        return fragmentFile(key, "touches.bin");
    }

    public String getUserGeneralEventsPath(String key) {
        return fragmentFile(key, "user_events.bin");
    }

    public String getSystemGeneralEventsPath(String key) {
        return fragmentFile(key, "system_events.bin");
    }

    public String getLogsPath(String key) {
        return fragmentFile(key, "logs.bin");
    }

    public String getInternalLogsPath(String key) {
        return fragmentFile(key, "internal_logs.bin");
    }

    public String getNetworkEventsPath(String key) {
        return fragmentFile(key, "network.bin");
    }

    public String getNetworkEventsSupplementsPath(String key) {
        return fragmentFile(key, "network_supplements.bin");
    }

    public String getSkippedFramesPath(String key) {
        return fragmentFile(key, "skipped_frames.bin");
    }

    public String getViewTreePath(String key) {
        return fragmentFile(key, "view_tree.bin");
    }

    public String getNativeCrashesPath() {
        File dir = new File(root, "nativeCrashes");
        // Creates the folder on every call, so the returned directory normally exists; a false
        // result from mkdirs is ignored.
        dir.mkdirs();
        return dir.getPath();
    }

    private File getInternalLogsDir() {
        return new File(root, "internalLogs");
    }

    public String getNewInternalLogPath(String name) {
        return new File(getInternalLogsDir(), name).getPath();
    }

    /** The internal log files, oldest first; the one being written only when includeCurrent. */
    public File[] getInternalLogFiles(boolean includeCurrent) {
        File[] files = getInternalLogsDir().listFiles();
        // listFiles returns null when the folder does not exist yet, and that becomes an empty
        // array here.
        if (files == null) {
            return new File[0];
        }
        // Sorting compares file paths, so the order follows the log names.
        Arrays.sort(files);
        // With no current name set there is nothing to hide, so all files are returned.
        if (includeCurrent || currentInternalLogName == null) {
            return files;
        }
        return Arrays.stream(files).filter(f -> !f.getName().equals(currentInternalLogName)).toArray(File[]::new);
    }

    public void setCurrentInternalLogName(String name) {
        currentInternalLogName = name;
    }

    public void setUploadingInternalLogs(List<String> paths) {
        uploadingInternalLogs = paths;
    }


    private File generationDir(int generation, StorageType storageType) {
        // Example: generation 3 with Cache is <cache>/jalvibex/generations/3; any other storage
        // type goes under the files root.
        return new File(storageType == StorageType.Cache ? cacheRoot : root, "generations/" + generation);
    }

    private String generationFile(int generation, StorageType storageType, String name) {
        File dir = generationDir(generation, storageType);
        // Creating the folder here lets callers write the returned file directly.
        dir.mkdirs();
        return new File(dir, name).getPath();
    }

    /**
     * The generation being recorded: the one after the last that holds a report. Its fragments
     * go with the next report kept.
     */
    public synchronized int getGeneration() {
        // Starts at 1, so with no saved report anywhere the first generation is 1.
        int generation = 1;
        for (File base : new File[] {root, cacheRoot}) {
            File[] existing = new File(base, "generations").listFiles();
            if (existing != null) {
                for (File f : existing) {
                    if (new File(f, "report.ser").isFile()) {
                        // Both bases count, so a report kept in the cache also advances the
                        // number. Example: folders 1 and 3 hold report.ser and folder 4 does not,
                        // which gives 4. Folder 4 stays the recorded generation until its own
                        // report is saved.
                        generation = Math.max(generation, Integer.parseInt(f.getName()) + 1);
                    }
                }
            }
        }
        return generation;
    }

    /** The file of the next video fragment (started at timestamp), in the generation being recorded. */
    public String createFragmentPath(long timestamp, String sessionId, boolean hasVideo) {
        // Looks up the generation anew on each call, so once a report is saved the next fragment
        // opens in generation N+1's folder.
        File dir = new File(generationDir(getGeneration(), StorageType.Files), "fragments");
        dir.mkdirs();
        String[] names = dir.list();
        int next = 1;
        if (names != null) {
            for (String name : names) {
                // Every file name counts, mp4 or not. A name with no digits gives -1 and cannot
                // raise next. Example: fragment_000001.mp4 and fragment_000002.mp4 give next = 3.
                next = Math.max(next, getFragmentNumber(name) + 1);
            }
        }
        // Six zero-padded digits keep the names sorting in number order up to 999999, which the
        // path sort in getVideoFiles depends on. Locale.ROOT keeps the digits ASCII whatever the
        // device locale.
        return new File(dir, String.format(Locale.ROOT, "fragment_%06d.mp4", next)).getPath();
    }

    /** Removes the recorded generation's fragments that started at or before maxTimestamp. */
    public void removeFragments(String sessionId, long maxTimestamp, boolean includeVideo) {
        // Only the mp4 files of the recorded generation are looked at; with includeVideo false
        // nothing is removed.
        for (String path : getVideoFiles(getGeneration(), "mp4")) {
            // lastModified is in epoch milliseconds, so maxTimestamp has to be in the same unit.
            if (includeVideo && new File(path).lastModified() <= maxTimestamp) {
                FileUtils2.deleteFile(new File(path));
            }
        }
    }

    /** Keeps a report as a new generation and returns its number. */
    public synchronized int saveSendBundleInfo(SendBundleInfo info, StorageType storageType) throws IOException {
        // Synchronized together with getGeneration, so two saves cannot both write the same
        // generation. Once report.ser exists, the next getGeneration returns this number plus one.
        int generation = getGeneration();
        write(generationFile(generation, storageType, "report.ser"), info);
        return generation;
    }

    public SendBundleInfo loadSendBundleInfo(int generation, StorageType storageType) throws IOException {
        // Reads back with Java serialization, so the stored class must still be compatible with
        // the one that wrote the file. A missing file throws IOException. generationFile creates
        // the folder even on this read.
        return SerializationUtils.deserialize(FileUtils.readFileToByteArray(new File(generationFile(generation, storageType, "report.ser"))));
    }

    public void saveCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest request) throws IOException {
        write(generationFile(generation, storageType, "request.ser"), request);
    }

    public CreateIssueRequest loadCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        return SerializationUtils.deserialize(FileUtils.readFileToByteArray(new File(generationFile(generation, storageType, "request.ser"))));
    }

    public void saveVideoFormat(int generation, String format) throws IOException {
        // Always stored under the files root, whatever storage the report uses.
        FileUtils.write(new File(generationFile(generation, StorageType.Files, "video_format")), format, StandardCharsets.UTF_8);
    }

    private static void write(String path, Serializable value) throws IOException {
        // Overwrites any existing file; commons-io creates missing parent folders.
        FileUtils.writeByteArrayToFile(new File(path), SerializationUtils.serialize(value));
    }

    /** The save of the last fragment's data that the last report started, or null. */
    public ScheduledFuture<?> getSaveLastFragmentDataFuture() {
        return saveLastFragmentDataFuture;
    }

    public void setSaveLastFragmentDataFuture(ScheduledFuture<?> future) {
        saveLastFragmentDataFuture = future;
    }

    /** Removes a report's generation folder with its bundle; true when it is gone. */
    public boolean removeGeneration(int generation) {
        // The && stops early: when the first delete returns false, the cache folder is not tried
        // and false is returned.
        return FileUtils2.delete(generationDir(generation, StorageType.Files), true)
                && FileUtils2.delete(generationDir(generation, StorageType.Cache), true);
    }

    /** Removes the left-over exports of sent reports (files without a generation folder). */
    public void cleanupStorage(StorageType storageType) {
        // Deletes only the plain files directly in the base; the fragments, generations and other
        // folders are kept.
        File[] files = (storageType == StorageType.Cache ? cacheRoot : root).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    FileUtils2.deleteFile(f);
                }
            }
        }
    }

    /** The video fragment files of a generation, oldest first. */
    public String[] getVideoFiles(int generation, String format) {
        // Lists the fragments folder under the files root only; a missing folder gives an empty
        // array.
        File[] files = new File(generationDir(generation, StorageType.Files), "fragments").listFiles();
        if (files == null) {
            return new String[0];
        }
        Arrays.sort(files);
        // Example: format mp4 keeps the names ending in .mp4, sorted by path, so
        // fragment_000001.mp4 comes before fragment_000002.mp4.
        return Arrays.stream(files).filter(f -> f.getName().endsWith("." + format)).map(File::getPath).toArray(String[]::new);
    }

    /** The number in a fragment file's name (fragment_12.mp4 is 12), or -1. */
    public static int getFragmentNumber(String path) {
        // Takes the first run of digits after any leading non-digits of the name.
        // fragment_000012.mp4 gives "000012" and so 12; a name with no digits gives -1.
        String digits = new File(path).getName().replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? -1 : Integer.parseInt(digits);
    }

    public String getVideoFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getVideoFileName("mp4"));
    }

    public String getBundleFilePath(int generation, StorageType storageType) {
        // Unlike the other generation paths, this one creates no folder.
        return new File(generationDir(generation, storageType), "bundle.zip").getPath();
    }

    public String getManifestFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, "manifest.json");
    }

    public String getTouchesFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getTouchesFileName());
    }

    /** The app's logs. */
    public String getUiFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getLogsFileName());
    }

    public String getNetworkFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getNetworkEventsFileName());
    }

    public String getSystemTracesFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getSystemTracesFileName());
    }

    public String getUserTracesFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getUserTracesFileName());
    }

    public String getSystemEventsFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getSystemEventsFileName());
    }

    /** The library's own log. */
    public String getJalvibexEventsFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getInternalLogsFileName());
    }

    public String getViewTreeFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getViewTreeFileName());
    }

    public String getUserEventsFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getUserEventsFileName());
    }

    public String getCrashFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getCrashFileName());
    }

    public String getScreenshotFilePath(int generation, StorageType storageType) {
        return generationFile(generation, storageType, getScreenshotFileName());
    }

    public String getAttachmentsDirectory(int generation, StorageType storageType) {
        // Creates the generation folder, but not the attachments folder itself.
        return generationFile(generation, storageType, "attachments");
    }

    public boolean hasScreenshot(int generation, StorageType storageType) {
        // Only checks for the file and creates no folder.
        return new File(generationDir(generation, storageType), getScreenshotFileName()).isFile();
    }

    public static String getVideoFileName(String format) {
        return "video." + format;
    }

    public static String getScreenshotFileName() {
        return "screenshot.jpg";
    }

    public static String getTouchesFileName() {
        return "touches.json";
    }

    public static String getSystemTracesFileName() {
        return "system_traces.json";
    }

    public static String getUserTracesFileName() {
        return "user_traces.json";
    }

    public static String getSystemEventsFileName() {
        return "system_events.json";
    }

    public static String getUserEventsFileName() {
        return "user_events.json";
    }

    public static String getLogsFileName() {
        return "logs.json";
    }

    public static String getInternalLogsFileName() {
        return "internal_logs.json";
    }

    public static String getNetworkEventsFileName() {
        return "network.json";
    }

    public static String getViewTreeFileName() {
        return "view_tree.json";
    }

    public static String getCrashFileName() {
        return "crash.json";
    }
}
