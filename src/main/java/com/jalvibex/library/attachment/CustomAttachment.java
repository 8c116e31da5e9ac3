/*
 * Holds an attachment's display name, an optional file name and its data. AttachmentWriter writes
 * the data by type: a File is copied, a byte array written as is, anything else written as text.
 */
package com.jalvibex.library.attachment;

/** A file or value that the app adds to a report. */
public class CustomAttachment {
    private final String name;
    private final String fileName;
    private final Object dataObject;

    public CustomAttachment(String name, String fileName, Object dataObject) {
        this.name = name;
        this.fileName = fileName;
        this.dataObject = dataObject;
    }

    public String getName() {
        return name;
    }

    public Object getDataObject() {
        return dataObject;
    }

    /** The attachment's file name in the bundle, or the given default when it has none. */
    public String getFileName(String defaultName) {
        return fileName != null ? fileName : defaultName;
    }
}
