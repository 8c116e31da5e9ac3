package co.lorbemex.android.network;

import java.io.File;
import java.util.Locale;

import co.lorbemex.android.data.model.Media;

public class MultipartPart {
    public String partType;
    public String value;
    public String name;
    public String mimeType;
    public String fileName;
    public File file;

    private MultipartPart() {
        // Prevent it to be instantiated
    }

    /**
     * Files that do not exist become a null file. The uploaded name is always rebuilt from the
     * local id, for example "photos_7.jpg" or "videos_7.mp4", and that replaces the filename set
     * just above.
     */
    public static MultipartPart fromAttachment(Media attachment) {
        MultipartPart part = new MultipartPart();

        // Check if the file exists locally
        File file = new File(attachment.filename);

        // Set the attachment to be a file to upload
        // And we must also set mimetype and file name
        part.file = file.isFile() ? file : null;
        part.fileName = attachment.filename;
        if (Media.MediaType.Video == attachment.type) {
            part.mimeType = "video/mp4";
            part.fileName = String.format(Locale.US, "videos_%d.mp4", attachment.localId);
        } else {
            part.mimeType = "image/jpeg";
            part.fileName = String.format(Locale.US, "photos_%d.jpg", attachment.localId);
        }
        part.partType="file";
        return part;
    }

    /**
     * A plain form field; partType stays null.
     */
    public static MultipartPart fromField(String name, String value) {
        MultipartPart part = new MultipartPart();
        part.name = name;
        part.value = value;
        return part;
    }
}
