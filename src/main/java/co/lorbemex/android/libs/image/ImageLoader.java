/*
 * Starts an image request for a context by returning the RequestTarget that RequestCreator.create
 * builds for it.
 */
package co.lorbemex.android.libs.image;

import android.content.Context;

import co.lorbemex.android.libs.image.request.RequestTarget;

/**
 * Entry point of the image loader: ImageLoader.with(context).load(url or path).into(view).
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static RequestTarget with(Context context) {
        return RequestCreator.create(context);
    }
}
