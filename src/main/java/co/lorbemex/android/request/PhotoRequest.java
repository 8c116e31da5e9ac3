/*
 * Photo upload body with a type, an optional multiple flag, a list of uploaded items and one
 * optional video item. Each item pairs a type with a storage path.
 */
package co.lorbemex.android.request;

import java.util.ArrayList;

import co.lorbemex.android.libs.json.JsonField;

public final class PhotoRequest {
  public static final class PhotoUpload {
    @JsonField(name = "photo_type")
    public String photoType;

    @JsonField(name = "s3_path")
    public String path;
  }

  @JsonField(name = "photo_type")
  public String photoType;

  /**
   * Boxed, so it can stay null when unset.
   */
  @JsonField(name = "multiple")
  public Boolean multiple;

  @JsonField(name = "photo")
  public ArrayList<PhotoUpload> photo;

  @JsonField(name = "video")
  public PhotoUpload video;
}
