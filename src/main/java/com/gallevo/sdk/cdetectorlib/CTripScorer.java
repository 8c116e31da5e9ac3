/*
 * Runs trip scoring in native code. Build a Config first, optionally setting its logger
 * configuration, then pass it to the CTripScorer constructor. score sends the native pointers of
 * the trip info and event list, along with the Java objects, to JNI and wraps the result. The
 * scorer and its Config each free their own native object in finalize when they own it.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripScorer {
  private transient long nativePtr;
  protected transient boolean ownsMemory;

  protected CTripScorer(long cPtr, boolean cMemoryOwn) {
    ownsMemory = cMemoryOwn;
    nativePtr = cPtr;
  }

  public CTripScore score(CTripInfo info, CEventDataList list) {
    // The returned CTripScore owns the native result, so its finalize frees it.
    return new CTripScore(cdetectorlibJNI.s300530c_sff96d81(nativePtr, this, CTripInfo.getCPtr(info), info, CEventDataList.getCPtr(list), list), true);
  }

  synchronized protected void finalize() {
    if (nativePtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        cdetectorlibJNI.delete_s300530c(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public CTripScorer(Config config) {
    // Config.getCPtr gives 0 for a null config, so the native constructor receives a null pointer.
    this(cdetectorlibJNI.new_s300530c(Config.getCPtr(config), config), true);
  }

  public static class Config {
    private transient long nativePtr;
    protected transient boolean ownsMemory;

    protected Config(long cPtr, boolean cMemoryOwn) {
      ownsMemory = cMemoryOwn;
      nativePtr = cPtr;
    }

    protected static long getCPtr(Config obj) {
      return (obj == null) ? 0 : obj.nativePtr;
    }

    @Override
    protected void finalize() {
      // Locking on this keeps the release to a single time, as in the other wrappers.
      synchronized (this) {
        if (nativePtr != 0) {
          if (ownsMemory) {
            ownsMemory = false;
            cdetectorlibJNI.delete_s300530c_Config(nativePtr);
          }
          nativePtr = 0;
        }
      }
    }

    public void setLoggerConfig(CLoggerConfig value) {
      // Passes the logger configuration's native pointer, which is 0 when value is null.
      cdetectorlibJNI.s300530c_Config_loggerConfig_set(nativePtr, this, CLoggerConfig.getCPtr(value), value);
    }

    public Config() {
      this(cdetectorlibJNI.new_s300530c_Config(), true);
    }

  }

}
