/*
 * Routes each kind of recorded event to its own file-backed buffer and later writes each kind out
 * to an upload file. Most add methods first read the disk memory level from LibraryContext and
 * drop the event unless the level is normal; internal logs and system general events are dropped
 * only at Critical. The stores in the writers map are opened, capped, saved and flushed together
 * per session, while the internal log writer stays outside the map and is rotated on its own.
 * Upload methods turn the given ids into per-category file paths through the FragmentStore before
 * reading.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.EventSource;
import com.jalvibex.library.events.TraceSource;
import com.jalvibex.library.events.pipeline.EventCollector;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class EventRecorder {
    private static final String TAG = "b";

    /**
     * Holds every store except internalLogs, keyed by category. openAll, updateMaxTimestamp,
     * saveAll and closeAll go over these ten entries in HashMap order, which is unspecified.
     */
    private final HashMap<EventCategory, FileBackedStore> writers = new HashMap<>();

    private final TraceBuffer systemTraces = new TraceBuffer();
    private final TraceBuffer userTraces = new TraceBuffer();
    private final TouchBuffer touchEvents = new TouchBuffer();
    private final GeneralEventBuffer systemGeneralEvents = new GeneralEventBuffer();
    private final GeneralEventBuffer userGeneralEvents = new GeneralEventBuffer();
    private final LogWriter logs = new LogWriter();
    private final NetworkEventWriter networkEvents = new NetworkEventWriter();
    /**
     * A second instance of the same writer type keeps supplements in their own files, resolved
     * through the NetworkEventsSupplements category.
     */
    private final NetworkEventWriter networkSupplements = new NetworkEventWriter();
    private final SkipFrameBuffer skippedFrames = new SkipFrameBuffer();
    private final InternalLogWriter internalLogs = new InternalLogWriter();
    private final ViewTreeBuffer viewTree = new ViewTreeBuffer();

    public EventRecorder() {
        writers.put(EventCategory.SystemTraces, systemTraces);
        writers.put(EventCategory.UserTraces, userTraces);
        writers.put(EventCategory.TouchEvents, touchEvents);
        writers.put(EventCategory.SystemGeneralEvents, systemGeneralEvents);
        writers.put(EventCategory.UserGeneralEvents, userGeneralEvents);
        writers.put(EventCategory.Logs, logs);
        writers.put(EventCategory.NetworkEvents, networkEvents);
        writers.put(EventCategory.NetworkEventsSupplements, networkSupplements);
        writers.put(EventCategory.SkippedFrames, skippedFrames);
        writers.put(EventCategory.ViewTree, viewTree);

        addDefaultTraces();
    }

    public void addNetworkEvent(NetworkEvent e) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return;
        }
        
        // Copies no_body_reason from the custom part onto the event itself before the event is
        // stored.
        if (e.custom != null) {
            e.no_body_reason = e.custom.no_body_reason;
        }

        // Supplements and primary events go to separate stores and separate files, and
        // uploadNetworkEvents brings them together again.
        if (e.isSupplement) {
            networkSupplements.addEvent(e, false);
        } else {
            networkEvents.addEvent(e, false);
        }
    }

    public void uploadNetworkEvents(List<String> paths, long timestampMin, String filePath) throws IOException {
        final EventCollector<NetworkEvent> collector = new EventCollector<>();

        // These must be resolved from the raw ids before paths is reassigned below. Resolving them
        // afterwards would build supplement paths from network-event paths that were already
        // resolved.
        final List<String> supplementPaths = resolvePaths(EventCategory.NetworkEventsSupplements, paths);

        // Supplements are read with the same timestampMin into the collector's list. That list is
        // then passed to the primary upload, where it becomes an EventSubset transformer.
        networkSupplements.readEvents(supplementPaths, timestampMin, collector);

        paths = resolvePaths(EventCategory.NetworkEvents, paths);

        networkEvents.uploadNetworkEvents(paths, timestampMin, filePath, collector.getEvents());
    }

    public void addLog(final String message) {
        addLogWithLevel(message, null);
    }

    public void addLogWithLevel(final String message, JalvibexLogLevel level) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return;
        }
        
        // When no level is given, logs.currentEvents() supplies one, which is Info.
        if (level == null) {
            level = logs.currentEvents();
        }

        // The level is stored as its integer value rather than as the enum.
        logs.addEvent(new LogEvent().withLevel(level.getIntValue()).withMessage(message), false);
    }

    public void addLogs(final List<LogEvent> localLogs) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return;
        }
        
        logs.addEvents(localLogs);
    }

    public void addLogEvent(final LogEvent logevent) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return;
        }
        
        logs.addEvent(logevent, false);
    }

    public void addInternalLog(InternalLogEvent e) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        // Only Critical drops internal logs, while app logs need a normal level.
        if(diskMemoryLevel == DiskMemoryLevel.Critical) {
            return;
        }

        internalLogs.addEvent(e, true);
    }

    public void uploadLogs(List<String> paths, long timestampMin, String filePath) throws IOException {
        paths = resolvePaths(EventCategory.Logs, paths);

        logs.uploadLogs(paths, timestampMin, filePath);
    }

    /**
     * Writes every internal log file the fragment store lists into filePath and returns whether
     * any kept message mentions an exception or error. If any step throws, filePath is overwritten
     * with a fallback that holds one entry, and the method returns false.
     */
    public boolean writeInternalLogs(String filePath) throws IOException {
        final InternalLogFile artifact = new InternalLogFile();

        artifact.version = 1;
        artifact.logs = new ArrayList<>();

        InternalLogEvent mergedLog;

        try {
            final List<String> filePaths = toPaths(LibraryContext.getInstance().getFragmentStore().getInternalLogFiles(true));

            LibraryContext.getInstance().getFragmentStore().setUploadingInternalLogs(filePaths);

            final InternalLogWriter.ErrorTracker tracker = new InternalLogWriter.ErrorTracker();

            // writes all internal logs into one size-limited file while checking them for errors

            internalLogs.uploadInternalLogs(filePaths, 0, filePath, tracker);

            return tracker.hasErrors();
        } catch (Exception e) {
            mergedLog = Logger.error(TAG, "Failed to get internal log for sending", e);

            // A null from Logger.error is replaced by an empty event, so the fallback always holds
            // exactly one entry.
            mergedLog = mergedLog != null ? mergedLog : new InternalLogEvent();

            artifact.logs.add(mergedLog);

            final String text = JsonUtils.serialize(artifact.toJsonObject());

            // append is false, so this replaces whatever filePath already held.
            FileUtils.write(new File(filePath), text, Charset.defaultCharset(), false);
        }

        return false;
    }

    public void addSystemGeneralEvent(GeneralEvent event, boolean isLimited) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        // Only Critical drops system general events. isLimited is passed to the buffer unchanged.
        if(diskMemoryLevel == DiskMemoryLevel.Critical) {
            return;
        }

        systemGeneralEvents.addEvent(event, isLimited);
    }

    public void uploadSystemGeneralEvents(List<String> paths, long timestampMin, String output) throws IOException {
        paths = resolvePaths(EventCategory.SystemGeneralEvents, paths);
        
        systemGeneralEvents.writeEvents(paths, timestampMin, output);
    }

    public void uploadUserGeneralEvents(List<String> paths, long timestampMin, String output) throws IOException {
        paths = resolvePaths(EventCategory.UserGeneralEvents, paths);
        
        userGeneralEvents.writeEvents(paths, timestampMin, output);
    }

    public void addUserGeneralEvent(GeneralEvent event) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return;
        }
        
        // Parameter values are replaced in place unless they are null, Boolean, String, or text
        // that parses as a number. Other values become what JsonUtils.serializeValue returns. For
        // example, an Integer 5 stays as it is, because "5" is numeric.
        if (event != null && event.params != null) {
            for (Map.Entry e : event.params.entrySet()) {
                if (e.getValue() == null ||
                        e.getValue() instanceof Boolean ||
                        e.getValue() instanceof String ||
                        NumberUtils.isNumber(e.getValue().toString())) {
                    continue;
                }

                e.setValue(JsonUtils.serializeValue(e.getValue(), false));
            }
        }

        userGeneralEvents.addEvent(event, true);
    }

    public boolean addTrace(String name, final TraceEvent event) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return false;
        }
        
        // Names that start with three underscores and are longer than that go to the system traces
        // with the prefix removed, so "___cpu" sets "cpu". A bare "___" or any other name becomes
        // a user trace.
        if (name != null && name.startsWith("___") && name.length() > 3) {
            name = name.substring(3);

            return addSystemTrace(name, event);
        } else {
            return userTraces.setValue(name, event);
        }
    }

    public void uploadUserTraces(List<String> paths, long timestampMin, String output) throws IOException {
        paths = resolvePaths(EventCategory.UserTraces, paths);

        userTraces.writeTraces(paths, timestampMin, output);
    }

    /**
     * Reads only system traces, so user trace names set through addTrace are not found here.
     */
    public Object getTrace(String name) {
        return systemTraces.getLatestValue(name);
    }

    public boolean addSystemTrace(String name, TraceEvent event) {
        // At Critical, every system trace except "disk_memory_level" is only passed to the value
        // listener and not stored. That one trace is still stored at Critical.
        if(!"disk_memory_level".equals(name)) {
            if(LibraryContext.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
                systemTraces.notifyValueListener(name, event);

                return false;
            }
        }

        fixXamarinViewTrace(name, event);

        return systemTraces.setValue(name, event);
    }

    /**
     * Applies only when the platform equals "xamarin" ignoring case, and only to a String value of
     * the "view" trace. It keeps what follows the last dot, so "App.Pages.MainPage" becomes
     * "MainPage". A value with no dot, or one ending in a dot, is left unchanged. The event is
     * changed in place.
     */
    private static void fixXamarinViewTrace(final String name, final TraceEvent event) {
        if ("xamarin".equalsIgnoreCase(LibraryContext.getInstance().getPlatform()) && "view".equals(name) && event != null &&
                event.value instanceof String) {
            final String value = (String) event.value;
            final int idx = value.lastIndexOf('.');

            if (idx >= 0 && (idx + 1) < value.length()) {
                event.value = value.substring(idx + 1);
            }
        }
    }

    public void uploadSystemTraces(List<String> paths, long timestampMin, String output) throws IOException {
        paths = resolvePaths(EventCategory.SystemTraces, paths);

        systemTraces.writeTraces(paths, timestampMin, output);
    }

    public void addEventSource(final EventSource source) {
        systemTraces.setValueListener(source);
    }

    public long getSystemTracesSize(List<String> paths) throws IOException {
        paths = resolvePaths(EventCategory.SystemTraces, paths);

        return systemTraces.findLastTimestamp(paths);
    }

    /**
     * Caps every mapped store, and isWithinLimit then refuses events whose timestamp is above this
     * value. internalLogs is not in the map, so this leaves it untouched.
     */
    public void updateMaxTimestamp(final long timestamp) {
        for (FileBackedStore store : writers.values()) {
            store.setMaxTimestamp(timestamp);
        }
    }

    /**
     * Starts every mapped store on the file the FragmentStore gives for this session and category.
     * All stores get the same timestamp and deflate flag, and tmpStorage is always true here.
     */
    public void openAll(String sessionId, final long timestamp, boolean deflate) {
        final boolean tmpStorage = true;
        final FragmentStore fragmentStore = LibraryContext.getInstance().getFragmentStore();

        for (Map.Entry<EventCategory, FileBackedStore> entry : writers.entrySet()) {
            final String path = EventCategory.resolvePath(entry.getKey(), fragmentStore, sessionId);

            entry.getValue().start(path, timestamp, deflate, tmpStorage);
        }
    }

    /**
     * Names the new internal log file after the current time in milliseconds. The name is recorded
     * in the fragment store only when start succeeds. start also resets the writer's per-file
     * message count to zero.
     */
    public void rotateInternalLog(boolean backup) {
        final String dst = LibraryContext.getInstance().getFragmentStore()
                .getNewInternalLogPath(String.valueOf(System.currentTimeMillis()));

        if (internalLogs.start(dst, null, true, backup)) {
            final String name = FilenameUtils.getName(dst);

            LibraryContext.getInstance().getFragmentStore().setCurrentInternalLogName(name);
        }
    }

    /**
     * Compares only file names, ignoring directories, with the internal log writer's current path.
     */
    public boolean isCurrentLogFile(final String fileName) {
        if (internalLogs == null) {
            return false;
        }

        final String diskName = internalLogs.getFilePath();

        return diskName != null && ObjectUtils.equals(FilenameUtils.getName(diskName), fileName);
    }

    /**
     * Flushes only the stores in the map, so the internal log writer is not flushed here.
     */
    public void closeAll() {
        for (FileBackedStore writer : writers.values()) {
            writer.flush();
        }
    }

    /** On the executor: what the stores hold goes to their open files, which stay open. */
    public void saveAll() {
        for (FileBackedStore writer : writers.values()) {
            writer.save();
        }
    }

    public void addTouchEvent(TouchEvent e) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return;
        }
        
        touchEvents.addEvent(e, false);
    }

    public void addViewTree(ViewTreeEvent e) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return;
        }
        
        viewTree.addViewTree(e, false);
    }

    public void uploadSkippedFramesAndTouches(List<String> paths, long timestampMin, String filePath) throws IOException {
        // Skip frames are loaded before touches because saveTouches takes them. Both use the same
        // timestampMin.
        final List<SkipFrameEvent> frames = skippedFrames.loadSkipFrames(resolvePaths(EventCategory.SkippedFrames, paths),
                timestampMin);

        touchEvents.saveTouches(resolvePaths(EventCategory.TouchEvents, paths), timestampMin, filePath, frames);
    }

    public void uploadViewTree(List<String> paths, long timestampMin, String filePath) throws IOException {
        viewTree.waitForSubmit();

        viewTree.writeViewTrees(resolvePaths(EventCategory.ViewTree, paths), timestampMin, filePath);
    }

    public void addTraceSource(TraceSource source) {
        systemTraces.setTraceListener(source);
    }

    /** A video fragment starts; the recording's first one opens its span with a synthetic start. */
    public void onFragmentStarted(String fragmentPath, long timestamp, boolean isFirstFragment) {
        // The synthetic Start goes through addSkipFrame, so like any other skip frame it is
        // dropped when the disk memory level is not normal.
        if (isFirstFragment) {
            addSkipFrame(new SkipFrameEvent(timestamp, SkipFrameEvent.Type.Start).withIsSynthetic(true));
        }
    }

    /** The recording stopped: no event after it goes with its fragments. */
    public void onRecordingStopped(long timestamp) {
        updateMaxTimestamp(timestamp);
    }

    public void addSkipFrame(SkipFrameEvent e) {
        final DiskMemoryLevel diskMemoryLevel = LibraryContext.getInstance().getDiskMemoryLevel();

        if(!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
            return;
        }
        
        skippedFrames.addEvent(e, false);
    }

    /**
     * Keeps the array's order and uses the paths that File.getPath returns.
     */
    private List<String> toPaths(final File[] filesArray) {
        final List<String> filesList = new ArrayList<>(filesArray.length);

        for (File file : filesArray) {
            filesList.add(file.getPath());
        }

        return filesList;
    }

    /**
     * Maps each id to this category's file path through the FragmentStore, keeping the list's
     * order and size. The same ids therefore give parallel lists for different categories.
     */
    private List<String> resolvePaths(EventCategory category, List<String> paths) {
        final FragmentStore fragmentStore = LibraryContext.getInstance().getFragmentStore();
        final List<String> result = new ArrayList<>(paths.size());

        for (int i = 0; i < paths.size(); ++i) {
            result.add(EventCategory.resolvePath(category, fragmentStore, paths.get(i)));
        }

        return result;
    }

    /**
     * Registers ten system traces with fixed types: view, network and app_state as strings, and
     * cpu, app_cpu, ram_mem_system_free, disk_mem_free, sd_card_total, sd_card_free and
     * orientation as numbers.
     */
    private void addDefaultTraces() {
        Trace trace = new Trace().withType(Trace.Type.String.toString()).withName("view");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName(
                "cpu");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName(
                "app_cpu");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName(
                "ram_mem_system_free");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName(
                "disk_mem_free");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName(
                "sd_card_total");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName(
                "sd_card_free");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.String.toString()).withName(
                "network");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.String.toString()).withName(
                "app_state");

        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName(
                "orientation");

        systemTraces.addTrace(trace);
    }

    /**
     * toString returns the lowercase value given to each constant, such as "paused".
     */
    public enum ActivityState {
        Paused("paused"),
        Active("active");

        private String value;

        ActivityState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum AppState {
        Foreground("foreground"),
        Background("background");

        private String value;

        AppState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Matching is case-sensitive against the lowercase values. "background" gives Background,
         * while "Background", null or any other text gives null.
         */
        public static AppState fromValue(String text) {
            for (AppState b : AppState.values()) {
                if (b.toString().equals(text)) {
                    return b;
                }
            }

            return null;
        }
    }

    /**
     * Selects which FragmentStore path getter resolvePath uses. InternalLogs has a getter but no
     * store in the writers map.
     */
    private enum EventCategory {
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents,
        NetworkEventsSupplements,
        SkippedFrames,
        ViewTree;

        /**
         * The third argument is one entry of the caller's paths list, passed unchanged to the
         * matching FragmentStore getter.
         */
        public static String resolvePath(EventCategory type, final FragmentStore store, final String timestamp) {
            switch (type) {
                case UserTraces:
                    return store.getUserTracesPath(timestamp);
                case SystemTraces:
                    return store.getSystemTracesPath(timestamp);
                case TouchEvents:
                    return store.getTouchEventsPath(timestamp);
                case UserGeneralEvents:
                    return store.getUserGeneralEventsPath(timestamp);
                case SystemGeneralEvents:
                    return store.getSystemGeneralEventsPath(timestamp);
                case Logs:
                    return store.getLogsPath(timestamp);
                case InternalLogs:
                    return store.getInternalLogsPath(timestamp);
                case NetworkEvents:
                    return store.getNetworkEventsPath(timestamp);
                case NetworkEventsSupplements:
                    return store.getNetworkEventsSupplementsPath(timestamp);
                case SkippedFrames:
                    return store.getSkippedFramesPath(timestamp);
                case ViewTree:
                    return store.getViewTreePath(timestamp);
                default:
                    return null;
            }
        }
    }
}
