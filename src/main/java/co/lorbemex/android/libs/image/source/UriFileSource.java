/*
 * Copies the content behind a Uri into the app's cache directory and returns the copied file.
 * getFile first picks JPEG or PNG from the extension found for the Uri. The format shapes the
 * cache file name and matches how DiskCacheLoad names files. It then opens an http(s) stream
 * directly or asks the ContentResolver for any other scheme. If the copy fails, the file is
 * deleted, so the method returns null.
 */
package co.lorbemex.android.libs.image.source;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import co.lorbemex.android.common.util.FileUtils2;
import co.lorbemex.android.common.util.IoUtils2;
import co.lorbemex.android.libs.image.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class UriFileSource implements FileSource {

    private Context context;
    private Uri uri;
    private String fileName;

    public UriFileSource(Context context, Uri uri, String fileName) {
        this.context = context;
        this.uri = uri;
        this.fileName = fileName;
    }

    @Override
    public final File getFile() {
        Context context = this.context;
        Uri uri = this.uri;

        String extension = null;
        // An extension taken from a MIME type is matched as "jpg", one taken from a URL as ".jpg"
        String jpegSuffix = ".jpg";
        Bitmap.CompressFormat compressFormat;
        // Any scheme starting with "http" (http and https) takes its extension from the URL text.
        // content Uris ask the resolver for a MIME type, and file Uris read the path's extension.
        // Any other scheme leaves the extension null, which means PNG.
        if (uri.getScheme().startsWith("http")) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        } else {
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                String mimeType = context.getContentResolver().getType(uri);
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                jpegSuffix = "jpg";
            } else if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            }
        }
        // Only an extension ending in the chosen jpeg suffix gives JPEG; "jpeg", "png", unknown or
        // null all give PNG.
        if (extension != null && extension.endsWith(jpegSuffix)) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        } else {
            compressFormat = Bitmap.CompressFormat.PNG;
        }

        File file = ImageUtils.buildCacheFile(this.context.getCacheDir(), fileName, compressFormat);
        InputStream inputStream = null;
        try {
            // This repeats the http test above, so the cache name and the stream source follow the
            // same scheme decision.
            if (uri.getScheme().startsWith("http")) {
                inputStream = new URL(uri.toString()).openStream();
            } else {
                inputStream = this.context.getContentResolver().openInputStream(this.uri);
            }
            FileUtils2.copyStreamToFile(inputStream, file);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            IoUtils2.closeQuietly(inputStream);
        }

        // Reaching this check after a failed copy normally finds the file already deleted, which
        // gives null.
        if (file.exists()) return file;
        return null;
    }
}
