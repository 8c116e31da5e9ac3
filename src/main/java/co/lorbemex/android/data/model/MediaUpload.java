/*
 * Upload record from JSON holding a media id, a URL and a storage path; only the id has a getter.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.libs.json.JsonField;

public class MediaUpload {
    @JsonField(name = "media_id")
    protected int id;

    @JsonField(name = "url")
    private String url;

    @JsonField(name = "s3_path")
    public String s3Path;

    public final int getId() {
        return id;
    }
}
