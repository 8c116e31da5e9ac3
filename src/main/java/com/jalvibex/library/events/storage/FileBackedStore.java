package com.jalvibex.library.events.storage;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

abstract class FileBackedStore {

    protected final Object lock = new Object();
    protected final ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
    protected OutputStream outputStream;
    protected volatile boolean hasWrittenData;
    protected volatile Object previousState;
    protected volatile boolean firstWrite = true;
    protected volatile String captureId;
    protected volatile Long maxTimestamp;
    protected volatile Future flushFuture;
    protected volatile String lastFilePath;

    /**
     * The cast binds the call to Buffer.mark(), not ByteBuffer's covariant override that older
     * runtimes lack. The mark is left at position 0.
     */
    protected FileBackedStore() {
        ((Buffer) lengthBuffer).mark();
    }

    public void setMaxTimestamp(long maxTimestamp) {
        this.maxTimestamp = maxTimestamp;
    }

    public String getFilePath() {
        return captureId;
    }

    public abstract boolean start(String captureId, Long timestampOverride, boolean asyncStart, boolean reset);

    public abstract void flush();

    protected abstract void writeToFile(String filePath);

    /**
     * With no maximum set every event passes; the limit itself is inclusive.
     */
    protected boolean isWithinLimit(Event e) {
        return maxTimestamp == null || e.timestamp <= maxTimestamp;
    }

    /**
     * Close errors are ignored and the field is cleared anyway, so a second call does nothing.
     */
    protected void closeStream() {
        final OutputStream os = outputStream;

        if (os == null) {
            return;
        }

        try {
            os.close();
        } catch (IOException ignored) {
        }

        outputStream = null;
    }

    /**
     * The last write of a flushed capture, on the executor: what is still pending goes to the
     * capture's file, which is then closed.
     */
    protected void finishFlush() {
        if (lastFilePath != null) {
            writeToFile(lastFilePath);
        }

        closeStream();
    }

    /**
     * A save on the executor: what is still pending goes to the open capture's file, which stays
     * open.
     */
    void save() {
        final String path = captureId;

        if (path != null) {
            writeToFile(path);
        }
    }

    /**
     * Blocks until the pending close finishes; a failure there is only logged.
     */
    protected void awaitClose(String tag) {
        final Future future = flushFuture;

        if (future != null) {
            try {
                future.get();
            } catch (Exception e) {
                Logger.error(tag, "mCloseFileFuture failed", e);
            }
        }
    }

    /**
     * Submits {@link #writeToFile(String)} for the current file on the library executor,
     * unless it was already submitted for the same path.
     *
     * @return A Future for this action, or null if nothing was submitted.
     */
    protected Future<?> submitWrite() {
        // The first call always submits, even when both paths are still null; later calls submit
        // only after the path changed.
        if (firstWrite || !ObjectUtils.equals(captureId, lastFilePath)) {
            lastFilePath = captureId;
        } else {
            return null;
        }

        // Captured now so a later reopen cannot redirect this queued write.
        final String path = captureId;
        final Future<?> future = LibraryContext.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                writeToFile(path);
            }
        });

        firstWrite = false;

        return future;
    }
}
