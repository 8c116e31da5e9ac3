/*
 * Stores debug entries in one SQLite table as type, timestamp, key JSON text and value JSON text,
 * and reads them back as DebugItem objects. initialize() counts the rows, deletes rows whose value
 * is over the size threshold, and trims old rows. save() refuses oversized values, inserts with
 * the current SdkClock time and trims again. The in-memory itemCount is shared by all these paths
 * and by deleteOlderThan, each adjusting it as rows are added or deleted. All reads go through
 * parseCursor.
 */
package com.gallevo.sdk.engine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugDataStore {
  // key names
  private static final String TABLE_NAME = "debugData";
  private static final String TABLE_FIELD_TYPE = "type";
  private static final String TABLE_FIELD_TIMESTAMP = "timestamp";
  private static final String TABLE_FIELD_KEY = "key";
  private static final String TABLE_FIELD_VALUE = "value";
  private static final String TABLE_FIELD_VALUE_LENGTH = "value_length";

  /**
   * The table has no value_length column; that name only appears as an alias in the big-values
   * query. Because there is no IF NOT EXISTS clause, createTable must run only when the table is
   * absent, since SQLite rejects creating an existing table.
   */
  private final static String CREATE_TABLE_SQL = String.format(Locale.US,
      "CREATE TABLE %s (%s TEXT, %s INTEGER, %s TEXT, %s TEXT)", TABLE_NAME,
      TABLE_FIELD_TYPE, TABLE_FIELD_TIMESTAMP, TABLE_FIELD_KEY, TABLE_FIELD_VALUE);

  /**
   * Ascending timestamp order puts the oldest entries first, which trimOldEntries relies on when
   * it picks its cutoff item.
   */
  private final static String SELECT_ALL_SQL = String.format(Locale.US,
      "SELECT %s, %s, %s, %s FROM %s ORDER BY %s ASC", TABLE_FIELD_TYPE, TABLE_FIELD_KEY,
      TABLE_FIELD_VALUE, TABLE_FIELD_TIMESTAMP, TABLE_NAME, TABLE_FIELD_TIMESTAMP);

  /**
   * Entries whose value JSON reaches this length are not saved, and entries longer than
   * this are removed from the debugData table on initialization.
   */
  private final static int VALUE_STRING_BYTE_LENGTH_THRESHOLD = 900000;

  /**
   * Query listing records with values larger than the threshold, for troubleshooting
   * problematic items.
   */
  private final static String SELECT_BIG_VALUES_SQL = String.format(Locale.US,
      "SELECT %s, %s, length(%s) AS %s FROM %s WHERE length(%s) > %d ORDER BY %s ASC",
      TABLE_FIELD_TYPE, TABLE_FIELD_TIMESTAMP, TABLE_FIELD_VALUE, TABLE_FIELD_VALUE_LENGTH,
      TABLE_NAME, TABLE_FIELD_VALUE, VALUE_STRING_BYTE_LENGTH_THRESHOLD, TABLE_FIELD_TIMESTAMP);

  // Item count at which the oldest entries get trimmed.
  private static final int MAX_ITEM_LIMIT = 400;

  private static final String TAG = "DebugDataStore";

  private final SQLiteDatabase database;

  /**
   * Running row count kept in memory. initialize() sets it, save() increments it, and the delete
   * counts from deleteOlderThan and the big-value cleanup reduce it.
   */
  int itemCount;

  DebugDataStore(SQLiteDatabase database) {
    this.database = database;
  }

  /**
   * Returns an empty list for a null cursor. Rows whose key or value is not valid JSON are logged
   * and skipped. A SQLiteBlobTooBigException ends the loop, and the items collected before it are
   * still returned.
   */
  private List<DebugItem> parseCursor(Cursor cursor) {
    List<DebugItem> items = new ArrayList<>(0);
    if (cursor != null) {
      try {
        items = new ArrayList<>(cursor.getCount());
        for (boolean hasRows = cursor.moveToFirst(); hasRows; hasRows = cursor.moveToNext()) {
          String key = cursor.getString(cursor.getColumnIndex(TABLE_FIELD_KEY));
          String value = cursor.getString(cursor.getColumnIndex(TABLE_FIELD_VALUE));
          String type = cursor.getString(cursor.getColumnIndex(TABLE_FIELD_TYPE));
          long timestamp = cursor.getLong(cursor.getColumnIndex(TABLE_FIELD_TIMESTAMP));

          try {
            DebugItem item = new DebugItem(type, new JSONObject(key), new JSONObject(value),
                timestamp);

            items.add(item);
          } catch (JSONException e) {
            SdkLogger.debug(TAG, "getItemsFromCursor", "Unable to parse entry from debug database: %s", e.getMessage());
          }
        }
      } catch (SQLiteBlobTooBigException e) {
        SdkLogger.debugWithThrowable(TAG, "getItemsFromCursor", e, "Unable to read entry from debug data store");
      }
    }
    return items;
  }

  private void trimOldEntries() {
    // Deletes the oldest MAX_ITEM_LIMIT/2 entries once itemCount reaches MAX_ITEM_LIMIT
    if (itemCount >= MAX_ITEM_LIMIT) {
      List<DebugItem> items = getAllItems();
      if (items.size() >= MAX_ITEM_LIMIT / 2) {
        // Worked case with the limit of 400: once itemCount reaches 400 and at least 200 rows are
        // read, index 199 is the 200th oldest row. Deleting everything stamped at or before it
        // removes at least 200 rows, and more when later rows share that timestamp.
        long timestampOfMiddleItem = items.get((MAX_ITEM_LIMIT / 2) - 1).getTimestamp();
        deleteOlderThan(timestampOfMiddleItem);
      }
    }
  }

  void createTable() {
    database.execSQL(CREATE_TABLE_SQL);
  }

  /**
   * The cursor is closed in finally even if parsing throws.
   */
  public List<DebugItem> getAllItems() {
    Cursor cursor = database.rawQuery(SELECT_ALL_SQL, null);
    try {
      return parseCursor(cursor);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Matches SdkDiagnostic rows whose key JSON text contains "diagnosticType":0, newest timestamp
   * first, limited to one row. The result is the most recent such entry, or null when none exists.
   */
  public DebugItem getLatestSdkDiagnostic() {
    Cursor cursor = database.query(false, TABLE_NAME,
        new String[]{
            TABLE_FIELD_TYPE, TABLE_FIELD_KEY, TABLE_FIELD_VALUE, TABLE_FIELD_TIMESTAMP
        }, TABLE_FIELD_TYPE + "=? AND " + TABLE_FIELD_KEY +" LIKE ?",
        new String[] {
            "SdkDiagnostic", "%\"diagnosticType\":" +
            String.valueOf(0) + "%"
        }, null, null, TABLE_FIELD_TIMESTAMP + " desc",
        "1");
    try {
      List<DebugItem> items = parseCursor(cursor);
      if (items.isEmpty()) {
        return null;
      } else {
        return items.get(0);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

  }

  /**
   * The condition is inclusive (<=), so rows stamped exactly at the given time are removed too.
   * itemCount drops by the number of rows SQLite reports deleted.
   */
  public void deleteOlderThan(long timestamp) {
    int deletedCount = database.delete(TABLE_NAME,
        TABLE_FIELD_TIMESTAMP + " <= " + timestamp, null);
    itemCount -= deletedCount;
  }

  /**
   * If the count query returns no cursor, itemCount starts at 0.
   */
  void initialize() {
    Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
    if (cursor != null) {
      cursor.moveToFirst();
      itemCount = cursor.getInt(0);
      cursor.close();
    } else {
      itemCount = 0;
    }
    // Oversized rows go first because trimming reads every row through getAllItems, and such rows
    // could raise the blob-too-big error that stops parseCursor.
    logAndDeleteBigValueEntries();
    trimOldEntries();
  }

  /**
   * Logs the type, timestamp and value length of each row over the threshold. It then deletes them
   * with the same length condition and subtracts the deleted count from itemCount.
   */
  private void logAndDeleteBigValueEntries() {
    Cursor cursor = database.rawQuery(SELECT_BIG_VALUES_SQL, null);
    try {
      boolean hasRows = cursor.moveToFirst();
      int numRows = cursor.getCount();
      if (numRows != 0) {
        SdkLogger.debug(TAG, "logAndDeleteBigValueEntries",
            String.format(Locale.US, "%d entries with big value JSON found, deleting them.", numRows));
      }
      while (hasRows) {
        SdkLogger.debug(TAG, "logAndDeleteBigValueEntries", "%s=%s, %s=%d, %s=%d",
            TABLE_FIELD_TYPE,
            cursor.getString(cursor.getColumnIndex(TABLE_FIELD_TYPE)),
            TABLE_FIELD_TIMESTAMP,
            cursor.getLong(cursor.getColumnIndex(TABLE_FIELD_TIMESTAMP)),
            TABLE_FIELD_VALUE_LENGTH,
            cursor.getInt(cursor.getColumnIndex(TABLE_FIELD_VALUE_LENGTH)));
        hasRows = cursor.moveToNext();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // delete entries with values above the threshold
    int deletedEntries = database.delete(TABLE_NAME,
        String.format(Locale.US, "length(%s) > %d", TABLE_FIELD_VALUE,
            VALUE_STRING_BYTE_LENGTH_THRESHOLD), null);
    itemCount -= deletedEntries;
  }

  /**
   * Measures the value's UTF-8 byte count and skips the item at 900000 bytes or more, so a value
   * of exactly 900000 bytes is not stored. The item's own timestamp is ignored in favour of the
   * current SdkClock time. Each stored item raises itemCount and may trigger trimming.
   */
  public void save(DebugItem item) {
    // Entries with a value JSON at or above the threshold are not stored
    boolean willExceedMaxCursorWindowSize = item.getValue().getBytes(StandardCharsets.UTF_8)
            .length >= VALUE_STRING_BYTE_LENGTH_THRESHOLD;
    if (willExceedMaxCursorWindowSize) {
      SdkLogger.debug(TAG, "save", String.format(Locale.US, "Value JSON of Item type %s is too big, skipping save", item.getType()));
      return;
    }
    long timestamp = SdkClock.getCurrentTime();
    ContentValues values = new ContentValues();
    values.put(TABLE_FIELD_TYPE, item.getType());
    values.put(TABLE_FIELD_TIMESTAMP, timestamp);
    values.put(TABLE_FIELD_KEY, item.getKey());
    values.put(TABLE_FIELD_VALUE, item.getValue());
    database.insert(TABLE_NAME, null, values);
    itemCount++;

    trimOldEntries();
  }

  /**
   * One entry. Key and value are kept as JSONObjects, and getKey and getValue serialize them
   * afresh on each call; that text is what goes into the table.
   */
  public static class DebugItem {

    private String type;
    private JSONObject keyJson;
    private JSONObject valueJson;
    private long timestamp;


    // Getter Methods
    public JSONObject getKeyJson() {
      return keyJson;
    }

    public String getKey() {
      return keyJson.toString();
    }

    public long getTimestamp() {
      return timestamp;
    }

    public String getType() {
      return type;
    }

    public JSONObject getValueJson() {
      return valueJson;
    }

    public String getValue() {
      return valueJson.toString();
    }

    /**
     * Items built by callers carry timestamp -1. Real timestamps appear only on items read back
     * from the table.
     */
    public DebugItem(String type, JSONObject keyJson, JSONObject valueJson) {
      this(type, keyJson, valueJson, -1);
    }

    private DebugItem(String type, JSONObject keyJson, JSONObject valueJson, long timestamp) {
      this.type = type;
      this.keyJson = keyJson;
      this.valueJson = valueJson;
      this.timestamp = timestamp;
    }
  }
}
