/*
 * Tells whether a capture feeds the video or only keeps one frame.
 */
package com.jalvibex.library.screencapture;

/** A capture for the video, or of the single frame kept when there is no video. */
public enum CaptureType {
    Video,
    SingleFrame
}
