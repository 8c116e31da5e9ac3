/*
 * Forwards each native log level to the matching SdkLogger call, keeping the native tag and naming
 * the method "native".
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.cdetectorlib.CLoggerSinkIf;

/**
 * Routes the native library's log lines into the SDK's log.
 */
public class JLoggerSink extends CLoggerSinkIf {
  /**
   * One shared sink, created when the class loads.
   */
  public static final JLoggerSink instance = new JLoggerSink();

  @Override
  public void logDebug(String tag, String message) {
    // The message goes in as the argument of a "%s" format, so percent signs in native text are
    // printed as they are and not read as format codes.
    SdkLogger.debug(tag, "native", "%s", message);
  }

  @Override
  public void logError(String tag, String message) {
    SdkLogger.error(tag, "native", "%s", message);
  }

  @Override
  public void logInfo(String tag, String message) {
    SdkLogger.info(tag, "native", "%s", message);
  }

  @Override
  public void logWarn(String tag, String message) {
    SdkLogger.warn(tag, "native", "%s", message);
  }
}
