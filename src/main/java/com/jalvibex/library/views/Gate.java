package com.jalvibex.library.views;

/**
 * Holds a boolean and the time of the last transition that matches the mode. isOpen stays true
 * for duration ms after that time.
 */
public class Gate {
    private final Mode mode;
    private final Long duration;

    private boolean value;
    private Long lastTransitionTime;

    public Gate(long duration, Mode mode) {
        this.duration = duration;
        this.mode = mode;
    }

    public Gate(Mode mode) {
        this.mode = mode;
        duration = null;
    }

    public void set(boolean value) {
        // Only real changes are recorded.
        if (this.value == value)
            return;

        this.value = value;

        recordTransition(value);
    }

    /**
     * Records a transition to the given value without changing the stored value.
     */
    public void trigger(boolean value) {
        // Compares against the stored value but leaves it unchanged, so repeated calls with the
        // same differing value keep refreshing the time.
        if (this.value == value)
            return;

        recordTransition(value);
    }

    public boolean isOpen() {
        // A gate built without a duration is never active here, though wasActiveSince still works.
        if (duration == null)
            return false;
        // Example: duration 500 and a transition at 1000 keep the gate active through 1500
        // inclusive.
        return value || lastTransitionTime != null && System.currentTimeMillis() - lastTransitionTime <= duration;
    }

    public boolean wasActiveSince(long timestamp) {
        if(value)
            return true;
        if(lastTransitionTime == null)
            return false;
        if(lastTransitionTime < timestamp)
            return false;
        return true;
    }

    private void recordTransition(boolean value) {
        // Any transition that matches the mode is recorded, for example going false under OnFalse.
        if (mode == Mode.Both || value && mode == Mode.OnTrue || !value && mode == Mode.OnFalse)
            lastTransitionTime = System.currentTimeMillis();
    }

    public enum Mode {
        OnTrue,
        OnFalse,
        Both
    }
}
