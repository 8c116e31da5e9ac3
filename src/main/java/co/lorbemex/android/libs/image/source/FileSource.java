/*
 * Supplies a local File for an image; each shown implementation returns null when none is
 * available.
 */
package co.lorbemex.android.libs.image.source;

import java.io.File;

public interface FileSource {
    File getFile();
}
