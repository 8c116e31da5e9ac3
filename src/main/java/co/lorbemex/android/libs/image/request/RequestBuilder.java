/*
 * Configures an image request through chained calls that return the builder; into hands the result
 * to an ImageView or an ImageTarget.
 */
package co.lorbemex.android.libs.image.request;

import android.widget.ImageView;

import co.lorbemex.android.libs.image.ImageTarget;

public interface RequestBuilder {
    RequestBuilder resize(int width, int height);

    RequestBuilder disableDiskSave();

    RequestBuilder placeholder(int placeholder);

    void into(ImageView target);

    void into(ImageTarget target);
}
