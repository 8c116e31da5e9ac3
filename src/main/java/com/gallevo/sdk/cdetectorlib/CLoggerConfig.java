/*
 * Wraps a native logger configuration that pairs a lowest accepted log level with a sink. The
 * constructors get the native handle from cdetectorlibJNI, getCPtr hands it to other native calls,
 * and finalize frees it only when this wrapper owns it.
 */
package com.gallevo.sdk.cdetectorlib;

public class CLoggerConfig {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CLoggerConfig(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CLoggerConfig obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        if (memOwn) {
          memOwn = false;
          cdetectorlibJNI.delete_sa592488(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  public CLoggerConfig() {
    this(cdetectorlibJNI.new_sa592488__SWIG_0(), true);
  }

  public CLoggerConfig(LogLevel2 lowestAcceptableLogLevel, CLoggerSinkIf loggerSink) {
    // The level is converted with getValue before the native call, so a null level throws
    // NullPointerException; a null sink passes handle 0.
    this(cdetectorlibJNI.new_sa592488__SWIG_1(lowestAcceptableLogLevel.getValue(), CLoggerSinkIf.getCPtr(loggerSink), loggerSink), true);
  }

}
