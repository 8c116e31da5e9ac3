/*
 * An immutable pair of pixel width and height, stored as given with no check against zero or
 * negative values.
 */
package com.jalvibex.library.util;

/** A width and a height in pixels. */
public class ScreenSize {
    private final int width;
    private final int height;

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
