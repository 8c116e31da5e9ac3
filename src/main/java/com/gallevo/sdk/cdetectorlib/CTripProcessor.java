/*
 * Drives native trip detection. Construction binds a native processor to a Config and a callback
 * object. Data then flows in as motion samples, GPS fixes, speeds, motion events, raw byte arrays
 * or data sources. Status getters map native integers to ResultCode or EnableResultCode, and list,
 * feature and metrics getters return new owning wrappers. Config collects logger, sensor, country
 * and device settings before construction, while TripMetrics exposes read-only values.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripProcessor {
  protected transient boolean memOwn;
  private transient long cPtr;

  protected CTripProcessor(long cPtr, boolean memOwn) {
    this.memOwn = memOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CTripProcessor obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  @Override
  protected void finalize() {
    synchronized (this) {
      if (cPtr != 0) {
        if (memOwn) {
          memOwn = false;
          cdetectorlibJNI.delete_s9cad45b(cPtr);
        }
        cPtr = 0;
      }
    }
  }

  public boolean processRawData(byte[] data) {
    // The array is passed as given and the native boolean is returned unchanged.
    return cdetectorlibJNI.s9cad45b_s49238d5(cPtr, this, data);
  }

  public EnableResultCode processDataSource(CDataSourceIf dataSource) {
    // Passes both the data source handle and the object; a null source gives handle 0, and the
    // native integer is mapped through EnableResultCode.fromValue.
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_sf2f3614(cPtr, this, CDataSourceIf.getCPtr(dataSource), dataSource));
  }

  /**
   * This and the following status getters each make one native call and map the integer through
   * ResultCode.fromValue.
   */
  public ResultCode getTripStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_sb521f9d(cPtr, this));
  }

  public ResultCode getStopStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_s0486cb0(cPtr, this));
  }

  public ResultCode getStartStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_sc1d7742(cPtr, this));
  }

  public ResultCode getTurnStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_s58c7e82(cPtr, this));
  }

  public ResultCode getSpeedStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_sc2c7d7c(cPtr, this));
  }

  public ResultCode getHeadingStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_sc9a0730(cPtr, this));
  }

  public ResultCode getAccelStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_s5abf553(cPtr, this));
  }

  public ResultCode getGpsStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_s7ca687e(cPtr, this));
  }

  public ResultCode getBatteryStatus() {
    return ResultCode.fromValue(cdetectorlibJNI.s9cad45b_s59c230a(cPtr, this));
  }

  /**
   * The trip getters from here to getTripPhase map their native integer through EnableResultCode
   * instead of ResultCode.
   */
  public EnableResultCode getTripEvent() {
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_sb441ca9(cPtr, this));
  }

  public EnableResultCode getTripSummary() {
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_s7f08cb3(cPtr, this));
  }

  public EnableResultCode getTripOutcome() {
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_sb268271(cPtr, this));
  }

  public EnableResultCode getTripDetail() {
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_s111158b(cPtr, this));
  }

  public EnableResultCode getTripState() {
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_s774d518(cPtr, this));
  }

  public EnableResultCode getTripMode() {
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_s6719a59(cPtr, this));
  }

  public EnableResultCode getTripPhase() {
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_sb0f8bca(cPtr, this));
  }

  public CStringList getEventNames() {
    // Each call wraps a new native list as owning, so repeated calls yield separate lists, each
    // freed with its own wrapper; getWarnings works the same way.
    return new CStringList(cdetectorlibJNI.s9cad45b_s94fdfd0(cPtr, this), true);
  }

  public CStringList getWarnings() {
    return new CStringList(cdetectorlibJNI.s9cad45b_sdb6b31d(cPtr, this), true);
  }

  public CTripFeatures getFeatures() {
    // The features object and the metrics below are also wrapped as owning, so the caller holds
    // independent native objects.
    return new CTripFeatures(cdetectorlibJNI.s9cad45b_s6c7db63(cPtr, this), true);
  }

  public TripMetrics getTripMetrics() {
    return new TripMetrics(cdetectorlibJNI.s9cad45b_scba4555(cPtr, this), true);
  }

  /**
   * This and the three queries after it each make one native call; nothing is cached, so every
   * result reflects the processor at the moment of the call.
   */
  public boolean isTripActive() {
    return cdetectorlibJNI.s9cad45b_s6746d52(cPtr, this);
  }

  public boolean isTripPaused() {
    return cdetectorlibJNI.s9cad45b_s71a2322(cPtr, this);
  }

  public boolean isTripStarted() {
    return cdetectorlibJNI.s9cad45b_sc27b068(cPtr, this);
  }

  public boolean isTripEnded() {
    return cdetectorlibJNI.s9cad45b_sa7afadf(cPtr, this);
  }

  public EnableResultCode addTag(String key, String value) {
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_sd4a02a3(cPtr, this, key, value));
  }

  public EnableResultCode addEvent(String src_action, String event_type, String properties, long timestampMilliseconds) {
    // All four arguments go to native code unchanged, and the native integer result is mapped
    // through EnableResultCode.
    return EnableResultCode.fromValue(cdetectorlibJNI.s9cad45b_se10ea44__SWIG_0(cPtr, this, src_action, event_type, properties, timestampMilliseconds));
  }

  public boolean setLongValue(String key, long value) {
    // Returns the native boolean from storing value under key.
    return cdetectorlibJNI.s9cad45b_se4eb826(cPtr, this, key, value);
  }

  public void start() {
    cdetectorlibJNI.s9cad45b_s092d604(cPtr, this);
  }

  public void flush() {
    cdetectorlibJNI.s9cad45b_sbb38267(cPtr, this);
  }

  public void processMotionEvent(long timestamp, TripTriggerType tripTriggerType) {
    // The trigger is converted with getValue first, so a null trigger type throws
    // NullPointerException before native code is reached.
    cdetectorlibJNI.s9cad45b_s2fc397f(cPtr, this, timestamp, tripTriggerType.getValue());
  }

  public void processGpsFix(long timestamp, CGps gps, TripStopReason tripStopReason) {
    // A null gps passes handle 0, while a null tripStopReason throws NullPointerException at
    // getValue.
    cdetectorlibJNI.s9cad45b_s3c421d5(cPtr, this, timestamp, CGps.getCPtr(gps), gps, tripStopReason.getValue());
  }

  public void processGps(CGps gps) {
    cdetectorlibJNI.s9cad45b_sd0127f3(cPtr, this, CGps.getCPtr(gps), gps);
  }

  public void processMotion(CMotion motion) {
    cdetectorlibJNI.s9cad45b_s5f34d99(cPtr, this, CMotion.getCPtr(motion), motion);
  }

  public void processSpeed(long timestamp, double speed) {
    cdetectorlibJNI.s9cad45b_s89b7118__SWIG_1(cPtr, this, timestamp, speed);
  }

  public CTripProcessor(CTripProcessor.Config config, CTripProcessorCallbackIf tripProcessorCallback) {
    // The config and callback each travel as a handle plus the object, and a null for either
    // yields handle 0.
    this(cdetectorlibJNI.new_s9cad45b(CTripProcessor.Config.getCPtr(config), config, CTripProcessorCallbackIf.getCPtr(tripProcessorCallback), tripProcessorCallback), true);
  }

  /**
   * Holds the settings for a native processor and is passed to the CTripProcessor constructor.
   * Each setter writes directly into the native config.
   */
  public static class Config {
    protected transient boolean memOwn;
    private transient long cPtr;

    protected Config(long cPtr, boolean memOwn) {
      this.memOwn = memOwn;
      this.cPtr = cPtr;
    }

    protected static long getCPtr(CTripProcessor.Config obj) {
      return (obj == null) ? 0 : obj.cPtr;
    }

    @Override
    protected void finalize() {
      synchronized (this) {
        if (cPtr != 0) {
          if (memOwn) {
            memOwn = false;
            cdetectorlibJNI.delete_s9cad45b_Config(cPtr);
          }
          cPtr = 0;
        }
      }
    }

    public void setLoggerConfig(CLoggerConfig loggerConfig) {
      // Passes the logger config's handle and object; a null logger config gives handle 0, and
      // CSensors in setSensors behaves the same way.
      cdetectorlibJNI.s9cad45b_Config_loggerConfig_set(cPtr, this, CLoggerConfig.getCPtr(loggerConfig), loggerConfig);
    }

    public void setSensors(CSensors sensors) {
      cdetectorlibJNI.s9cad45b_Config_sensors_set(cPtr, this, CSensors.getCPtr(sensors), sensors);
    }

    public void setCountryCode(String code) {
      cdetectorlibJNI.s9cad45b_Config_countryCode_set(cPtr, this, code);
    }

    public void setDeviceType(String type) {
      cdetectorlibJNI.s9cad45b_Config_deviceType_set(cPtr, this, type);
    }

    public Config() {
      this(cdetectorlibJNI.new_s9cad45b_Config(), true);
    }

  }

  /**
   * Wraps native trip metrics, obtained as an owning wrapper from getTripMetrics. Each getter
   * reads one native field on every call.
   */
  public static class TripMetrics {
    protected transient boolean memOwn;
    private transient long cPtr;

    protected TripMetrics(long cPtr, boolean memOwn) {
      this.memOwn = memOwn;
      this.cPtr = cPtr;
    }

    @Override
    protected void finalize() {
      // Frees the native metrics only when owned, then zeroes the handle so a second run does
      // nothing.
      synchronized (this) {
        if (cPtr != 0) {
          if (memOwn) {
            memOwn = false;
            cdetectorlibJNI.delete_s9cad45b_s463a0dd(cPtr);
          }
          cPtr = 0;
        }
      }
    }

    public double getPgrDistanceFraction() {
      return cdetectorlibJNI.s9cad45b_s463a0dd_pgrDistanceFraction_get(cPtr, this);
    }

    public double getCarMountFraction() {
      return cdetectorlibJNI.s9cad45b_s463a0dd_carMountFraction_get(cPtr, this);
    }

    public long getNonIdleTimeMilliseconds() {
      return cdetectorlibJNI.s9cad45b_s463a0dd_nonIdleTimeMilliseconds_get(cPtr, this);
    }

    public TripMetrics() {
      this(cdetectorlibJNI.new_s9cad45b_s463a0dd(), true);
    }

  }

}
