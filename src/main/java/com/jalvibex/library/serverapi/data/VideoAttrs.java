/*
 * Holds the video's horizontal and vertical padding as whole numbers.
 */
package com.jalvibex.library.serverapi.data;

/** The padding around the app's picture in the bundle's video. */
public class VideoAttrs {
    public int hpadding;
    public int vpadding;
}
