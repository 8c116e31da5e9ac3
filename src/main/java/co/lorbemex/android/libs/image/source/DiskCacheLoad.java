/*
 * Finds an image cached earlier in the app's cache directory. getFile derives the compress format
 * from the extension and builds the file path from the name and that format, the same way
 * HttpFileSource and UriFileSource name the files they write. It returns the file only if it
 * already exists, and null otherwise.
 */
package co.lorbemex.android.libs.image.source;

import android.content.Context;
import android.graphics.Bitmap;

import co.lorbemex.android.libs.image.ImageUtils;

import java.io.File;

public final class DiskCacheLoad implements FileSource {

    private Context context;
    private String extension;
    private String fileName;

    public DiskCacheLoad(Context context, String extension, String fileName) {
        this.context = context;
        this.extension = extension;
        this.fileName = fileName;
    }

    @Override
    public final File getFile() {
        Bitmap.CompressFormat format = ImageUtils.getCompressFormat(extension);
        File file = ImageUtils.buildCacheFile(context.getCacheDir(), fileName, format);
        return file.exists() ? file : null;
    }
}
