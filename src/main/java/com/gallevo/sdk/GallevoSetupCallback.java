package com.gallevo.sdk;

/**
 * Interface for defining callbacks from asynchronous call.
 */
public interface GallevoSetupCallback {

  /**
   * Called after the SDK setup is finished.
   *
   * @param operationResult contains the status indicating success or error of an operation. In case
   *                        the operation fails, it contains an error message and an appropriate
   *                        error code.
   */
  void onSetup(GallevoOperationResult operationResult);
}
