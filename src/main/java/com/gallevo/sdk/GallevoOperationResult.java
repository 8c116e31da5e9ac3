/*
 * Reports how an asynchronous operation ended: the two factories fix the outcome, a success
 * carrying no error code or message and a failure carrying both as given.
 */
package com.gallevo.sdk;

public class GallevoOperationResult {

  private enum Outcome {
    SUCCESS, ERROR
  }

  private Outcome status;

  private GallevoErrorCode errorCode;
  private String errorMessage;

  /**
   * Private, so the two factories are the only way to build a result.
   */
  private GallevoOperationResult(Outcome status,
                                  GallevoErrorCode errorCode,
                                  String errorMessage) {
    this.status = status;
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public static GallevoOperationResult createSuccess() {
    return new GallevoOperationResult(Outcome.SUCCESS, null, null);
  }

  public static GallevoOperationResult createError(GallevoErrorCode errorCode, String errorMessage) {
    return new GallevoOperationResult(Outcome.ERROR, errorCode, errorMessage);
  }

  public GallevoErrorCode getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public boolean isSuccess() {
    // Only the outcome decides success; the error fields are not consulted.
    return this.status == Outcome.SUCCESS;
  }
}
