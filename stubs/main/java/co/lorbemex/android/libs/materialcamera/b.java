/*
 * Stand-in for the camera-capture library that the support part bundles (its builder, under the
 * bundled copy's name "b"): this JVM has no camera, so it hands the capture to the device's camera
 * app (a photo when the still-shot flag i is set, a video otherwise) with the builder's limits, and
 * the result comes back to the fragment under the given request code.
 */
package co.lorbemex.android.libs.materialcamera;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;

@SuppressWarnings({"checkstyle:TypeName", "unused"})
public final class b {

    /** Capture options as the callers set them (only i, n and o reach the camera app). */
    public boolean a_3, b, c, d, e_3, f, g, h, i, j;
    public int k, l, o;
    public float m;
    public long n;

    private final Fragment fragment;
    private File directory;

    public b(Fragment fragment) {
        this.fragment = fragment;
    }

    /** The folder that the captured file goes to. */
    public b a(File directory) {
        this.directory = directory;
        return this;
    }

    /** Starts the capture; the result reaches the fragment's onActivityResult. */
    public void a(int requestCode) {
        Intent intent = new Intent(i ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        if (!i) {
            if (n > 0) {
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, n);
            }
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, o > 0 ? 1 : 0);
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
