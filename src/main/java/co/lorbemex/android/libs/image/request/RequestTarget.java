/*
 * Starts an image request from a path string or a Uri.
 */
package co.lorbemex.android.libs.image.request;

import android.net.Uri;

public interface RequestTarget {
    RequestBuilder load(String path);

    RequestBuilder load(Uri uri);
}
