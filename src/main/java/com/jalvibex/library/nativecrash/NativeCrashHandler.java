/*
 * Uploads native crash reports written during an earlier run and prepares the current run to
 * record one. Non-empty files in the native-crashes folder are reports, and each is uploaded and
 * then deleted. One empty file is kept or created as the target the interceptor writes to. The
 * optional interceptor class is loaded and initialized by reflection; it and its two looked-up
 * methods are static state shared under lock, so the query methods do nothing until
 * startInterception has succeeded.
 */
package com.jalvibex.library.nativecrash;

import android.text.TextUtils;
import android.util.Log;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileUtils2;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.TimeUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class NativeCrashHandler {

    private static final String TAG = "a";
    private static final Object lock = new Object();
    /**
     * Set after the first failed ndkCrashed call; from then on hasGotSignal returns false without
     * calling the interceptor again.
     */
    private static boolean gotSignalFailed = false;
    private static Method gotSignalMethod;
    private static Method setJavaCodeFinishedMethod;
    /**
     * Stays null when the interceptor class or its native code can't be loaded, which makes both
     * query methods no-ops.
     */
    private static Object interceptor;

    /**
     * Start NDK crash handler and handle previous crash if needed
     * @param interceptCrashes interception of crashes is started when true
     * @param yourNdkRootPath tag of the warning logged when interception can't be started
     *
     * @return true in case crash was detected
     */
    public static boolean handleNativeCrashes(boolean interceptCrashes, String yourNdkRootPath) {
        try {
            String crashInfoPath = LibraryContext.getInstance().getFragmentStore().getNativeCrashesPath();
            File crashInfoFolder = new File(crashInfoPath);
            // listFiles returns null for a missing or unreadable folder, and uploadCrashFiles
            // treats null as no crash.
            File[] crashFiles = crashInfoFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() > 0;
                }
            });
            boolean uploaded = uploadCrashFiles(crashFiles);
            // Listed after the upload, so the deleted reports are gone and what remains is the
            // zero-length file left by the previous launch.
            File[] emptyCrashFiles = crashInfoFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() == 0;
                }
            });

            String emptyCrashFilePath;
            if (CollectionUtils.isArrayEmpty(emptyCrashFiles)) {
                // First launch, or unexpected case, create empty crash file
                emptyCrashFilePath = FilenameUtils.concat(crashInfoPath, "crashInfo_" + System.currentTimeMillis());
                FileUtils2.createFile(new File(emptyCrashFilePath), true);
            } else {
                // Found empty crash file after previous launch
                emptyCrashFilePath = emptyCrashFiles[0].getPath();
            }

            if (interceptCrashes) {
                startInterception(emptyCrashFilePath, yourNdkRootPath);
            }

            return uploaded;
        } catch (Exception e) {
            Logger.error(TAG, "NativeCrashHandler failed", e);
            return false;
        }
    }

    public static void markJavaCodeFinished() {
        synchronized (lock) {
            // Failures here are only logged, so unlike hasGotSignal, later calls keep trying.
            if (interceptor != null && setJavaCodeFinishedMethod != null) {
                try {
                    setJavaCodeFinishedMethod.invoke(interceptor);
                } catch (Exception | UnsatisfiedLinkError e) {
                    Logger.error(TAG, "Failed to call setJavaCodeFinishedRecording() method", e);
                }
            }
        }
    }

    public static boolean hasGotSignal() {
        synchronized (lock) {
            if (interceptor != null && gotSignalMethod != null && !gotSignalFailed) {
                try {
                    return (Boolean) gotSignalMethod.invoke(interceptor);
                } catch (Exception | UnsatisfiedLinkError e) {
                    Logger.error(TAG, "Failed to call gotSignal() method", e);
                    gotSignalFailed = true;
                }
            }

            return false;
        }
    }

    private static boolean uploadCrashFiles(final File crashFiles[]) {
        if (crashFiles == null) {
            return false;
        }

        // Orders the reports by last-modified time through TimeUtils.compare before uploading.
        Arrays.sort(crashFiles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return TimeUtils.compare(((File) o1).lastModified(), ((File) o2).lastModified());
            }
        });

        boolean crashHappened = false;
        for (int i = 0; i < crashFiles.length; i++) {
            final File crashFile = crashFiles[i];
            List<String> lines;

            try {
                // A file that can't be read is skipped but not deleted, so it is tried again on
                // the next launch.
                lines = FileUtils.readLines(crashFile, Charset.defaultCharset());
            } catch (IOException e) {
                Logger.error(TAG, "Failed to read crash file with path: " + crashFile.getPath(), e);
                continue;
            }

            if (CollectionUtils.isListEmpty(lines)) {
                // Crash info is empty
                Logger.warn(TAG, "Got empty crash info from crash file with path: " + crashFile.getPath());
            } else {
                crashHappened = true;
                CrashInfo crashInfo = new CrashInfo();
                crashInfo.isNdkCrash = true;
                crashInfo.uuid = LibraryContext.getInstance().getUuid();
                crashInfo.timestamp = System.currentTimeMillis();

                // The title is "Native crash: " plus the first line; the body is every line joined
                // with newlines.
                SendBundleInfo info = new SendBundleInfo(
                        LibraryContext.getInstance().getSessionId(),
                        "Native crash: " + lines.get(0),
                        TextUtils.join("\n", lines),
                        LibraryContext.getInstance().getDeviceInfoProvider().getDeviceInfo());

                info.Type = IssueType.Error;
                info.CrashInfo = crashInfo;
                info.Email = LibraryContext.getInstance().getUserEmail();

                // The flag is true only for the file at the last index of the sorted array, so it
                // follows array position rather than the number of uploads made.
                JalvibexInternalAdapter.uploadNativeCrash(info, i == crashFiles.length - 1);

                // Deleting keeps a report from being sent twice; a file that fails to delete is
                // still non-empty and is uploaded again on the next launch.
                if (!FileUtils2.deleteFile(crashFile)) {
                    Logger.warn(TAG, "Failed to remove native crash file with path: " + crashFile.getPath());
                }
            }
        }

        return crashHappened;
    }

    private static void startInterception(String emptyCrashFilePath, String yourNdkRootPath) {
        try {
            // Loading by name keeps the interceptor optional: a missing class or an
            // UnsatisfiedLinkError lands in the catch below.
            Class interceptorClass = Class.forName("com.jalvibex.library.ndk.NativeCrashInterceptor");
            synchronized (lock) {
                // The instance is stored before initialize runs, so if initialize or a lookup
                // throws, interceptor is set while the method fields keep their earlier values.
                interceptor = interceptorClass.newInstance();
                Method initializeMethod = interceptorClass.getMethod("initialize", String.class, boolean.class);
                initializeMethod.invoke(interceptor, emptyCrashFilePath, Logger.debugEnabled);
                gotSignalMethod = interceptorClass.getMethod("ndkCrashed");
                setJavaCodeFinishedMethod = interceptorClass.getMethod("setJavaCodeFinishedRecording");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            // Warns under the caller's tag on the platform log, and again through the library
            // logger.
            Log.w(
                    yourNdkRootPath,
                    "Can't start NDK crashes interception. Is \"jalvibex-android-ndk\" library added to the app's dependency list?");
            Logger.warn(TAG, "Can't start NDK crashes interception. Is \"jalvibex-android-ndk\" library added to the app's dependency list?");
        }
    }
}
