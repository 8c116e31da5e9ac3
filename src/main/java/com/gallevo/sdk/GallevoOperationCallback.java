package com.gallevo.sdk;

/**
 * Interface for defining callbacks from asynchronous call.
 */
public interface GallevoOperationCallback {

  /**
   * Called after the operation finished.
   *
   * @param operationResult contains the status indicating success or error of an operation. In case
   *                        the operation fails, it contains an error message and an appropriate
   *                        error code.
   */
  void onCompletion(GallevoOperationResult operationResult);
}
