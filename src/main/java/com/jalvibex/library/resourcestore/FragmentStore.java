package com.jalvibex.library.resourcestore;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Where the library keeps its files, under the app's files folder: the event files of each
 * fragment (a session id or a fragment key names the folder), the internal logs and the native
 * crash files.
 */
public class FragmentStore {

    private final File root;
    private volatile String currentInternalLogName;
    private volatile List<String> uploadingInternalLogs;

    public FragmentStore(Context context) {
        root = new File(context.getFilesDir(), "jalvibex");
    }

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
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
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

}
