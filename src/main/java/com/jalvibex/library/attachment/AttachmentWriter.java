/*
 * Turns each attachment the app supplies into a file on disk and pairs it with a zip entry for the
 * bundle. How writeAttachments writes each one depends on the runtime type of its data object. Any
 * attachment whose write throws is dropped, so the returned list may be shorter than the input and
 * no longer lines up with it by index.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.util.ZipArchiver;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Writes a report's attachments to files for its bundle. */
public final class AttachmentWriter {

    /** An attachment written to a file, with the entry that puts it in the bundle. */
    public static class AttachmentFile {
        public final CustomAttachment attachment;
        public final ZipArchiver.Entry archiveEntry;

        AttachmentFile(CustomAttachment attachment, ZipArchiver.Entry archiveEntry) {
            this.attachment = attachment;
            this.archiveEntry = archiveEntry;
        }
    }

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private AttachmentWriter() {
    }

    /**
     * Writes each attachment (a file is copied, bytes or text written) under dir; in the bundle
     * they go to the folder archiveDir. Attachments that fail to write are left out.
     */
    public static ArrayList<AttachmentFile> writeAttachments(List<CustomAttachment> attachments, String dir, String archiveDir) {
        ArrayList<AttachmentFile> files = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i++) {
            CustomAttachment attachment = attachments.get(i);
            // An attachment without its own file name gets one from its position, so the third
            // becomes attachment_2. Two attachments with the same name write to one file, the
            // later overwriting it while both entries are kept.
            File target = new File(dir, attachment.getFileName("attachment_" + i));
            Object data = attachment.getDataObject();
            try {
                if (data instanceof File) {
                    // A File source is copied, so the original stays where it was.
                    FileUtils.copyFile((File) data, target);
                } else if (data instanceof byte[]) {
                    FileUtils.writeByteArrayToFile(target, (byte[]) data);
                } else {
                    // Any other data, null included, is written as its String.valueOf text in
                    // UTF-8, so null becomes the text null.
                    FileUtils.write(target, String.valueOf(data), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                // A failed write skips only this attachment, and no entry is added for it.
                continue;
            }
            files.add(new AttachmentFile(attachment, new ZipArchiver.Entry(target.getPath(), archiveDir)));
        }
        return files;
    }
}
