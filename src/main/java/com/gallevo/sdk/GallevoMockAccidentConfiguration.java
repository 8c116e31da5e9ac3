package com.gallevo.sdk;

/**
 * Represents suggested conditions under which the mock accident callbacks should be triggered.
 *
 */
public class GallevoMockAccidentConfiguration {

  private GallevoAccidentConfidence potentialCallbackConfidence =
      GallevoAccidentConfidence.HIGH;

  private GallevoAccidentConfidence finalCallbackConfidence =
      GallevoAccidentConfidence.HIGH;

  /**
   * This count is paired with the confidence level and is reset to 0 by
   * shouldInvalidateFinalCallback.
   */
  private int potentialCallbackConfidenceNumber = 70;

  private int finalCallbackConfidenceNumber = 70;

  /**
   * Example: with the default of 40, the final callback follows the potential one about 40 seconds
   * later.
   */
  private int delayBetweenCallbacksSeconds = 40;

  public GallevoMockAccidentConfiguration() {
  }

  public int getDelayBetweenCallbacksSeconds() {
    return delayBetweenCallbacksSeconds;
  }

  public GallevoAccidentConfidence getFinalCallbackConfidence() {
    return finalCallbackConfidence;
  }

  public int getFinalCallbackConfidenceNumber() {
    return finalCallbackConfidenceNumber;
  }

  public GallevoAccidentConfidence getPotentialCallbackConfidence() {
    return potentialCallbackConfidence;
  }

  public int getPotentialCallbackConfidenceNumber() {
    return potentialCallbackConfidenceNumber;
  }

  /**
   * Sets the delay between trigger of potential and final accident callbacks.
   *
   * @param delayBetweenCallbacksSeconds
   */
  public void setDelayBetweenCallbacksSeconds(int delayBetweenCallbacksSeconds) {
    this.delayBetweenCallbacksSeconds = delayBetweenCallbacksSeconds;
  }

  /**
   * Set the confidence score used to make a final decision on whether it was indeed an accident or
   * not. Defaults to HIGH.
   *
   * @param finalCallbackConfidence
   */
  public void setFinalCallbackConfidence(GallevoAccidentConfidence finalCallbackConfidence) {
    this.finalCallbackConfidence = finalCallbackConfidence;
  }

  /**
   * Set the confidence score samples used to make a final decision on whether it was indeed an
   * accident or not. Defaults to 70.
   *
   * @param finalCallbackConfidenceNumber
   */
  public void setFinalCallbackConfidenceNumber(int finalCallbackConfidenceNumber) {
    this.finalCallbackConfidenceNumber = finalCallbackConfidenceNumber;
  }

  /**
   * Set the confidence score that should be used to make a preliminary guess on whether it was an
   * accident or not. Defaults to HIGH.
   *
   * @param potentialCallbackConfidence
   */
  public void setPotentialCallbackConfidence(GallevoAccidentConfidence potentialCallbackConfidence) {
    this.potentialCallbackConfidence = potentialCallbackConfidence;
  }

  /**
   * Set the confidence score samples used to make a preliminary guess on whether it was an accident
   * or not. Defaults to 70.
   *
   * @param potentialCallbackConfidenceNumber
   */
  public void setPotentialCallbackConfidenceNumber(int potentialCallbackConfidenceNumber) {
    this.potentialCallbackConfidenceNumber = potentialCallbackConfidenceNumber;
  }

  /**
   * Call this function to simulate an invalidated accident.
   */
  public void shouldInvalidateFinalCallback() {
    this.finalCallbackConfidenceNumber = 0;
    this.finalCallbackConfidence = GallevoAccidentConfidence.INVALID;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GallevoMockAccidentConfiguration that = (GallevoMockAccidentConfiguration) o;

    if (potentialCallbackConfidenceNumber != that.potentialCallbackConfidenceNumber)
      return false;
    if (finalCallbackConfidenceNumber != that.finalCallbackConfidenceNumber)
      return false;
    if (delayBetweenCallbacksSeconds != that.delayBetweenCallbacksSeconds) return false;
    if (potentialCallbackConfidence != that.potentialCallbackConfidence) return false;
    return finalCallbackConfidence == that.finalCallbackConfidence;

  }

  @Override
  public int hashCode() {
    int result = potentialCallbackConfidence != null ? potentialCallbackConfidence.hashCode() : 0;
    result = 31 * result + (finalCallbackConfidence != null ? finalCallbackConfidence.hashCode() : 0);
    result = 31 * result + potentialCallbackConfidenceNumber;
    result = 31 * result + finalCallbackConfidenceNumber;
    result = 31 * result + delayBetweenCallbacksSeconds;
    return result;
  }
}
