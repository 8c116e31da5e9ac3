/*
 * Keeps named trace values during a capture, stores them in a file as length-prefixed serialized
 * batches, and later merges those batches into a JSON export. start and setValue feed events
 * through updateTrace, which fixes a trace's type the first time its name appears, turns other
 * objects into strings, appends the event to the pending traces map and refreshes latestEvents,
 * the last value per name kept across captures. Under the shared lock, submitWrite schedules
 * writes, and writeToFile drains either the snapshot taken by flush or the live map, then
 * serializes outside the lock. On export, loadTraces merges the batches per name, clamps events to
 * timestampMin, removes repeated consecutive values and drops listed single-event traces.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.events.TraceListener;
import com.jalvibex.library.events.TraceValueListener;
import com.jalvibex.library.events.pipeline.JsonWriter2;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.CompareUtils;
import com.jalvibex.library.util.FileUtils2;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ValueHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

class TraceBuffer extends FileBackedStore
{

    private static final String TAG = "j";

    /**
     * Trace names whose value changes are reported to valueListener.
     */
    private static final Set<String> listenedTraceNames;

    /**
     * A trace with one of these names is left out of the export when it holds exactly one event
     * after merging and duplicate removal.
     */
    private static final Set<String> singleEventNames;

    static
    {
        listenedTraceNames = new HashSet<>(Arrays.asList("network", "app_state"));
        singleEventNames = new HashSet<>(Arrays.asList("scaled_density"));
    }

    /**
     * The last accepted event per trace name, kept across captures; the concurrent map lets
     * getLatestValue read it without the lock.
     */
    private final ConcurrentHashMap<String, TraceEvent> latestEvents = new ConcurrentHashMap<>();
    /**
     * Traces collected since the last write, guarded by lock; writeToFile copies and clears it,
     * and flush moves it into flushedTraces.
     */
    private final HashMap<String, Trace> traces = new HashMap<>();
    /**
     * A reused holder through which updateTrace tells setValue whether a listened value changed;
     * it is reset and read only under lock.
     */
    private final ValueHolder<Boolean> changedFlag = new ValueHolder<>();

    private TraceListener traceListener;
    /**
     * Volatile because setValue reads it after releasing the lock.
     */
    private volatile TraceValueListener valueListener;

    /**
     * The snapshot taken by flush for the asynchronous finishFlush; while it is non-null,
     * writeToFile drains it instead of traces.
     */
    private HashMap<String, Trace> flushedTraces;

    /**
     * Orders events by their timestamp field; applyTimestamp sorts with it before it scans for
     * events older than timestampMin.
     */
    private final Comparator<Event> timestampComparator = new Comparator<Event>()
    {
        @Override
        public int compare(Event e1, Event e2)
        {
            return CompareUtils.compare(e1.timestamp, e2.timestamp);
        }
    };

    public TraceBuffer()
    {
    }

    public void setTraceListener(final TraceListener listener)
    {
        this.traceListener = listener;
    }

    public void setValueListener(final TraceValueListener listener)
    {
        this.valueListener = listener;
    }

    /**
     * Replaces any pending trace with the same name, together with its events, and leaves
     * latestEvents untouched.
     */
    public void addTrace(final Trace trace)
    {
        traces.put(trace.name, trace);
    }

    @Override
    public boolean start(final String newCaptureId, final Long timestampOverride, final boolean asyncStart, final boolean reset)
    {
        previousState = null;

        synchronized (lock)
        {
            // A capture that is already running is kept unless reset is set; in that case the call
            // returns false.
            if (!reset && !StringUtils.isNullOrEmpty(captureId))
            {
                return false;
            }

            // Ending the current capture first queues its traces for writing before captureId is
            // replaced; flush returns at once when no capture is active.
            flush();

            captureId = newCaptureId;

            // At the critical disk level the capture starts without any initial values.
            if (LibraryContext.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
                return true;
            }

            // With a traceListener set, the initial values come from it; otherwise the last known
            // value of every trace is replayed, so the new capture begins with the current state.
            if (traceListener != null)
            {
                HashMap<String, TraceEvent> events = traceListener.getTraceEvents();

                // An empty result starts the capture without scheduling a write.
                if (events.size() == 0) {
                    return true;
                }

                for (Map.Entry<String, TraceEvent> traceEvent: events.entrySet()) {
                    if (timestampOverride != null) {
                        // The override is written into the event object itself; in the else branch
                        // these are the same objects held in latestEvents.
                        traceEvent.getValue().timestamp = timestampOverride;
                    }

                    // useEventValue false records the event even when it equals the latest value,
                    // valueChanged false keeps listeners from being notified, and addIfExists true
                    // appends it to the trace.
                    updateTrace(traceEvent.getKey(), traceEvent.getValue(), false, false, true, null);
                }

                submitWrite();
            }
            else {
                for (Map.Entry<String, TraceEvent> traceEvent: latestEvents.entrySet()) {
                    if (timestampOverride != null) {
                        traceEvent.getValue().timestamp = timestampOverride;
                    }

                    updateTrace(traceEvent.getKey(), traceEvent.getValue(), false, false, true, null);
                }

                submitWrite();
            }
        }

        return true;
    }

    @Override
    public void flush()
    {
        synchronized (lock)
        {
            if (captureId == null)
            {
                return;
            }

            // Only a non-empty map replaces the snapshot; otherwise flushedTraces is left as it
            // is.
            if (traces.size() > 0)
            {
                flushedTraces = new HashMap<>(traces);
                traces.clear();
            }

            // finishFlush runs on the shared executor, and flushFuture holds its Future.
            flushFuture = LibraryContext.getInstance().getExecutor().submit(new Runnable()
            {
                @Override
                public void run()
                {
                    finishFlush();
                }
            });

            // With captureId cleared, setValue stops appending events and scheduling writes until
            // the next start, but it still updates latestEvents.
            captureId = null;
        }
    }

    public Object getLatestValue(final String name)
    {
        // Returns null both for an unknown name and for a recorded null value.
        if (!latestEvents.containsKey(name))
        {
            return null;
        }

        return latestEvents.get(name).value;
    }

    /**
     * Returns true only when the value differs from the latest one and a capture is active, and in
     * that case schedules a write. Example: during a capture with a latest network value of
     * "wifi", a new "wifi" event returns false and changes nothing, while "lte" appends the event
     * if isWithinLimit allows, schedules a write, notifies valueListener and returns true.
     */
    public boolean setValue(final String name, final TraceEvent traceEvent)
    {
        if (name == null)
        {
            return false;
        }

        boolean shouldScheduleFlush = false;
        boolean notifyListener = false;

        synchronized (lock)
        {
            // This is reset on every call because updateTrace leaves it untouched when it returns
            // early for an unchanged value.
            changedFlag.value = false;

            // The event is appended only during a capture and within isWithinLimit; outside a
            // capture latestEvents is still updated, so start can replay the value later.
            shouldScheduleFlush = updateTrace(name, traceEvent, true, true, captureId != null && isWithinLimit(traceEvent), changedFlag) && captureId != null;
            notifyListener = changedFlag.value;

            if (shouldScheduleFlush)
            {
                submitWrite();
            }
        }

        // The listener runs after the lock is released and receives valueForListener when it is
        // set, else the value, which updateTrace may already have turned into a JSON string.
        if (notifyListener && valueListener != null)
        {
            valueListener.onValueChanged(name, traceEvent.valueForListener == null ? traceEvent.value : traceEvent.valueForListener);
        }

        return shouldScheduleFlush;
    }

    /**
     * Notifies for listened names whether or not the value changed, passes value rather than
     * valueForListener, and changes no stored state.
     */
    void notifyValueListener(final String name, final TraceEvent traceEvent)
    {
        if (listenedTraceNames.contains(name) && valueListener != null)
        {
            valueListener.onValueChanged(name, traceEvent.value);
        }
    }

    /**
     * Returns false only when useEventValue is set and the value equals the latest one; otherwise
     * it returns true after updating latestEvents. Every caller holds lock, because it changes
     * traces.
     */
    private boolean updateTrace(final String name, final TraceEvent traceEvent, final boolean useEventValue, final boolean valueChanged, final boolean addIfExists, final ValueHolder<Boolean> eventChanged)
    {
        final boolean isExistingTrace = traces.containsKey(name);

        Trace trace;

        boolean requiresSerialization = false;

        // The type is fixed the first time a name appears in the pending map; after writeToFile
        // clears the map, the next event creates the trace again and infers its type anew.
        if (!isExistingTrace)
        {
            trace = new Trace().withName(name);

            if (traceEvent.value == null)
            {
                trace.type = Trace.Type.String.toString();
            }
            else if (traceEvent.value instanceof Boolean)
            {
                trace.type = Trace.Type.Bool.toString();
            }
            else if (NumberUtils.isNumber(traceEvent.value.toString()))
            {
                trace.type = Trace.Type.Number.toString();
            }
            else
            {
                trace.type = Trace.Type.String.toString();

                if (!(traceEvent.value instanceof String))
                {
                    requiresSerialization = true;
                }
            }

            traces.put(name, trace);
        }
        else
        {
            trace = traces.get(name);

            // The type of a known trace is not checked again, but any value that is not a String,
            // a Boolean or number-like is still turned into a string.
            if (traceEvent.value != null &&
                !(traceEvent.value instanceof String) &&
                !(traceEvent.value instanceof Boolean) &&
                !(NumberUtils.isNumber(traceEvent.value.toString())))
            {
                requiresSerialization = true;
            }
        }

        // The value is replaced in place before the comparison, so change detection and the
        // listener both see the string form.
        if (requiresSerialization)
        {
            if (traceEvent.value instanceof JsonSerializable)
            {
                JSONObject json = ((JsonSerializable)traceEvent.value).toJsonObject();
                // A null JSON object leaves the value null.
                traceEvent.value = json != null ? json.toString() : null;
            }
            else
            {
                traceEvent.value = JsonUtils.serializeValue(traceEvent.value, false);
            }
        }

        // A name that has no latest event always counts as changed.
        final boolean changed = latestEvents.containsKey(name) ? !ObjectUtils.equals(latestEvents.get(name).value, traceEvent.value) : true;

        // A trace created above stays in traces after this early return, with no events.
        if (useEventValue && !changed)
        {
            return false;
        }

        if (eventChanged != null)
        {
            // This is true only for a listened name whose value changed while valueChanged is set,
            // so start never triggers the listener.
            eventChanged.value = valueChanged && changed && listenedTraceNames.contains(name);
        }

        // addIfExists decides only whether the event is appended; latestEvents is updated either
        // way.
        if (addIfExists)
        {
            if (trace.events == null)
            {
                trace.events = new ArrayList<TraceEvent>();
            }

            trace.events.add(traceEvent);
        }

        latestEvents.put(name, traceEvent);

        return true;
    }

    /**
     * Writes a JSON object with a "traces" array and version 1; all files are merged in memory
     * before the first trace is written.
     */
    public void writeTraces(final List<String> filePathsTraces, final long timestampMin, final String filePathTarget) throws IOException
    {
        String start = StringUtils.formatWithDefaultLocale("'{'\"{0}\":[", "traces");
        String end = StringUtils.formatWithDefaultLocale("],\"version\":{0}'}'", 1);

        FileUtils2.prepareFile(filePathTarget);
        Writer out = new BufferedWriter(new FileWriter(filePathTarget));

        try
        {
            out.append(start);

            Trace[] traces = loadTraces(filePathsTraces, timestampMin);
            JsonWriter2<Trace> jsonWriter = new JsonWriter2<>(out);

            for (Trace trace : traces)
            {
                jsonWriter.process(trace);
            }

            out.append(end);
        }
        finally
        {
            // Errors from flush and close are ignored, so they cannot replace an exception thrown
            // by the body.
            try
            {
                out.flush();
                out.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Returns the largest event timestamp in any batch of any existing file, or 0 when there is
     * none; unlike loadTraces it applies no timestampMin.
     */
    public long findLastTimestamp(final List<String> filePathsTraces) throws IOException
    {
        HashMap<String, Trace> traces;
        byte[] bytes = null;

        ByteBuffer buf = ByteBuffer.allocate(4);

        long largestTimestamp = 0;

        for (int fileIndex = 0; fileIndex < filePathsTraces.size(); ++fileIndex)
        {
            if (!new File(filePathsTraces.get(fileIndex)).exists())
            {
                continue;
            }

            BufferedInputStream is = null;

            try
            {
                is = new BufferedInputStream(new FileInputStream(filePathsTraces.get(fileIndex)));

                // Each batch is a 4-byte length, read in ByteBuffer's default big-endian order,
                // followed by that many bytes of a serialized map of traces, the layout that
                // writeToFile produces; fewer than 4 bytes ends the file.
                while (is.read(buf.array()) == 4)
                {
                    int eventsSectionLength = buf.asIntBuffer().get(0);

                    // A non-positive length or a short body stops reading this file only; batches
                    // already read still count, and the next file is tried.
                    if (eventsSectionLength <= 0)
                    {
                        Logger.d(TAG, "Broken touches file: [" + filePathsTraces.get(fileIndex) + "]. Part bytes count is " + eventsSectionLength);
                        break;
                    }

                    if (bytes == null || bytes.length < eventsSectionLength)
                    {
                        // The buffer is reused across batches and files and grows to one and a
                        // half times the size needed: a 1000-byte batch allocates 1500 bytes, so a
                        // later 1200-byte batch fits without a new array.
                        bytes = new byte[eventsSectionLength * 3 / 2];
                    }

                    if (is.read(bytes, 0, eventsSectionLength) < eventsSectionLength)
                    {
                        Logger.d(TAG, "Broken touches file: [" + filePathsTraces.get(fileIndex) + "]");
                        break;
                    }

                    traces = SerializationUtils.deserialize(bytes);

                    for (Map.Entry<String, Trace> trace : traces.entrySet())
                    {
                        if (trace.getValue().events == null)
                        {
                            continue;
                        }

                        for (TraceEvent traceEvent : trace.getValue().events)
                        {
                            if (traceEvent.timestamp > largestTimestamp)
                            {
                                largestTimestamp = traceEvent.timestamp;
                            }
                        }
                    }
                }
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }

        return largestTimestamp;
    }

    /**
     * Merges the batches from all files into one trace per name, then clamps, removes duplicates
     * and filters; the result is in HashMap order.
     */
    private Trace[] loadTraces(final List<String> filePathsTraces, final long timestampMin) throws IOException
    {
        HashMap<String, Trace> traces;
        HashMap<String, Trace> mergedTraces = new HashMap<>();

        byte[] bytes = null;

        ByteBuffer buf = ByteBuffer.allocate(4);

        for (int fileIndex = 0; fileIndex < filePathsTraces.size(); ++fileIndex)
        {
            if (!new File(filePathsTraces.get(fileIndex)).exists())
            {
                continue;
            }

            BufferedInputStream is = null;

            try
            {
                is = new BufferedInputStream(new FileInputStream(filePathsTraces.get(fileIndex)));

                while (is.read(buf.array()) == 4)
                {
                    int eventsSectionLength = buf.asIntBuffer().get(0);

                    if (eventsSectionLength <= 0)
                    {
                        Logger.d(TAG, "Broken touches file: [" + filePathsTraces.get(fileIndex) + "]. Part bytes count is " + eventsSectionLength);
                        break;
                    }

                    if (bytes == null || bytes.length < eventsSectionLength)
                    {
                        bytes = new byte[eventsSectionLength * 3 / 2];
                    }

                    if (is.read(bytes, 0, eventsSectionLength) < eventsSectionLength)
                    {
                        Logger.d(TAG, "Broken touches file: [" + filePathsTraces.get(fileIndex) + "]");
                        break;
                    }

                    traces = SerializationUtils.deserialize(bytes);

                    for (Map.Entry<String, Trace> trace : traces.entrySet())
                    {
                        // The first Trace seen for a name is kept with its type, and later batches
                        // only add their events to it.
                        if (!mergedTraces.containsKey(trace.getKey()))
                        {
                            mergedTraces.put(trace.getKey(), trace.getValue());
                            continue;
                        }

                        if (trace.getValue().events == null) {
                            continue;
                        }

                        Trace currentTrace = mergedTraces.get(trace.getKey());

                        if (currentTrace.events == null)
                        {
                            currentTrace.events = new ArrayList<TraceEvent>(trace.getValue().events.size());
                        }

                        currentTrace.events.addAll(trace.getValue().events);
                    }
                }
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }

        // Clamping sorts each trace and drops events before timestampMin, so duplicate removal
        // compares neighbours in time order, and the single-event filter sees counts after both
        // steps: a scaled_density trace holding 2.0 and 2.0 shrinks to one event and is then
        // removed.
        clampTimestamps(mergedTraces, timestampMin);
        removeDuplicateEvents(mergedTraces);
        removeSingleEventTraces(mergedTraces);

        return mergedTraces.values().toArray(new Trace[mergedTraces.values().size()]);
    }

    /**
     * Removes a listed trace only when it holds exactly one event; a trace with no events or with
     * several stays.
     */
    private void removeSingleEventTraces(final HashMap<String, Trace> traces) {
        for (String traceName: singleEventNames) {
            if (!traces.containsKey(traceName)) {
                continue;
            }

            Trace trace = traces.get(traceName);

            if (trace.events == null || trace.events.size() != 1) {
                continue;
            }

            traces.remove(traceName);
        }
    }

    /**
     * Collapses runs of equal consecutive values to their first event, so values a, a, b, b, a
     * become a, b, a; a trace with fewer than two events is left alone.
     */
    private void removeDuplicateEvents(final HashMap<String, Trace> traces)
    {
        for (Trace trace : traces.values())
        {
            if (trace.events == null || trace.events.size() < 2)
            {
                continue;
            }

            Object lastValue = null;

            lastValue = trace.events.get(0).value;

            // i advances only when an event is kept, because a removal shifts the next event into
            // index i.
            for (int i = 1; i < trace.events.size(); )
            {
                TraceEvent event = trace.events.get(i);

                if (ObjectUtils.equals(event.value, lastValue))
                {
                    trace.events.remove(i);
                }
                else
                {
                    lastValue = trace.events.get(i).value;
                    ++i;
                }
            }
        }
    }

    private void clampTimestamps(final HashMap<String, Trace> traces, final long timestampMin)
    {
        for (Trace trace : traces.values())
        {
            applyTimestamp(trace.events, timestampMin);
        }
    }

    /**
     * Sorts the list in place, then keeps only the newest event before timestampMin, moved to
     * timestampMin so the value in effect at that moment survives. Example: timestamps 10, 20, 30,
     * 50 with timestampMin 25 become 25, 30, 50.
     */
    private void applyTimestamp(final List<? extends Event> events, final long timestampMin)
    {
        if (CollectionUtils.isNullOrEmpty(events))
        {
            return;
        }

        Collections.sort(events, timestampComparator);
        int slidingEventIndex = -1;

        for (int i = 0; i < events.size(); ++i)
        {
            if (events.get(i).timestamp < timestampMin)
            {
                slidingEventIndex = i;
            }
            else
            {
                break;
            }
        }

        if (slidingEventIndex >= 0)
        {
            events.get(slidingEventIndex).timestamp = timestampMin;
            --slidingEventIndex;
        }
        else
        {
            // When no event is older than timestampMin, the first event is moved back to it only
            // if a traceListener is set: 30, 50 with timestampMin 25 become 25, 50.
            if (hasListener())
            {
                events.get(0).timestamp = timestampMin;
            }
        }

        // After the decrement, slidingEventIndex + 1 is the number of leading events to drop, and
        // they are removed from the front one at a time.
        if (slidingEventIndex >= 0)
        {
            // remove leading events
            for (int i = 0; i <= slidingEventIndex; ++i)
            {
                events.remove(0);
            }
        }
    }

    /**
     * Appends one batch to the file named by item and opens outputStream on first use; if the file
     * cannot be created, nothing is taken from the pending maps.
     */
    @Override
    protected void writeToFile(final String item)
    {
        HashMap<String, Trace> traces;

        try
        {
            if (outputStream == null)
            {
                File file = new File(item);

                if (!FileUtils2.createFile(file, true))
                {
                    return;
                }

                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            }


            synchronized(lock)
            {
                // The pending map is copied and cleared under lock, so later events go into the
                // next batch, while serialization and I/O run without the lock.
                final HashMap<String, Trace> currentTraces = currentTraces();

                traces = new HashMap<>(currentTraces);
                currentTraces.clear();

                flushedTraces = null;
                hasWrittenData = true;
            }

            // If serialization or the write fails, the copied batch is only logged and is not put
            // back.
            byte[] array = SerializationUtils.serialize(traces);

            lengthBuffer.reset();

            lengthBuffer.putInt(array.length);

            // The length prefix comes first, matching the layout that loadTraces and
            // findLastTimestamp read.
            outputStream.write(lengthBuffer.array());
            outputStream.write(array);

            outputStream.flush();
        }
        catch (Exception ex)
        {
            Logger.error(TAG, "Couldn't write events to file [" + item + "]", ex);
        }
        catch (OutOfMemoryError ex)
        {
            Logger.error(TAG, "Couldn't write events to file [" + item + "]", ex);
        }

    }

    /**
     * flushedTraces takes precedence, so the first write after flush saves the ended capture's
     * traces, and the new capture's traces wait for the next write.
     */
    private HashMap<String, Trace> currentTraces()
    {
        return flushedTraces != null ? flushedTraces : traces;
    }

    /**
     * Checks traceListener, not valueListener; applyTimestamp relies on this.
     */
    private boolean hasListener()
    {
        return traceListener != null;
    }
}
