/*
 * Downloads an image over HTTP into the app's cache directory and returns the written file. The
 * cache file name comes from the given name, plus a compress format derived from the URL, so
 * DiskCacheLoad can find the file later under the same name. Any failure along the way gives null:
 * opening the output file, connecting or copying.
 */
package co.lorbemex.android.libs.image.source;

import android.content.Context;
import android.graphics.Bitmap;

import co.lorbemex.android.common.util.FileUtils2;
import co.lorbemex.android.common.util.IoUtils2;
import co.lorbemex.android.libs.image.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpFileSource implements FileSource {

    private Context context;
    private String url;
    private String fileName;

    public HttpFileSource(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    /**
     * Turns a missing or unwritable path into null, so getFile can stop before it opens a
     * connection.
     */
    private static FileOutputStream openOutputStream(File file) {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final File getFile() {
        // The format comes from the URL text, so it decides the cache file's name.
        Bitmap.CompressFormat format = ImageUtils.getCompressFormat(url);

        File file = ImageUtils.buildCacheFile(context.getCacheDir(), fileName, format);
        FileOutputStream outputStream = openOutputStream(file);
        if (outputStream == null) return null;

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            inputStream = connection.getInputStream();
            FileUtils2.copyStreamToFile(inputStream, file);
        } catch (IOException e) {
            e.printStackTrace();
            // The emptied file is deleted, so a later load doesn't find it in the cache; the
            // finally block still closes the streams and the connection.
            file.delete();
            return null;
        } finally {
            IoUtils2.closeQuietly(inputStream);
            if (connection != null) connection.disconnect();
            IoUtils2.closeQuietly(outputStream);
        }

        // Returns the file only if it is present after the copy.
        if (file.exists()) return file;
        return null;
    }
}
