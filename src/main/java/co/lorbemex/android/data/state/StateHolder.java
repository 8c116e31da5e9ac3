/*
 * Holds the in-call UI state: mute and speaker toggles, a start time that is set once, a ready
 * flag, and the agent list fetched from an AgentProvider. ReadOnlyStateHolder wraps another
 * holder, forwarding reads and the ready flag to it and throwing UnsupportedOperationException for
 * the other writes.
 */
package co.lorbemex.android.data.state;

import co.lorbemex.android.data.model.Agent;
import co.lorbemex.android.service.api.AgentProvider;

import java.util.ArrayList;
import java.util.List;

public class StateHolder {

    private final AgentProvider provider;
    private boolean muted;
    private boolean speakerOn;
    private long startTime;
    boolean ready;

    /**
     * Used only as the implicit super constructor of ReadOnlyStateHolder, which leaves that
     * wrapper's own fields unused and its provider null.
     */
    private StateHolder() {
        this.provider = null;
    }

    public StateHolder(AgentProvider provider) {
        this.provider = provider;
        muted = false;
        speakerOn = false;
        startTime = 0;
        ready = false;
    }

    public void toggleSpeakerOn() {
        speakerOn = !speakerOn;
    }

    /**
     * Only the first call after construction or resetStartTime takes effect. For example,
     * setStartTime(1000) then setStartTime(2000) keeps 1000, and passing 0 leaves the start time
     * unset.
     */
    public void setStartTime(long startTime) {
        if (this.startTime == 0) {
            this.startTime = startTime;
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void toggleMuted() {
        muted = !muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public long getStartTime() {
        return startTime;
    }

    public void resetStartTime() {
        startTime = 0;
    }

    public boolean isReady() {
        return ready;
    }

    public List<Agent> getItems() {
        // Without a provider, a new empty list is returned instead of null.
        if (provider == null) {
            return new ArrayList<>();
        }
        return provider.getAgents();
    }

    /**
     * An inner, non-static class, so an instance needs an enclosing StateHolder as well as the
     * delegate it wraps.
     */
    public final class ReadOnlyStateHolder extends StateHolder {

        private StateHolder delegate;

        public ReadOnlyStateHolder(StateHolder delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void toggleSpeakerOn() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void setStartTime(long startTime) {
            throw new UnsupportedOperationException();
        }

        /**
         * setReady is forwarded rather than blocked, so the wrapper can still change the
         * delegate's ready flag.
         */
        @Override
        public final void setReady(boolean ready) {
            delegate.setReady(ready);
        }

        @Override
        public final boolean isSpeakerOn() {
            return delegate.isSpeakerOn();
        }

        @Override
        public final void toggleMuted() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean isMuted() {
            return delegate.isMuted();
        }

        @Override
        public final long getStartTime() {
            return delegate.getStartTime();
        }

        @Override
        public final void resetStartTime() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean isReady() {
            // Reads the delegate's ready field directly instead of calling its isReady.
            return delegate.ready;
        }

        @Override
        public final List<Agent> getItems() {
            return delegate.getItems();
        }
    }
}
