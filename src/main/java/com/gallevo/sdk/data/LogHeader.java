/*
 * Describes the SDK build, device, app and session that a log file belongs to, kept as one JSON
 * line. A header is built from the live Context and shared preferences, or rebuilt from a stored
 * line by fromJson. writeJson stores it, leaving out null fields. toUploadJson adds the file's
 * time range, level, uploader and a fixed log version, and writes absent ids as JSON null.
 * withSessionInfo fills in application and user ids that were not known when the header was made.
 */
package com.gallevo.sdk.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.utilities.PublicApiUtility;
import com.gallevo.sdk.utilities.SdkLogger;

import java.io.IOException;
import java.io.Writer;

import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LogHeader {
  private final String buildVersion;
  private final String deviceVersion;
  private final String deviceType;
  private final String packageName;
  /**
   * Taken from the device's Android id through PublicApiUtility.
   */
  private final String installationId;
  private final String userId;
  private final String driverId;
  private final String applicationId;
  /**
   * Formatted as versionName, underscore, versionCode, or empty when the package lookup fails.
   */
  private final String appVersion;

  /**
   * UTF-8 byte length of the last line written by writeJson plus 2; zero until writeJson succeeds.
   */
  private long bytesWritten;

  /**
   * Maps each header field to its JSON key. FILE_START_TIMESTAMP, FILE_END_TIMESTAMP, LEVEL,
   * UPLOADED_BY and LOG_VERSION are written only by toUploadJson.
   */
  private enum HeaderField {
    BUILD_VERSION("build_version"),
    DEVICE_VERSION("device_version"),
    DEVICE_TYPE("device_type"),
    INSTALLATION_ID("installation_id"),
    PACKAGE_NAME("package_name"),
    APPLICATION_ID("application_id"),
    UPLOADED_BY("uploaded_by"),
    DRIVER_ID("driver_id"),
    LEVEL("level"),
    FILE_START_TIMESTAMP("timestamp"),
    FILE_END_TIMESTAMP("timestamp_end"),
    APP_VERSION("app_version"),
    LOG_VERSION("log_version"),
    USER_ID("user_id");

    private final String key;
    HeaderField(String key) {
      this.key = key;
    }
    public String getKey() {
      return key;
    }
  }

  /**
   * Device fields come from Build and the Context. applicationId and userId are filled only when
   * the SDK was set up internally, and are null otherwise. userId is read from the configuration's
   * driver id, while driverId is read separately from the preferences.
   */
  public LogHeader(Context context) {
    this.bytesWritten = 0;
    this.buildVersion = PublicApiUtility.getSdkVersion();
    this.deviceVersion = Integer.toString(Build.VERSION.SDK_INT);
    this.deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
    this.installationId = PublicApiUtility.getAndroidId(context);
    this.packageName = context.getPackageName();

    final GallevoSharedPreferences sharedPreferences = GallevoSharedPreferences.getInstance(context);
    final boolean sdkSetupInternally = sharedPreferences.isSdkSetupInternally();
    if (sdkSetupInternally) {
      this.applicationId = sharedPreferences.getConfigKey();
      this.userId = sharedPreferences.getGallevoConfiguration().getDriverId();
    } else {
      this.applicationId = null;
      this.userId = null;
    }

    // For example, versionName "2.1" with versionCode 45 gives "2.1_45".
    String appVersion = "";
    try {
      final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      appVersion = info.versionName + "_" + String.valueOf(info.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      // Fall back to empty
    }
    this.appVersion = appVersion;

    this.driverId = sharedPreferences.getDriverId();
  }

  /**
   * The five device and package keys are required, and getString throws JSONException if any is
   * missing. The others use optString, which yields "" when a key is absent. emptyToNull turns
   * that "" back into null, so ids that writeJson dropped read back as null; appVersion stays "".
   */
  private LogHeader(JSONObject jsonObject) throws JSONException {
    this.bytesWritten = 0;
    this.buildVersion = jsonObject.getString(HeaderField.BUILD_VERSION.getKey());
    this.deviceVersion = jsonObject.getString(HeaderField.DEVICE_VERSION.getKey());
    this.deviceType = jsonObject.getString(HeaderField.DEVICE_TYPE.getKey());
    this.installationId = jsonObject.getString(HeaderField.INSTALLATION_ID.getKey());
    this.packageName = jsonObject.getString(HeaderField.PACKAGE_NAME.getKey());
    this.appVersion = jsonObject.optString(HeaderField.APP_VERSION.getKey());

    String applicationId = jsonObject.optString(HeaderField.APPLICATION_ID.getKey());
    this.applicationId = emptyToNull(applicationId);

    String userId = jsonObject.optString(HeaderField.USER_ID.getKey());
    this.userId = emptyToNull(userId);

    String driverId = jsonObject.optString(HeaderField.DRIVER_ID.getKey());
    this.driverId = emptyToNull(driverId);
  }

  /**
   * Copies the device fields and replaces only the two session ids; bytesWritten keeps its default
   * of 0.
   */
  private LogHeader(LogHeader header, String userId, String applicationId) {
    this.buildVersion = header.buildVersion;
    this.deviceVersion = header.deviceVersion;
    this.deviceType = header.deviceType;
    this.installationId = header.installationId;
    this.packageName = header.packageName;
    this.appVersion = header.appVersion;
    this.driverId = header.driverId;
    this.userId = userId;
    this.applicationId = applicationId;
  }

  /**
   * src must not be null; optString never returns null here.
   */
  private String emptyToNull(String src) {
    return src.isEmpty() ? null : src;
  }

  /**
   * The first five fields are dereferenced directly, so both headers need them non-null. The four
   * optional ids and version are compared null-safely.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || LogHeader.class != o.getClass()) return false;

    final LogHeader logHeader = (LogHeader) o;

    if (!buildVersion.equals(logHeader.buildVersion)) return false;
    if (!deviceVersion.equals(logHeader.deviceVersion)) return false;
    if (!deviceType.equals(logHeader.deviceType)) return false;
    if (!installationId.equals(logHeader.installationId)) return false;
    if (!packageName.equals(logHeader.packageName)) return false;
    if (applicationId != null ? !applicationId.equals(logHeader.applicationId) : logHeader.applicationId != null) return false;
    if (userId != null ? !userId.equals(logHeader.userId) : logHeader.userId != null) return false;
    if (appVersion != null ? !appVersion.equals(logHeader.appVersion) : logHeader.appVersion != null) return false;
    return !(driverId != null ? !driverId.equals(logHeader.driverId) : logHeader.driverId != null);
  }

  /**
   * Folds every field with the usual multiply-by-31 scheme, counting null as 0; the long
   * bytesWritten is folded to an int by xoring its high and low halves.
   */
  @Override
  public int hashCode() {
    int result = buildVersion != null ? buildVersion.hashCode() : 0;
    result = 31 * result + (deviceVersion != null ? deviceVersion.hashCode() : 0);
    result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
    result = 31 * result + (installationId != null ? installationId.hashCode() : 0);
    result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
    result = 31 * result + (applicationId != null ? applicationId.hashCode() : 0);
    result = 31 * result + (driverId != null ? driverId.hashCode() : 0);
    result = 31 * result + (userId != null ? userId.hashCode() : 0);
    result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
    result = 31 * result + (int) (bytesWritten ^ (bytesWritten >>> 32));
    return result;
  }

  /**
   * Returns the same instance when applicationId is already set or the SDK was not set up
   * internally. Otherwise it returns a new header with the ids from preferences, so callers must
   * use the returned value.
   */
  static public LogHeader withSessionInfo(final Context context,
                                          final LogHeader header) {
    if (header.applicationId != null) {
      return header;
    }

    final GallevoSharedPreferences sharedPreferences = GallevoSharedPreferences.getInstance(context);

    if (sharedPreferences.isSdkSetupInternally()) {
      return new LogHeader(
        header,
        sharedPreferences.getGallevoConfiguration().getDriverId(),
        sharedPreferences.getConfigKey());
    } else {
      return header;
    }
  }

  /**
   * Every optional key is always present, holding JSONObject.NULL when its field is null. start
   * and end are written as given. Returns null after logging if a put fails.
   */
  public JSONObject toUploadJson(String uploadedBy, int level, long start, long end) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(HeaderField.BUILD_VERSION.getKey(), buildVersion);
      jsonObject.put(HeaderField.DEVICE_VERSION.getKey(), deviceVersion);
      jsonObject.put(HeaderField.DEVICE_TYPE.getKey(), deviceType);
      jsonObject.put(HeaderField.INSTALLATION_ID.getKey(), installationId);
      jsonObject.put(HeaderField.PACKAGE_NAME.getKey(), packageName);
      if (applicationId == null) {
        jsonObject.put(HeaderField.APPLICATION_ID.getKey(), JSONObject.NULL);
      } else {
        jsonObject.put(HeaderField.APPLICATION_ID.getKey(), applicationId);
      }
      if (userId == null) {
        jsonObject.put(HeaderField.USER_ID.getKey(), JSONObject.NULL);
      } else {
        jsonObject.put(HeaderField.USER_ID.getKey(), userId);
      }
      if (appVersion == null) {
        jsonObject.put(HeaderField.APP_VERSION.getKey(), JSONObject.NULL);
      } else {
        jsonObject.put(HeaderField.APP_VERSION.getKey(), appVersion);
      }
      if (driverId == null) {
        jsonObject.put(HeaderField.DRIVER_ID.getKey(), JSONObject.NULL);
      } else {
        jsonObject.put(HeaderField.DRIVER_ID.getKey(), driverId);
      }
      jsonObject.put(HeaderField.FILE_START_TIMESTAMP.getKey(), start);
      jsonObject.put(HeaderField.FILE_END_TIMESTAMP.getKey(), end);
      jsonObject.put(HeaderField.LEVEL.getKey(), level);
      jsonObject.put(HeaderField.UPLOADED_BY.getKey(), uploadedBy);
      jsonObject.put(HeaderField.LOG_VERSION.getKey(), 1);
    } catch (JSONException e) {
      SdkLogger.error("LogHeader", "getUploadJson",
        "Exception occurred when trying to convert localStorageHeader to UploadHeader: " + e.getMessage());
      return null;
    }
    return jsonObject;
  }

  /**
   * text must not be null. An empty string gives null instead of an exception, while malformed
   * text throws JSONException.
   */
  public static LogHeader fromJson(String text) throws JSONException {
    if (text.length() > 0) {
      final JSONObject jsonObject = new JSONObject(text);
      return new LogHeader(jsonObject);
    } else {
      return null;
    }
  }

  /**
   * Writes the header as one line ended by a newline. Null fields are put with a null value, which
   * org.json treats as removing the key, so they are omitted. On JSONException nothing is written
   * and bytesWritten is unchanged.
   */
  public void writeJson(Writer writer) throws IOException {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(HeaderField.BUILD_VERSION.getKey(), buildVersion);
      jsonObject.put(HeaderField.DEVICE_VERSION.getKey(), deviceVersion);
      jsonObject.put(HeaderField.DEVICE_TYPE.getKey(), deviceType);
      jsonObject.put(HeaderField.INSTALLATION_ID.getKey(), installationId);
      jsonObject.put(HeaderField.PACKAGE_NAME.getKey(), packageName);
      jsonObject.put(HeaderField.APPLICATION_ID.getKey(), applicationId);
      jsonObject.put(HeaderField.USER_ID.getKey(), userId);
      jsonObject.put(HeaderField.DRIVER_ID.getKey(), driverId);
      jsonObject.put(HeaderField.APP_VERSION.getKey(), appVersion);
    } catch (JSONException e) {
      SdkLogger.debug("LogHeader", "getJson",
        "Exception occurred when trying to convert SdkLog to JSON: " + e.getMessage());
      jsonObject = null;
    }
    if (jsonObject != null) {
      // Newlines become spaces so the header always occupies exactly one line of the file.
      final String text = jsonObject.toString().replace('\n', ' ');
      writer.write(text);
      writer.write('\n');
      bytesWritten = text.getBytes(Charsets.UTF_8).length + 2;
    }
  }
}
