/*
 * Response holding one integer rating, which defaults to 0 because it is primitive.
 */
package co.lorbemex.android.response;

import co.lorbemex.android.libs.json.JsonField;

public class RatingResponse {
  @JsonField(name = "rating")
  public int rating;
}
