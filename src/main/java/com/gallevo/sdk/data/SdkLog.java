/*
 * Builds one SDK log record stamped with the SDK version, the device manufacturer and model, the
 * Android API level and the current time. The message and the component names are cut to bounded
 * lengths. newSdkLog is the only code here that fills the fields. equals and hashCode compare
 * every field, so all strings must be non-null.
 */
package com.gallevo.sdk.data;

import android.os.Build;

import com.gallevo.sdk.utilities.PublicApiUtility;
import com.gallevo.sdk.utilities.SdkClock;

public class SdkLog extends DataPoint {
  public String buildVersion;

  public String deviceType;

  public String deviceVersion;

  public String componentClass;

  public String componentMethod;

  public int level;

  public String message;

  public static SdkLog newSdkLog(int level, String message,
                                 String componentClass, String componentMethod) {
    SdkLog log = new SdkLog();
    log.buildVersion = PublicApiUtility.getSdkVersion();
    // deviceType joins the manufacturer and the model with a hyphen.
    log.deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
    log.deviceVersion = Integer.toString(Build.VERSION.SDK_INT);

    // The message is cut to 128 characters before trimming, so leading blanks use up the limit: a
    // 130-character message that starts with two spaces keeps its first 128 characters, then trims
    // to 126.
    log.level = level;
    // Trim whitespace and ensure string does not exceed a certain length
    log.message = message.substring(0, Math.min(message.length(), 128)).trim();
    // Component names are cut to 64 characters but, unlike the message, not trimmed. All three
    // strings must be non-null, since substring is called on them.
    log.componentClass = componentClass.substring(0, Math.min(componentClass.length(), 64));
    log.componentMethod = componentMethod.substring(0, Math.min(componentMethod.length(), 64));
    log.timestamp = SdkClock.getCurrentTime();
    return log;
  }

  @Override
  public int uploadSizeBytes() {
    // Fixed 598-byte estimate, whatever the actual string lengths.
    return 598;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact-class check means a subclass instance is not equal to an SdkLog.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SdkLog sdkLog = (SdkLog) o;

    if (level != sdkLog.level) return false;
    if (!buildVersion.equals(sdkLog.buildVersion)) return false;
    if (!deviceVersion.equals(sdkLog.deviceVersion)) return false;
    if (!deviceType.equals(sdkLog.deviceType)) return false;
    if (!componentClass.equals(sdkLog.componentClass)) return false;
    if (!componentMethod.equals(sdkLog.componentMethod)) return false;
    return message.equals(sdkLog.message);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + buildVersion.hashCode();
    result = 31 * result + deviceVersion.hashCode();
    result = 31 * result + deviceType.hashCode();
    result = 31 * result + componentClass.hashCode();
    result = 31 * result + componentMethod.hashCode();
    result = 31 * result + level;
    result = 31 * result + message.hashCode();
    return result;
  }
}
