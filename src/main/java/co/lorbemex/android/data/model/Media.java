/*
 * Media item mapped from JSON that tracks its kind, upload status and file names alongside a local
 * id and a media id.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.libs.json.JsonField;

public class Media {
    @JsonField(name = "local_id")
    public Integer localId;
    @JsonField(name = "media_id")
    public Integer mediaId;
    @JsonField(name = "type")
    public MediaType type;
    @JsonField(name = "status")
    public MediaStatus status;
    @JsonField(name = "filename")
    public String filename;
    @JsonField(name = "thumbnail_filename")
    public String thumbnailFilename;

    /**
     * Sets every field except mediaId, which stays null; the int localId is boxed into the Integer
     * field.
     */
    public static Media create(
      int localId,
      MediaType type,
      MediaStatus status,
      String filename,
      String thumbnailFilename
    ) {
        Media media = new Media();

        media.localId = localId;
        media.type = type;
        media.status = status;
        media.filename = filename;
        media.thumbnailFilename = thumbnailFilename;

        return media;
    }

    public enum MediaType {
        Photo,
        Video,
        Screenshot
    }

    public enum MediaStatus {
        Selected,
        Pending,
        Uploading,
        Uploaded,
        Failed
    }
}
