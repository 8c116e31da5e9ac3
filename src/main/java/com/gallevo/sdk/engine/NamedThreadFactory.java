/*
 * Creates threads named prefix-1, prefix-2 and so on. It keeps weak references to them so
 * dumpThreadStacks can print the stack of each one still alive.
 */
package com.gallevo.sdk.engine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * getAndIncrement gives each new thread a distinct number starting at 1.
     */
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    private final String namePrefix;
    /**
     * Weak references let finished threads be collected; their entries stay in the list and are
     * skipped when dumping.
     */
    private final List<WeakReference<Thread>> threads = new ArrayList<>(1);

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public String dumpThreadStacks() {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < threads.size(); index++) {
            Thread thread = threads.get(index).get();
            // Collected or terminated threads produce no output, so an empty result means none are
            // running.
            if (thread != null && thread.isAlive()) {
                result.append("Thread name: ");
                result.append(thread.getName());
                result.append("\n");
                for (StackTraceElement stackTraceElement : thread.getStackTrace()) {
                    result.append(stackTraceElement.toString());
                    result.append("\n");
                }
                result.append("\n");
            }
        }
        return result.toString();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + "-" + threadCounter.getAndIncrement());
        threads.add(new WeakReference<>(thread));
        return thread;
    }
}
