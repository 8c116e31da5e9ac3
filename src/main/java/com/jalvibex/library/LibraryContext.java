/*
 * Holds the library's single running state: the token and platform, the stores, the event
 * recorder, the trace generator, the touch overlay and the list of video fragments, all made by
 * start and reached through getInstance. start wires these parts to the Application's activity
 * lifecycle callbacks, and stop removes them again and closes the event files and the screen
 * capture. Reports pass through queueReport, which flushes the recorder on the single-thread
 * executor, stores the report under captureLock and adds a generation. sendReports then runs a
 * PrepareAndSendBundleTask over a snapshot of the generations and drops each one that completes.
 */
package com.jalvibex.library;

import android.app.Application;
import android.content.Context;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.ActivityTracker;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.SystemTraceGenerator;
import com.jalvibex.library.events.storage.EventRecorder;
import com.jalvibex.library.events.touch.TouchOverlay;
import com.jalvibex.library.nativecrash.NativeCrashHandler;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.resourcestore.ResourceStateStore;
import com.jalvibex.library.resourcestore.migration.PreferencesMigrator;
import com.jalvibex.library.screencapture.ScreenCapture;
import com.jalvibex.library.send.JalvibexSession;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendBundleListener;
import com.jalvibex.library.task.bundle.PrepareAndSendBundleTask;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.views.ViewMaskTracker;
import com.jalvibex.library.webview.WebViewInjector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The running library: its settings, its stores and its parts, made once by {@link Jalvibex}.
 */
public class LibraryContext {

    /**
     * Free space below 10 MiB counts as Critical and below 100 MiB as Low; see getDiskMemoryLevel.
     */
    private static final long CRITICAL_DISK_BYTES = 10L * 1024 * 1024;
    private static final long LOW_DISK_BYTES = 100L * 1024 * 1024;

    /**
     * Volatile so that readers of getInstance see the context published by start without taking
     * its lock; only a later start replaces it, and nothing clears it.
     */
    private static volatile LibraryContext instance;

    /** The library's own screens, which are neither recorded nor masked. */
    public static final Set<Class<?>> excludedActivityClasses = new HashSet<>(Arrays.<Class<?>>asList(
            RequestPermissionsActivity.class, SendBundleActivity.class, FeedbackActivity.class, EditScreenshotActivity.class));

    /** The first API whose windows can be copied pixel by pixel (PixelCopy of a window). */
    public static final int PIXEL_COPY_MIN_SDK = 26;

    /** The app's windows as the touch overlay sees them. */
    public final JalvibexState windowStateTracker = new JalvibexState();

    private final Application application;
    private final String appToken;
    private final String platform;
    private final Options options = new Options();
    /** One thread, so the writes of each event file keep their order. */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Separate from executor, so work scheduled here does not queue behind the event-file writes.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ResourceStateStore resourceStateStore;
    private final FragmentStore fragmentStore;
    private final DeviceInfoProvider deviceInfoProvider;
    private static final String TAG = "LibraryContext";

    /** The reports not yet sent, by generation. */
    private final List<GenerationInfo> generations = new ArrayList<>();
    /** Crash signatures the server asked not to send again. */
    private final Set<String> droppedCrashSignatures = new HashSet<>();
    private final WindowSettings windowSettings = new WindowSettings();
    private final WebViewInjector webViewBridge = new WebViewInjector();
    private final ViewMaskTracker viewMaskTracker = new ViewMaskTracker(windowStateTracker);
    private final ActivityTracker activityTracker = new ActivityTracker();
    /** Held while a frame is taken and while it is written, so a stop waits for both; one for the
     *  process, as the screen capture is. */
    private static final ReentrantLock captureLock = new ReentrantLock();
    /**
     * Starts as None and changes only through setNoVideoReason.
     */
    private volatile NoVideoReason noVideoReason = NoVideoReason.None;
    private volatile Long pausedTimestamp;
    private volatile boolean firstFragment = true;
    private volatile boolean segmentActive;
    /**
     * Set by stop and never reset; a new start makes a new context, so the flag belongs to one
     * session.
     */
    private volatile boolean stopRequested;
    /** The video fragments that the screen capture records for the next report. */
    private final PersistentCompositeVideoInfo videoInfo = new PersistentCompositeVideoInfo();
    /**
     * Makes ScreenCapture.start run once per context, and lets stop call ScreenCapture.stop only
     * when a capture was started.
     */
    private volatile boolean screenCaptureStarted;
    /** The screen capture needs a screen: it starts with the first of the app's that resumes. */
    private final ActivityEventListener screenCaptureStarter = new ActivityEventListener() {
        @Override
        public void onActivityResumed(android.app.Activity activity) {
            // Skips the library's own screens and any resume after stop cleared recording; for
            // example, a SendBundleActivity that resumes first does not start the capture.
            if (!screenCaptureStarted && recording && !excludedActivityClasses.contains(activity.getClass())) {
                screenCaptureStarted = true;
                ScreenCapture.getInstance().start(activity, videoInfo, recordingSettings.getVideoMode());
            }
        }
    };
    /**
     * Written by start after the constructor has run; volatile so that threads reading them later
     * through the getters see those values.
     */
    private volatile RecordingSettings recordingSettings;
    private volatile EventRecorder eventRecorder;
    private volatile SystemTraceGenerator systemGenerator;
    private volatile TouchOverlay touchOverlay;
    private volatile String sessionId;
    private volatile String userEmail;
    /**
     * Turns true at the end of start and false in stop; shouldSkipTouches and screenCaptureStarter
     * read it.
     */
    private volatile boolean recording;
    /**
     * Set only by kill; once it is true, sendReports gives null.
     */
    private volatile boolean killed;

    /**
     * Makes only the stores; the recorder, the settings and the overlay are set by start after
     * instance has been assigned.
     */
    private LibraryContext(Application application, String appToken, String platform) {
        this.application = application;
        this.appToken = appToken;
        this.platform = platform;
        resourceStateStore = new ResourceStateStore(application);
        fragmentStore = new FragmentStore(application);
        deviceInfoProvider = new DeviceInfoProvider(application);
    }

    /**
     * Null until the first start; callers such as Jalvibex.stop check for that.
     */
    public static LibraryContext getInstance() {
        return instance;
    }

    /**
     * Makes the library's context and starts a session: the preferences are migrated, the event
     * files of the session opened, the touch overlay registered for the app's activities and
     * started, and the native-crash files of earlier runs picked up.
     */
    static synchronized LibraryContext start(Application application, String appToken, String platform) {
        // The same Application returns the running context, so a repeated start with another token
        // or platform keeps the first ones.
        if (instance != null && instance.application == application) {
            return instance;
        }

        // A new Application is a new run of the app (a host that makes one after another).
        if (instance != null) {
            // The old context's listeners are removed and its event files closed before the new
            // context takes over.
            instance.stop();
        }

        final LibraryContext context = new LibraryContext(application, appToken, platform);
        // Published before the steps below, so a getInstance made in the meantime can see
        // eventRecorder, touchOverlay or recordingSettings still null.
        instance = context;
        // Drops any session response the server gave to a previous context.
        JalvibexSession.getInstance().setCreateSessionResponse(null);

        // The last argument is true when the store already has a preferences name.
        PreferencesMigrator.migratePreferences(application, context.resourceStateStore, context.resourceStateStore.getPreferencesName() != null);

        context.eventRecorder = new EventRecorder();
        context.systemGenerator = new SystemTraceGenerator(context.eventRecorder);
        // The system trace generator is built on the recorder and also registered with it as a
        // trace source.
        context.eventRecorder.addTraceSource(context.systemGenerator);
        // A fresh random id on each start, shared by the recording settings and the event files.
        context.sessionId = UUID.randomUUID().toString();
        context.recordingSettings = new RecordingSettings(context.sessionId, InternalVideoMode.V1);
        // The internal log is rotated before openAll opens this session's files, stamped with the
        // current time.
        context.eventRecorder.rotateInternalLog(false);
        context.eventRecorder.openAll(context.sessionId, System.currentTimeMillis(), false);

        // Callbacks run in the order they were registered, so the trackers and the overlay see
        // each activity before screenCaptureStarter, which is registered last.
        application.registerActivityLifecycleCallbacks(context.activityTracker);
        application.registerActivityLifecycleCallbacks(context.windowSettings);
        application.registerActivityLifecycleCallbacks(context.webViewBridge.getLifecycleListener());
        context.touchOverlay = new TouchOverlay();
        application.registerActivityLifecycleCallbacks(context.touchOverlay);
        application.registerActivityLifecycleCallbacks(ScreenCapture.getInstance().getLifecycleCallbacks());
        application.registerActivityLifecycleCallbacks(context.screenCaptureStarter);
        context.touchOverlay.start();
        // recording turns true only after every listener is registered and the overlay has
        // started.
        context.recording = true;

        NativeCrashHandler.handleNativeCrashes(true, Jalvibex.LOG_TAG);

        return context;
    }

    /** Stops recording: touches are no longer taken and the event files are closed. */
    void stop() {
        // recording goes false first, so touches are skipped and the capture starter ignores
        // resumes while the listeners are being removed.
        recording = false;
        stopRequested = true;
        application.unregisterActivityLifecycleCallbacks(activityTracker);
        application.unregisterActivityLifecycleCallbacks(screenCaptureStarter);
        application.unregisterActivityLifecycleCallbacks(ScreenCapture.getInstance().getLifecycleCallbacks());
        if (screenCaptureStarted) {
            ScreenCapture.getInstance().stop(false);
        }
        application.unregisterActivityLifecycleCallbacks(touchOverlay);
        application.unregisterActivityLifecycleCallbacks(webViewBridge.getLifecycleListener());
        application.unregisterActivityLifecycleCallbacks(windowSettings);
        touchOverlay.stop();
        // The event files close last, after every listener is unregistered and the overlay has
        // stopped.
        eventRecorder.closeAll();
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public ReentrantLock getCaptureLock() {
        return captureLock;
    }

    public PersistentCompositeVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public ScreenCapture getScreenCapture() {
        return ScreenCapture.getInstance();
    }

    public NoVideoReason getNoVideoReason() {
        return noVideoReason;
    }

    public void setNoVideoReason(NoVideoReason noVideoReason) {
        this.noVideoReason = noVideoReason;
    }

    /** When the video was paused (a paused frame opened the recording), or null. */
    public void setPausedTimestamp(Long pausedTimestamp) {
        this.pausedTimestamp = pausedTimestamp;
    }

    public void setFirstFragment(boolean firstFragment) {
        this.firstFragment = firstFragment;
    }

    public void setSegmentActive(boolean segmentActive) {
        this.segmentActive = segmentActive;
    }

    /** The library was asked to stop for good (the projection's service then ends, not pauses). */
    public boolean isStopRequested() {
        return stopRequested;
    }

    /** Without video a single frame of the screen is kept for the report. */
    public boolean isSingleFrameCaptureEnabled() {
        return options.singleFrameCaptureEnabled;
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean isPlatform(String name) {
        return name.equalsIgnoreCase(platform);
    }

    public Options getOptions() {
        return options;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public EventRecorder getEventRecorder() {
        return eventRecorder;
    }

    public FragmentStore getFragmentStore() {
        return fragmentStore;
    }

    public ResourceStateStore getResourceStateStore() {
        return resourceStateStore;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    public WindowSettings getWindowSettings() {
        return windowSettings;
    }

    public WebViewInjector getWebViewBridge() {
        return webViewBridge;
    }

    public ViewMaskTracker getViewMaskTracker() {
        return viewMaskTracker;
    }

    public RecordingSettings getRecordingSettings() {
        return recordingSettings;
    }

    /** The longest request or response body that the web views' script records. */
    public int getMaxBodyDataLength() {
        return options.maxBodyDataLength;
    }

    public SystemTraceGenerator getSystemGenerator() {
        return systemGenerator;
    }

    public TouchOverlay getTouchOverlay() {
        return touchOverlay;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The id of this install, made on first use and kept. */
    public synchronized String getUuid() {
        String uuid = resourceStateStore.getUuid();
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            resourceStateStore.setUuid(uuid);
        }
        return uuid;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /** From the room left in the app's files folder. */
    public DiskMemoryLevel getDiskMemoryLevel() {
        final long free = application.getFilesDir().getUsableSpace();
        // For example, 200 MiB free gives Normal, 50 MiB gives Low and 5 MiB gives Critical.
        return free < CRITICAL_DISK_BYTES ? DiskMemoryLevel.Critical : free < LOW_DISK_BYTES ? DiskMemoryLevel.Low : DiskMemoryLevel.Normal;
    }

    /** No touch starts while the recording is stopped. */
    public boolean shouldSkipTouches() {
        return !recording;
    }

    public boolean isWindowPollingDisabled() {
        return options.windowPollingDisabled;
    }

    /** Keeps a report as a new generation to send; sendNow sends what is kept. */
    public void queueReport(SendBundleInfo info, boolean sendNow) {
        // The bundle reads the event files: what the stores hold goes to them first, after the
        // writes already queued.
        fragmentStore.setSaveLastFragmentDataFuture(executor.schedule(eventRecorder::saveAll, 0, TimeUnit.MILLISECONDS));
        // The report takes the video fragments recorded so far, as they stand when it is kept.
        captureLock.lock();
        try {
            // A report that brings no video fragments takes the context's shared list; one that
            // brings its own keeps them.
            if (info.VideoInfo.getEntries().isEmpty()) {
                info.VideoInfo = videoInfo;
            }
            // Stores the report in files and gives back its generation number; an IOException
            // skips adding the generation, so that report is never sent, though sendNow still
            // runs.
            final int generation = fragmentStore.saveSendBundleInfo(info, StorageType.Files);
            // Every read and write of generations takes its lock, because the listener in
            // sendReports also removes from it.
            synchronized (generations) {
                generations.add(new GenerationInfo(generation, StorageType.Files, GenerationInfo.State.FormBundle));
            }
        } catch (IOException e) {
            Logger.error(TAG, "Failed to keep a report", e);
        } finally {
            captureLock.unlock();
        }

        // Runs after captureLock is released, so sending never holds it.
        if (sendNow) {
            sendReports();
        }
    }

    public List<GenerationInfo> getGenerations() {
        synchronized (generations) {
            // A copy, so the send task works on a snapshot while completed generations are removed
            // from the list.
            return new ArrayList<>(generations);
        }
    }

    /**
     * Sends the kept reports in the background: bundles are formed, issues created and bundles
     * uploaded; a report whose generation is cleaned up is done. Null once the server killed the
     * library.
     */
    public PrepareAndSendBundleTask sendReports() {
        // After kill, no task is made.
        if (killed) {
            return null;
        }

        // Reports queued after this snapshot wait for the next sendReports.
        final PrepareAndSendBundleTask task = new PrepareAndSendBundleTask(appToken, getGenerations());
        task.setListener(new SendBundleListener() {
            @Override
            public void onStateChanged(GenerationInfo generationInfo) {
                // Only Complete removes a generation; after an error it stays in the list and the
                // next sendReports takes it again.
                if (generationInfo.BundleState == GenerationInfo.State.Complete) {
                    synchronized (generations) {
                        generations.remove(generationInfo);
                    }
                }
            }

            @Override
            public void onError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable error) {
                Logger.warn(TAG, "Report " + generationInfo.Generation + " not sent: " + error);
            }
        });
        task.execute();
        return task;
    }

    public void addCrashSignatures(List<String> signatures) {
        // A null list is ignored, and duplicates merge in the set.
        if (signatures != null) {
            synchronized (droppedCrashSignatures) {
                droppedCrashSignatures.addAll(signatures);
            }
        }
    }

    /** The server asked the library to end for good: it stops and sends nothing more. */
    public void kill() {
        // Set before stop, so sendReports refuses from the moment kill begins.
        killed = true;
        stop();
    }

    public boolean isKilled() {
        return killed;
    }

    /** What the app chose to record. */
    public static class Options {
        /**
         * Package-private and volatile; the defaults are network monitoring on, window polling on
         * and single-frame capture on.
         */
        volatile boolean networkMonitoringEnabled = true;
        volatile boolean windowPollingDisabled;
        /**
         * 16 * 1024 = 16384 bytes, as getMaxBodyDataLength returns.
         */
        volatile int maxBodyDataLength = 16 * 1024;
        volatile boolean singleFrameCaptureEnabled = true;
        /** Frame pixels per display pixel. */
        volatile float scale = 0.5f;
        /** How long the projection waits for a frame of the display. */
        volatile int frameWaitMs = 100;

        public float getScale() {
            return scale;
        }

        public int getFrameWaitMs() {
            return frameWaitMs;
        }

        public boolean isNetworkMonitoringEnabled() {
            return networkMonitoringEnabled;
        }
    }
}
