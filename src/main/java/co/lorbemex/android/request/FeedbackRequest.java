/*
 * Feedback body with an optional rating and text. The rating is an Integer, so it can be left
 * null.
 */
package co.lorbemex.android.request;

import co.lorbemex.android.libs.json.JsonField;

public final class FeedbackRequest {
  @JsonField(name = "rating")
  private Integer rating;

  @JsonField(name = "feedback")
  private String feedback;

  public FeedbackRequest() {}

  public FeedbackRequest(Integer rating, String feedback) {
    this.rating = rating;
    this.feedback = feedback;
  }
}
