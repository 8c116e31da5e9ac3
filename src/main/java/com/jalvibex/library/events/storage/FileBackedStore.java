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
    protected final ByteBuffer buffer = ByteBuffer.allocate(4);
    protected OutputStream stream;
    protected volatile boolean firstWrite = true;
    protected volatile String filePath;
    protected volatile Long maxTimestamp;
    protected volatile Future closeFuture;
    protected volatile String lastFilePath;

    /**
     * The cast binds the call to Buffer.mark(), not ByteBuffer's covariant override that older
     * runtimes lack. The mark is left at position 0.
     */
    protected FileBackedStore() {
        ((Buffer) buffer).mark();
    }

    public void setMaxTimestamp(long maxTimestamp) {
        this.maxTimestamp = maxTimestamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public abstract boolean open(String filePath, Long maxTimestamp, boolean append, boolean deflate);

    public abstract void close();

    protected abstract void write(String filePath);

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
        final OutputStream os = stream;

        if (os == null) {
            return;
        }

        try {
            os.close();
        } catch (IOException ignored) {
        }

        stream = null;
    }

    /**
     * Blocks until the pending close finishes; a failure there is only logged.
     */
    protected void awaitClose(String tag) {
        final Future future = closeFuture;

        if (future != null) {
            try {
                future.get();
            } catch (Exception e) {
                Logger.error(tag, "mCloseFileFuture failed", e);
            }
        }
    }

    /**
     * Submits {@link #write(String)} for the current file on the library executor,
     * unless it was already submitted for the same path.
     *
     * @return A Future for this action, or null if nothing was submitted.
     */
    protected Future<?> submitWrite() {
        // The first call always submits, even when both paths are still null; later calls submit
        // only after the path changed.
        if (firstWrite || !ObjectUtils.equals(filePath, lastFilePath)) {
            lastFilePath = filePath;
        } else {
            return null;
        }

        // Captured now so a later reopen cannot redirect this queued write.
        final String path = filePath;
        final Future<?> future = LibraryContext.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                write(path);
            }
        });

        firstWrite = false;

        return future;
    }
}
