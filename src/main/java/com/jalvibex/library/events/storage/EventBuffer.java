package com.jalvibex.library.events.storage;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.events.pipeline.EventConsumer;
import com.jalvibex.library.events.pipeline.EventTransformer;
import com.jalvibex.library.events.pipeline.JsonWriter2;
import com.jalvibex.library.events.pipeline.PipelineStage;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FileUtils2;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;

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
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Buffers events in memory while a capture is active and appends them to a file as length-prefixed
 * serialized batches; events that arrive while no capture is active can be deferred and replayed
 * on the next start.
 */
abstract class EventBuffer<T extends Event> extends FileBackedStore
{
    private final ArrayList<T> pendingEvents = new ArrayList<>();
    private final ArrayList<T> deferredEvents = new ArrayList<>();

    private Future<?> pendingSubmit;
    private ArrayList<T> snapshot;

    private String logTag;

    protected EventBuffer(final String logTag)
    {
        this.logTag = logTag;
    }

    @Override
    public boolean start(final String newId, final Long timestampOverride, final boolean asyncStart, final boolean reset)
    {
        // Cleared outside the lock, before the early return below, so it is reset even when start
        // is refused.
        previousState = null;

        synchronized (lock)
        {
            // A capture that is already running is kept unless reset is requested; an empty id
            // counts as not running.
            if (!reset && !StringUtils.isNullOrEmpty(captureId))
            {
                return false;
            }

            // Any previous capture is flushed first, so its pending events go to the old file
            // before captureId changes.
            flush();

            captureId = newId;

            if (deferredEvents.isEmpty() == false)
            {
                // With an override, every deferred event is restamped to the same time, so they
                // all land at the start of the new capture.
                if (timestampOverride != null)
                {
                    for (final T e : deferredEvents)
                    {
                        e.timestamp = timestampOverride;
                    }
                }

                // The HashSet drops duplicates but does not keep the deferral order. addEvents is
                // called while captureId is already set, so the events are not deferred again.
                addEvents(new ArrayList<>(new HashSet<>(deferredEvents)));
                deferredEvents.clear();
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

            // Pending events move to the snapshot, so the last write of the flushed capture still
            // sees them after pendingEvents is reused.
            if (pendingEvents.size() > 0)
            {
                snapshot = new ArrayList<>(pendingEvents);
                pendingEvents.clear();
            }

            // The final write runs on the executor. captureId is cleared below while still under
            // the lock, so new events stop being accepted at once.
            flushFuture = LibraryContext.getInstance().getExecutor().submit(new Runnable()
            {
                @Override
                public void run()
                {
                    EventBuffer.this.finishFlush();
                }
            });

            captureId = null;
        }
    }

    /**
     * Add the events into the event buffer (if active)
     * */
    public void addEvents(final List<T> events)
    {
        synchronized (lock)
        {
            if (captureId == null)
            {
                return;
            }

            // One write is submitted for the whole batch, and only if at least one event was
            // accepted.
            boolean changesPending = false;

            for (T e : events)
            {
                // defer is false here, so events the store does not accept are dropped, not
                // deferred.
                changesPending |= tryAddEvent(e, false);
            }

            if (!changesPending)
            {
                return;
            }

            pendingSubmit = submitWrite();
        }
    }

    /**
     * Add the event into the event buffer.
     * If the event can't be added now, it will be skipped or deferred depending on defer param.
     * @param event The event to add
     * @param defer If the event can't be added now, defines whether the event should be deferred (queued)
     *              or should be skipped at all
     * @return True if the event was added or deferred, false otherwise
     * */
    public boolean addEvent(final T event, final boolean defer)
    {
        synchronized (lock)
        {
            if (captureId == null)
            {
                // With no active capture the event is only kept when defer is true; the return
                // value reports whether it was kept.
                if (defer)
                {
                    deferredEvents.add(event);
                }

                return defer;
            }

            // An event that is rejected but deferred still returns true, yet no write is submitted
            // for it.
            if (!tryAddEvent(event, defer))
            {
                return defer;
            }

            pendingSubmit = submitWrite();
        }

        return true;
    }

    /**
     * Adds to the pending list if the store accepts the event; otherwise it defers or drops it.
     * Callers must hold lock.
     */
    protected boolean tryAddEvent(final T e, final boolean defer)
    {
        if (!isWithinLimit(e))
        {
            if (defer)
            {
                deferredEvents.add(e);
            }

            return false;
        }

        pendingEvents.add(e);
        return true;
    }

    /**
     * Write JSON array of events into the file.
     * @param filePaths Paths of binary files to read events from
     * @param timestampMin Minimal event timestamp
     * @param filePathTarget Path to output file
     * @param name Name of the array
     * @param version Version of the file format
     * @param customSerializer Custom serializer to use. Pass null if you want to use the default
     * @param filter Custom filter to use. Pass null if you don't want to apply custom filtering
     * */
    protected void writeJsonFile(final List<String> filePaths, final long timestampMin, final String filePathTarget, final String name, final int version, final EventTransformer<T> customSerializer, final EventConsumer<T> filter) throws IOException
    {
        // The quoted '{' and '}' escape literal braces in the MessageFormat pattern; for name
        // "events" and version 1 the result is {"events":[ ... ],"version":1}.
        String start = StringUtils.formatWithDefaultLocale("'{'\"{0}\":[", name);
        String end = StringUtils.formatWithDefaultLocale("],\"version\":{0}'}'", String.valueOf(version));

        FileUtils2.prepareFile(filePathTarget);
        Writer out = new BufferedWriter(new FileWriter(filePathTarget));

        try
        {
            out.append(start);

            JsonWriter2<T> jsonWriter = new JsonWriter2<>(out);
            jsonWriter.setTransformer(customSerializer);
            jsonWriter.setConsumer(filter);

            // The array body comes entirely from the writer, so separators between elements are
            // its job.
            readEvents(filePaths, timestampMin, jsonWriter);

            out.append(end);
        }
        finally
        {
            IoUtils.flushAndCloseSilently(out);
        }
    }

    /**
     * Write JSON array of events into the file.
     * @param filePaths Paths of binary files to read events from
     * @param timestampMin Minimal event timestamp
     * @param filePathTarget Path to output file
     * @param name Name of the array
     * @param version Version of the file format
     * */
    protected void writeJsonFile(final List<String> filePaths, final long timestampMin, final String filePathTarget, final String name, final int version) throws IOException
    {
        writeJsonFile(filePaths, timestampMin, filePathTarget, name, version, null, null);
    }

    /**
     * Read all events not older than timestampMin from all given binary files
     * and pass them to the handler, until the handler is done.
     */
    protected void readEvents(final List<String> filePaths, final long timestampMin, final PipelineStage<T> dataHandler) throws IOException
    {
        BufferedInputStream is;
        byte[] bytes = null;

        // Holds the 4-byte length prefix of each batch, read big-endian, the ByteBuffer default.
        ByteBuffer buf = ByteBuffer.allocate(4);

        for (int fileIndex = 0; fileIndex < filePaths.size(); ++fileIndex)
        {
            // A handler that reports done stops reading before the next file; it is not checked
            // between batches inside a file.
            if (dataHandler.isLimited())
            {
                break;
            }

            if (!new File(filePaths.get(fileIndex)).exists())
            {
                continue;
            }

            is = null;

            try
            {
                is = new BufferedInputStream(new FileInputStream(filePaths.get(fileIndex)));

                while (is.read(buf.array()) == 4)
                {
                    int eventsSectionLength = buf.asIntBuffer().get(0);

                    // A zero or negative length marks the rest of the file as unreadable, so
                    // reading stops there and moves on to the next file.
                    if (eventsSectionLength <= 0)
                    {
                        Logger.d(logTag, "Broken events file: [" + filePaths.get(fileIndex) + "]. Part bytes count is " + eventsSectionLength);
                        break;
                    }

                    if (bytes == null || bytes.length < eventsSectionLength)
                    {
                        // The buffer is grown to 1.5 times the needed size, so slightly larger
                        // later batches can reuse it; for example, a 1000-byte batch allocates
                        // 1500 bytes. The buffer may be longer than the batch, so the bytes past
                        // the batch length are left over from earlier batches.
                        bytes = new byte[eventsSectionLength * 3 / 2];
                    }

                    // A single read may return fewer bytes than asked for; any short read is
                    // treated as a truncated file.
                    if (is.read(bytes, 0, eventsSectionLength) < eventsSectionLength)
                    {
                        Logger.d(logTag, "Broken events file: [" + filePaths.get(fileIndex) + "]");
                        break;
                    }

                    ArrayList<T> events = SerializationUtils.deserialize(bytes);

                    for (T s : events)
                    {
                        if (s.timestamp >= timestampMin)
                        {
                            dataHandler.consume(s);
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
    }

    /**
     * While a flushed snapshot is waiting, it is written before the live pending list.
     */
    private ArrayList<T> currentEvents()
    {
        return snapshot != null ? snapshot : pendingEvents;
    }

    /**
     * Blocks for at most 5 seconds on the last submitted write. Failures and timeouts are only
     * logged, and the handle is cleared either way.
     */
    protected void waitForSubmit()
    {
        if (pendingSubmit != null)
        {
            try
            {
                if (!pendingSubmit.isDone())
                {
                    pendingSubmit.get(5, TimeUnit.SECONDS);
                }
            }
            catch (Exception ex)
            {
                Logger.error(logTag, "waitForSubmitCompletion failed", ex);
            }
            finally
            {
                pendingSubmit = null;
            }
        }
    }

    @Override
    protected void writeToFile(final String item)
    {
        ArrayList<T> events;

        try
        {
            // The stream is opened lazily on the first write and kept open for later batches.
            if (outputStream == null)
            {
                File file = new File(item);

                if (!FileUtils2.createFile(file, true))
                {
                    return;
                }

                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            }

            // Events are copied and cleared under the lock, while serialization and I/O run
            // outside it, so adders are not held up by disk writes.
            synchronized (lock)
            {
                final ArrayList<T> currentEvents = currentEvents();

                events = new ArrayList<>(currentEvents);
                currentEvents.clear();

                snapshot = null;
                hasWrittenData = true;
            }

            // Each batch is written as a 4-byte length followed by the serialized list, which is
            // the layout readEvents expects.
            byte[] array = SerializationUtils.serialize(events);

            lengthBuffer.reset();

            lengthBuffer.putInt(array.length);

            outputStream.write(lengthBuffer.array());
            outputStream.write(array);

            outputStream.flush();
        }
        catch (Exception ex)
        {
            Logger.error(logTag, "Couldn't write events to file [" + item + "]", ex);
        }
        catch (OutOfMemoryError ex)
        {
            Logger.error(logTag, "Couldn't write events to file [" + item + "]", ex);
        }
    }
}
