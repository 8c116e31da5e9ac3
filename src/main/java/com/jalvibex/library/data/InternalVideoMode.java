/*
 * Names the capture modes and answers two questions about each.
 */
package com.jalvibex.library.data;

/**
 * How frames are taken: V1 draws the view hierarchy, V2 uses media projection, V3 copies the
 * windows' pixels, V4 reads a native texture, UnityOpenGl takes the game engine's frames.
 */
public enum InternalVideoMode {
    V1,
    V2,
    V3,
    V4,
    UnityOpenGl;

    /**
     * Every mode reports video, because no constant overrides this method.
     */
    public boolean hasVideo() {
        return true;
    }

    /** Only a capture of the whole display sees the soft keyboard. */
    public boolean capturesVideoWithKeyboard() {
        return this == V2;
    }
}
