package com.jalvibex.library;

import android.app.Application;
import android.content.Context;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.SystemTraceGenerator;
import com.jalvibex.library.events.storage.EventRecorder;
import com.jalvibex.library.events.touch.TouchOverlay;
import com.jalvibex.library.nativecrash.NativeCrashHandler;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.resourcestore.ResourceStateStore;
import com.jalvibex.library.resourcestore.migration.PreferencesMigrator;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.views.ViewMaskTracker;
import com.jalvibex.library.webview.WebViewInjector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The running library: its settings, its stores and its parts, made once by {@link Jalvibex}.
 */
public class LibraryContext {

    private static final long CRITICAL_DISK_BYTES = 10L * 1024 * 1024;
    private static final long LOW_DISK_BYTES = 100L * 1024 * 1024;

    private static volatile LibraryContext instance;

    /** The library's own screens, which are neither recorded nor masked. */
    public static final Set<Class<?>> excludedActivityClasses = new HashSet<>(Arrays.<Class<?>>asList(
            RequestPermissionsActivity.class, SendBundleActivity.class, FeedbackActivity.class, EditScreenshotActivity.class));

    /** The app's windows as the touch overlay sees them. */
    public final JalvibexState windowStateTracker = new JalvibexState();

    private final Application application;
    private final String appToken;
    private final String platform;
    private final Options options = new Options();
    /** One thread, so the writes of each event file keep their order. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ResourceStateStore resourceStateStore;
    private final FragmentStore fragmentStore;
    private final DeviceInfoProvider deviceInfoProvider;
    private final List<SendBundleInfo> pendingReports = new ArrayList<>();
    private final WindowSettings windowSettings = new WindowSettings();
    private final WebViewInjector webViewBridge = new WebViewInjector();
    private final ViewMaskTracker viewMaskTracker = new ViewMaskTracker(windowStateTracker);
    private volatile RecordingSettings recordingSettings;
    private volatile EventRecorder eventRecorder;
    private volatile SystemTraceGenerator systemGenerator;
    private volatile TouchOverlay touchOverlay;
    private volatile String sessionId;
    private volatile String userEmail;
    private volatile boolean recording;

    private LibraryContext(Application application, String appToken, String platform) {
        this.application = application;
        this.appToken = appToken;
        this.platform = platform;
        resourceStateStore = new ResourceStateStore(application);
        fragmentStore = new FragmentStore(application);
        deviceInfoProvider = new DeviceInfoProvider(application);
    }

    public static LibraryContext getInstance() {
        return instance;
    }

    /**
     * Makes the library's context and starts a session: the preferences are migrated, the event
     * files of the session opened, the touch overlay registered for the app's activities and
     * started, and the native-crash files of earlier runs picked up.
     */
    static synchronized LibraryContext start(Application application, String appToken, String platform) {
        if (instance != null && instance.application == application) {
            return instance;
        }

        // A new Application is a new run of the app (a host that makes one after another).
        if (instance != null) {
            instance.stop();
        }

        final LibraryContext context = new LibraryContext(application, appToken, platform);
        instance = context;

        PreferencesMigrator.migratePreferences(application, context.resourceStateStore, context.resourceStateStore.getPreferencesName() != null);

        context.eventRecorder = new EventRecorder();
        context.systemGenerator = new SystemTraceGenerator(context.eventRecorder);
        context.eventRecorder.addTraceSource(context.systemGenerator);
        context.sessionId = UUID.randomUUID().toString();
        context.recordingSettings = new RecordingSettings(context.sessionId, InternalVideoMode.V1);
        context.eventRecorder.rotateInternalLog(false);
        context.eventRecorder.openAll(context.sessionId, System.currentTimeMillis(), false);

        application.registerActivityLifecycleCallbacks(context.windowSettings);
        application.registerActivityLifecycleCallbacks(context.webViewBridge.getLifecycleListener());
        context.touchOverlay = new TouchOverlay();
        application.registerActivityLifecycleCallbacks(context.touchOverlay);
        context.touchOverlay.start();
        context.recording = true;

        NativeCrashHandler.handleNativeCrashes(true, Jalvibex.LOG_TAG);

        return context;
    }

    /** Stops recording: touches are no longer taken and the event files are closed. */
    void stop() {
        recording = false;
        application.unregisterActivityLifecycleCallbacks(touchOverlay);
        application.unregisterActivityLifecycleCallbacks(webViewBridge.getLifecycleListener());
        application.unregisterActivityLifecycleCallbacks(windowSettings);
        touchOverlay.stop();
        eventRecorder.closeAll();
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

    public ExecutorService getExecutor() {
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
        return free < CRITICAL_DISK_BYTES ? DiskMemoryLevel.Critical : free < LOW_DISK_BYTES ? DiskMemoryLevel.Low : DiskMemoryLevel.Normal;
    }

    /** No touch starts while the recording is stopped. */
    public boolean shouldSkipTouches() {
        return !recording;
    }

    public boolean isWindowPollingDisabled() {
        return options.windowPollingDisabled;
    }

    /** Keeps a report to send; sendNow sends what is kept. */
    public void queueReport(SendBundleInfo info, boolean sendNow) {
        synchronized (pendingReports) {
            pendingReports.add(info);
        }
    }

    public List<SendBundleInfo> getPendingReports() {
        synchronized (pendingReports) {
            return new ArrayList<>(pendingReports);
        }
    }

    /** What the app chose to record. */
    public static class Options {
        volatile boolean networkMonitoringEnabled = true;
        volatile boolean windowPollingDisabled;
        volatile int maxBodyDataLength = 16 * 1024;

        public boolean isNetworkMonitoringEnabled() {
            return networkMonitoringEnabled;
        }
    }
}
