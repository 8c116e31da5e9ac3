package co.lorbemex.android.common.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.libs.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system helpers with no dependencies on feature specific logic.
 */
public class FileUtils2 {

    /**
     * Write a bitmap object to a temp JPEG image file
     * The saved image file will be located in {@param parentDirectory} with a prefix name {@param prefix}.
     *
     * @param parentDirectory The parent directory that the image file will be saved
     * @param prefix The filename prefix
     * @param bitmap The bitmap object to store in the file
     * @return The absolute pathname string indicating the image file being saved.
     */
    @Nullable
    public static String saveBitmapToTempFile(@NonNull File parentDirectory,
                                              @NonNull String prefix,
                                              @NonNull Bitmap bitmap) {
        String imagePath = null;

        FileOutputStream fos = null;
        try {
            // The temp file gets a unique name made of the prefix, generated characters and
            // ".jpg".
            File imageFile = File.createTempFile(prefix, ".jpg", parentDirectory);
            fos = new FileOutputStream(imageFile);
            // JPEG quality 85.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            // The path is set only after the write succeeds, so any failure returns null.
            imagePath = imageFile.getAbsolutePath();
        } catch (IOException e) {
            Logger.error(e, "Failed to save a temp image file");
        } catch (IllegalStateException e) {
            Logger.error(e, "Failed to save a temp image file");
        } finally {
            IoUtils2.closeQuietly(fos);
        }

        return imagePath;
    }

    /**
     * Read bytes from {@param source} stream and write those bytes to {@param dest} file.
     *
     * @param source The source stream to read the given file
     * @param dest To which File object the source stream will be written
     * @throws IOException
     */
    public static void copyStreamToFile(@NonNull InputStream source,
                                        @NonNull File dest) throws IOException {
        OutputStream output = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[1024];
            int bytesRead;
            // Stops on a read of 0 as well as -1.
            while ((bytesRead = source.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            output.close();
        } catch (IOException e) {
            if (!dest.delete()) {
                Logger.debug("Failed to delete %s", dest.getAbsolutePath());
            }
            throw e;
        }
        // The source is closed only on success; on failure the caller still owns the stream.
        source.close();
    }


    /**
     * Delete a give file path
     *
     * @param path The absolute file path string that needs to be deleted
     * @return true if and only if the file is successfully deleted; false otherwise
     */
    public static boolean deleteFile(@Nullable String path) {
        if (path == null) {
            // Silently return false. We cannot delete null;
            return false;
        }

        File file = new File(path);
        if (file.isFile()) {
            Logger.debug("Delete file %s", file.getAbsolutePath());
            return file.delete();
        }
        return false;
    }


    /**
     * Check whether a file path points to an existing file under a given directory
     *
     * @param path The absolute file path string to check
     * @param directory The directory file object indicating the directory that the file specified with
     * {@param path} should be under
     * @return true if {@param path} is an existing file whose canonical path lies within that of
     * {@param directory}, false otherwise
     */
    public static boolean isFileInDirectory(@Nullable String path, File directory) {
        if (path == null || directory == null) {
            // Silently return false for null input
            return false;
        }

        File file = new File(path);

        if (!directory.isDirectory()) {
            return false;
        }

        if (!(file.exists() && file.isFile())) {
            return false;
        }

        // Make sure the file belongs to the given parent directory
        try {
            String dirPath = directory.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            if (file.getCanonicalPath().startsWith(dirPath)) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }

        return false;
    }


    public static boolean isFile2(String path) {
        return path != null && new File(path).isFile();
    }
}
