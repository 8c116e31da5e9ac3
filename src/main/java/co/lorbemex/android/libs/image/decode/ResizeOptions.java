/*
 * Holds the target width and height for decoding; resizing is applied only when both are positive.
 */
package co.lorbemex.android.libs.image.decode;

public final class ResizeOptions {
    public int width;
    public int height;
}
