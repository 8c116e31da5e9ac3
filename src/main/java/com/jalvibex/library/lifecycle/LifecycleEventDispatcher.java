/*
 * One shared dispatcher keeps registered listeners in a copy-on-write list. dispatch calls each
 * listener in the order added, on the dispatching thread.
 */
package com.jalvibex.library.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the app's listeners each step of sending a report. */
public class LifecycleEventDispatcher {

    public interface Listener {
        void onLifecycleEvent(LifecycleEventTypes type);
    }

    private static final LifecycleEventDispatcher instance = new LifecycleEventDispatcher();

    /**
     * Copy-on-write, so each dispatch walks a snapshot and a listener added meanwhile waits for
     * the next event. The same listener added twice is called twice.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static LifecycleEventDispatcher getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void dispatch(LifecycleEventTypes type) {
        for (Listener listener : listeners) {
            listener.onLifecycleEvent(type);
        }
    }
}
