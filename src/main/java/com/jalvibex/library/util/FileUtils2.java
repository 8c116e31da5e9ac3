/*
 * Helpers for creating and removing files and folders. They report failure by returning false,
 * except prepareFile, which throws IOException. A null or missing file always counts as already
 * deleted.
 */
package com.jalvibex.library.util;

import java.io.File;
import java.io.IOException;

public final class FileUtils2 {

    private static final String TAG = "FileUtils2";

    private FileUtils2() {
    }

    /** Creates the file and its folders; an existing file is kept, or replaced when overwrite. */
    public static boolean createFile(File file, boolean overwrite) {
        try {
            if (file.exists()) {
                if (!overwrite) {
                    // Example: an existing file with overwrite false returns true and keeps its
                    // content.
                    return true;
                }
                // Deleting first lets createNewFile below make a fresh empty file; if the delete
                // fails, nothing more is tried.
                if (!file.delete()) {
                    return false;
                }
            }
            File parent = file.getParentFile();
            // A null parent means a bare relative name, which needs no folders.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            // Returns false if the file was created by someone else between the checks and this
            // call.
            return file.createNewFile();
        } catch (IOException e) {
            Logger.error(TAG, "Failed to create file [" + file + "]", e);
            return false;
        }
    }

    /** Creates the folders for a file (isFile) or the folder itself. */
    public static boolean createFolders(File file, boolean isFile) {
        File dir = isFile ? file.getParentFile() : file;
        // True when there is no parent, the folder exists or mkdirs makes it; a plain file
        // standing where the folder should be gives false.
        return dir == null || dir.isDirectory() || dir.mkdirs();
    }

    /** Removes an old output file and makes its folder. */
    public static void prepareFile(String path) throws IOException {
        File file = new File(path);
        // After this no file exists at path; the caller creates it.
        if (file.exists() && !file.delete()) {
            throw new IOException("Can't delete " + path);
        }
        if (!createFolders(file, true)) {
            throw new IOException("Can't create folder for " + path);
        }
    }

    public static boolean deleteFile(File file) {
        return file == null || !file.exists() || file.delete();
    }

    /** Deletes a file or, when recursive, a folder with its content. */
    public static boolean delete(File file, boolean recursive) {
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles returns null for a plain file or on an I/O error, so either case goes straight
        // to the delete below.
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // The children's results are ignored; any child left behind makes the folder's own
                // delete return false.
                delete(child, true);
            }
        }
        return file.delete();
    }
}
