/*
 * Wraps a filesystem path and returns it as a File only if that file exists.
 */
package co.lorbemex.android.libs.image.source;

import java.io.File;

public final class LocalFileSource implements FileSource {

    private String path;

    public LocalFileSource(String path) {
        this.path = path;
    }

    @Override
    public final File getFile() {
        File file = new File(path);
        return file.exists() ? file : null;
    }
}
