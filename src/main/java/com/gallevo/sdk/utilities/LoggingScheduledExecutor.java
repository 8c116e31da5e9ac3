package com.gallevo.sdk.utilities;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class LoggingScheduledExecutor extends ScheduledThreadPoolExecutor {

    /**
     * Creates a new ScheduledThreadPoolExecutor with the given core
     * pool size.
     *
     * @param corePoolSize      the number of threads to keep in the pool, even
     *                          if they are idle, unless {@code allowCoreThreadTimeOut} is set
     * @param threadFactory     the factory to use when the executor creates a new thread
     */
    public LoggingScheduledExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // A task submitted through submit or schedule catches its own exception inside the Future,
        // so t is null; get() pulls it back out.
        if (t == null && r instanceof Future<?>) {
            try {
                Future<?> future = (Future<?>) r;
                // isDone avoids blocking on periodic tasks, which are not done after each run.
                if (future.isDone()) {
                    future.get();
                }
            } catch (CancellationException ce) {
                // Nothing to do, cancellation is not an exception state.
            } catch (ExecutionException ee) {
                // This the exception which we are looking for.
                t = ee.getCause();
            } catch (InterruptedException ie) {
                // Parent thread can do what he pleases to do. We will just react.
                Thread.currentThread().interrupt();
            }
        }
        if (t instanceof RuntimeException) {
            Throwable cause = t.getCause();
        }
        // Failures are only logged at debug level and are not rethrown.
        if (t != null) {
            SdkLogger.debug("GallevoScheduledExecutor",
                    "afterExecute", t.getMessage());
        }
    }
}
