/*
 * Maps each capture rate to its frames per second and turns it into a frame duration.
 */
package com.jalvibex.library.data;

/** How many frames a second the screen capture takes at most. */
public enum FrameRate {
    Fps1(1),
    Fps2(2),
    Fps5(5),
    Fps10(10),
    Fps15(15);

    private final int framesPerSecond;

    FrameRate(int framesPerSecond) {
        this.framesPerSecond = framesPerSecond;
    }

    /** The time one frame lasts at the given rate, or defaultMs without a rate. */
    public static long getFrameDurationMs(FrameRate rate, long defaultMs) {
        return rate == null ? defaultMs : 1000L / rate.framesPerSecond;
    }
}
