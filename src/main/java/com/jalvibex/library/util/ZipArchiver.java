/*
 * Streams each listed file's bytes into one new zip entry, in the list's order, through a single
 * buffered output stream that is closed at the end.
 */
package com.jalvibex.library.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs files into a zip, each under its name, in a folder of the zip or at its top. */
public final class ZipArchiver {

    public static class Entry {
        public final String path;
        /** The folder in the zip, or null for the top. */
        public final String directory;

        public Entry(String path) {
            this(path, null);
        }

        public Entry(String path, String directory) {
            this.path = path;
            this.directory = directory;
        }
    }

    private ZipArchiver() {
    }

    /** Files that don't exist are left out. */
    public static void zip(Entry[] entries, String target) throws IOException {
        FileUtils2.prepareFile(target);
        // FileOutputStream truncates an existing target. Try-with-resources closes the stream,
        // which writes the zip's central directory, even when a copy fails.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            for (Entry entry : entries) {
                File file = new File(entry.path);
                // isFile is false for directories as well as for missing paths, so both are
                // skipped.
                if (!file.isFile()) {
                    continue;
                }
                // Only the last path part is kept: directory "logs" with "/a/b/app.txt" gives
                // "logs/app.txt". Two files with the same name in one folder therefore make
                // ZipOutputStream throw a ZipException.
                String name = entry.directory == null ? file.getName() : entry.directory + "/" + file.getName();
                out.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
