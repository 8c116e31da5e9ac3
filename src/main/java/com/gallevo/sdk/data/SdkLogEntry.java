/*
 * Represents one log line: a timestamped message tagged with component class, method and process
 * id, kept as single-line JSON. New entries clip their text at construction, while fromJson
 * restores a stored line. The JSON text is built lazily on the first getSizeBytes or writeTo call
 * and cached, so both use the same text.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.io.IOException;
import java.io.Writer;

import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkLogEntry {
  private final long timestamp;
  private final String componentClass;
  private final String componentMethod;
  private final String message;
  private final int processId;
  /**
   * Null until buildJson succeeds; stays null if building fails, so later calls try again.
   */
  private String cachedJson;

  private enum LogEntryField {
    COMPONENT_CLASS("component_class"),
    COMPONENT_METHOD("component_method"),
    TIMESTAMP("timestamp"),
    MESSAGE("message"),
    PROCESS_ID("process_id");

    private final String key;
    LogEntryField(String key) {
      this.key = key;
    }
    public String getKey() {
      return key;
    }
  }

  /**
   * Arguments must not be null. Class and method names keep at most 64 characters, so a
   * 70-character name loses its last 6. The message is cut to 1024 characters and then trimmed, so
   * it may end up shorter.
   */
  public SdkLogEntry(final String message,
                     final String componentClass,
                     final String componentMethod) {
    final int MAX_CLASS_LENGTH = 64;
    this.componentClass = componentClass.substring(0, Math.min(componentClass.length(), MAX_CLASS_LENGTH));
    this.componentMethod = componentMethod.substring(0, Math.min(componentMethod.length(), MAX_CLASS_LENGTH));

    final int MAX_MESSAGE_LENGTH = 1024;
    this.message = message.substring(0, Math.min(message.length(), MAX_MESSAGE_LENGTH)).trim();

    this.processId = android.os.Process.myPid();
    this.timestamp = SdkClock.getCurrentTime();
  }

  /**
   * All five keys are required, and a missing one throws JSONException.
   */
  private SdkLogEntry(JSONObject jsonObject) throws JSONException {
    this.cachedJson = null;
    this.componentClass = jsonObject.getString(LogEntryField.COMPONENT_CLASS.getKey());
    this.componentMethod = jsonObject.getString(LogEntryField.COMPONENT_METHOD.getKey());
    this.message = jsonObject.getString(LogEntryField.MESSAGE.getKey());
    this.processId = jsonObject.getInt(LogEntryField.PROCESS_ID.getKey());
    this.timestamp = jsonObject.getLong(LogEntryField.TIMESTAMP.getKey());
  }

  private void buildJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(LogEntryField.TIMESTAMP.getKey(), timestamp);
      jsonObject.put(LogEntryField.COMPONENT_CLASS.getKey(), componentClass);
      jsonObject.put(LogEntryField.COMPONENT_METHOD.getKey(), componentMethod);
      jsonObject.put(LogEntryField.PROCESS_ID.getKey(), processId);
      jsonObject.put(LogEntryField.MESSAGE.getKey(), message);
    } catch (JSONException e) {
      SdkLogger.debug("SdkLogEntry", "getJson",
        "Exception occurred when trying to convert SdkLog to JSON: " + e.getMessage());
      jsonObject = null;
    }
    if (jsonObject != null) {
      cachedJson = jsonObject.toString().replace('\n', ' ');
    }
  }

  public static SdkLogEntry fromJson(String text) throws JSONException {
    if (text.length() > 0) {
      final JSONObject jsonObject = new JSONObject(text);
      return new SdkLogEntry(jsonObject);
    } else {
      return null;
    }
  }

  /**
   * UTF-8 length of the cached line plus 2, or 0 if the JSON could not be built. For example, a
   * 100-byte line reports 102.
   */
  public long getSizeBytes() {
    if (cachedJson == null) {
      buildJson();
    }
    if (cachedJson != null) {
      return cachedJson.getBytes(Charsets.UTF_8).length + 2;
    } else {
      return 0;
    }
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Writes nothing when the JSON could not be built.
   */
  public void writeTo(Writer writer) throws IOException {
    if (cachedJson == null) {
      buildJson();
    }
    if (cachedJson != null) {
      writer.write(cachedJson);
      writer.write('\n');
    }
  }
}
