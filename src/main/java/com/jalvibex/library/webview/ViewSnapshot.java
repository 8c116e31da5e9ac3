/*
 * The rects array is kept as passed; the scroll and density fields are plain and are set after
 * construction.
 */
package com.jalvibex.library.webview;

/** The hidden rects a page reported, with the web view's scroll offset and scale at that time. */
public class ViewSnapshot {
    public final TypedRect[] rects;
    public int scrollX;
    public int scrollY;
    public float density;

    public ViewSnapshot(TypedRect[] rects) {
        this.rects = rects;
    }
}
