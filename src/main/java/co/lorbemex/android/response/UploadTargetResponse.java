/*
 * Upload target made of a URL plus a map of named string fields returned with it.
 */
package co.lorbemex.android.response;

import java.util.HashMap;

import co.lorbemex.android.libs.json.JsonField;

public class UploadTargetResponse {
  @JsonField(name = "url")
  public String url;

  @JsonField(name = "fields")
  public HashMap<String, String> fields;
}
