/*
 * Caches one blob per grid cell as a file on disk and tracks each cell in an SQLite table keyed by
 * (gridLat, gridLong), with fetch and last-visit timestamps. Subclasses supply the table name,
 * blob file prefix and concrete BaseGrid type. insertPoint prunes old and rarely visited rows,
 * writes the blob file, then upserts the row. findGrid and readPoint rebuild a grid from its row
 * plus its blob file. touchGrid refuses entries older than the retention window, and
 * saveDefaultGrid either seeds a default blob or refreshes an existing cell's fetch time.
 */
package com.gallevo.sdk.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.BaseGrid;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

// Maintains a cache of BaseGrid data structures
public abstract class BaseGridDataStore {
  /**
   * Retention window of 60 days, which is 5,184,000,000 ms; rows whose fetchTimestamp falls before
   * now minus this are treated as expired.
   */
  static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(60);

  protected Context context;
  protected SQLiteDatabase database;

  BaseGridDataStore(Context context, SQLiteDatabase database) {
    this.context = context;
    this.database = database;
  }

  void createTable() {
    // The composite primary key makes each cell unique, so the CONFLICT_REPLACE insert in
    // insertPoint overwrites a cell's row instead of adding a second one.
    String sql = "CREATE TABLE " +
                 getTableName() +
                 "(gridLat INTEGER, gridLong INTEGER, fetchTimestamp INTEGER, lastVisitTimestamp " +
                 "INTEGER, PRIMARY KEY (gridLat, gridLong))";
    database.execSQL(sql);
  }

  protected File getBlobDirectory() {
    return SdkUtils.getSdkDirectory(context);
  }

  public void saveDefaultGrid(BaseGrid point) {
    BaseGrid gridData = findGrid(point);
    if (gridData == null) {
      // save default blob with an older timestamp (59 days instead of 60)
      long fetchTimestamp = SdkClock.getCurrentTime() - TimeUnit.DAYS.toMillis(59);
      BaseGrid defaultPoint = createPoint(point.latitudeIndex, point.longitudeIndex);
      defaultPoint.fetchTimestamp = fetchTimestamp;
      defaultPoint.blobData = point.getDefaultBlob();
      if (!insertPoint(defaultPoint)) {
        SdkLogger.debug("BaseGridDataStore", "maybeSaveGridWithDefaultBlob",
          "Error saving dummy blob for grid: " + point.toString());
      }
    } else {
      // mark the point as just-fetched
      gridData.fetchTimestamp = SdkClock.getCurrentTime();
      // Re-inserting also rewrites the blob file and runs the pruning pass; the boolean result is
      // ignored here.
      insertPoint(gridData);
    }
  }

  public BaseGrid touchGrid(BaseGrid grid) {
    BaseGrid existingGrid = findGrid(grid);
    if (existingGrid == null) {
      return null;
    }
    long currentTimestamp = SdkClock.getCurrentTime();
    // Example: with now = 10,000,000,000 the cutoff is 4,816,000,000, so a fetchTimestamp of
    // 4,000,000,000 returns null.
    if (existingGrid.fetchTimestamp < currentTimestamp - RETENTION_MILLIS) {
      // More than 60 days old.
      return null;
    }

    ContentValues values = new ContentValues();
    // Only the lastVisitTimestamp column changes; the blob file and fetchTimestamp stay as stored.
    values.put("lastVisitTimestamp", existingGrid.updateTimestamp);
    String[] args = toQueryArgs(grid);
    database.update(getTableName(), values, "gridLat = ? AND gridLong = ?", args);

    return existingGrid;
  }

  void recreateTable() {
    // Drops the table and builds it again empty with the same schema.
    SdkHelpers.dropTableIfExists(database, getTableName());
    createTable();
  }

  protected abstract String getTableName();
  protected abstract String getBlobPrefix();
  protected abstract BaseGrid createPoint(long latitudeIndex, long longitudeIndex);

  /**
   * Reads only the cursor's first row, and returns null when there is no row or its blob file
   * cannot be opened or read.
   */
  private BaseGrid readPoint(Cursor cursor) {
    String errorReason = "";

    if (cursor.getCount() == 0 || !cursor.moveToNext()) {
      return null;
    }

    long latitudeIndex = cursor.getLong(cursor.getColumnIndex("gridLat"));
    long longitudeIndex = cursor.getLong(cursor.getColumnIndex("gridLong"));
    BaseGrid point = createPoint(latitudeIndex, longitudeIndex);

    point.fetchTimestamp = cursor.getLong(cursor.getColumnIndex("fetchTimestamp"));
    // Example: prefix "g", latitude index 12, longitude index -7 gives the file "g12_-7.json" in
    // the blob directory.
    String filename = blobFileName(point, getBlobPrefix());
    try (FileInputStream blobStream = new FileInputStream(
        new File(getBlobDirectory(), filename))) {
      point.blobData = SdkUtils.readStreamBytes(blobStream);
      return point;
    } catch (IOException e) {
      errorReason = "Failed reading the blob file: " + e.getMessage();
    }

    SdkLogger.debug("BaseGridDataStore", "instantiatePoint", errorReason);
    return null;
  }

  /**
   * Returns false only when the blob write fails; the pruning passes have already run by then.
   */
  public boolean insertPoint(BaseGrid point) {
    int deleted = 0;

    // delete older than 60 days
    {
      long currentTimestamp = SdkClock.getCurrentTime();
      // The same cutoff as touchGrid, so any row touchGrid would reject is deleted here together
      // with its blob file.
      deleted += deleteWhere("fetchTimestamp < ?", String.valueOf(currentTimestamp - RETENTION_MILLIS));
    }

    // drop grids visited before the 6th most recently visited one
    try (Cursor cursor = database.query(getTableName(),
                      new String[] { "lastVisitTimestamp" }, "",
                      null, null, null,
                      "lastVisitTimestamp DESC",
                      String.valueOf(6))) {
      // Example: the six most recent visit times are 100, 90, 80, 70, 60 and 50, so rows visited
      // before 50 are deleted. Ties at 50 survive, and with fewer than six rows nothing is
      // removed.
      if (cursor != null && cursor.getCount() == 6 && cursor.moveToLast()) {
        long lastVisitTimestamp = cursor.getLong(0);
        deleted += deleteWhere("lastVisitTimestamp < ?",
            String.valueOf(lastVisitTimestamp));
      }
    }

    SdkLogger.debug("BaseGridDataStore", "insert", "Removed %d points", deleted);

    SdkLogger.debug("BaseGridDataStore", "insert",
        "Saving point: (%d, %d) lastVisitTimestamp:%d",
        point.latitudeIndex, point.longitudeIndex, point.updateTimestamp);

    // save the blob file before the table entry
    String filename = blobFileName(point, getBlobPrefix());
    try {
      // The file is written before the row, so a failed write returns early and leaves no row
      // pointing to a missing blob.
      SdkUtils.writeFile(new File(getBlobDirectory(), filename), point.blobData, false);
    } catch (IOException e) {
      return false;
    }

    ContentValues values = new ContentValues();
    values.put("gridLat", point.latitudeIndex);
    values.put("gridLong", point.longitudeIndex);
    values.put("fetchTimestamp", point.fetchTimestamp);
    values.put("lastVisitTimestamp", point.updateTimestamp);
    // Replaces any existing row for the same cell with the new timestamps.
    database.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);

    return true;
  }

  /**
   * Looks up the single row with exactly this cell's indexes and delegates to readPoint.
   */
  private BaseGrid findGrid(BaseGrid grid) {
    String[] args = toQueryArgs(grid);
    try (Cursor cursor = database.query(getTableName(), null, "gridLat = ? AND gridLong = ?",
                                        args, null, null, null)) {
      if (cursor == null) {
        return null;
      }
      return readPoint(cursor);
    }
  }

  // delete all data for selection from table and blob files
  int deleteWhere(String selection, String... selectionArgs) {
    // first delete blob files
    try (Cursor cursor = database.query(getTableName(),
                                        new String[]{"gridLat", "gridLong"},
                                        selection,
                                        selectionArgs,
                                        null,
                                        null,
                                        null)) {
      if (cursor == null) {
        return 0;
      }
      // Only the indexes are needed to build each file name; blobData and fetchTimestamp are
      // cleared because the point is used just for naming.
      while (cursor.moveToNext()) {
        BaseGrid point = createPoint(cursor.getLong(0), cursor.getLong(1));
        point.blobData = null;
        point.fetchTimestamp = 0;
        String filename = blobFileName(point, getBlobPrefix());
        context.deleteFile(filename);
      }
    }

    // The returned count covers table rows only; deleted files are not counted.
    return database.delete(getTableName(), selection, selectionArgs);
  }

  /**
   * Argument order matches the "gridLat = ? AND gridLong = ?" placeholders used by findGrid and
   * touchGrid.
   */
  private static String[] toQueryArgs(BaseGrid grid) {
    // query using gridLat, gridLong; this means PRIMARY key tuple
    return new String[] { String.valueOf(grid.latitudeIndex),
                          String.valueOf(grid.longitudeIndex)
                        };
  }

  /**
   * Readers and deleters rebuild this name from the indexes alone, so changing the format orphans
   * existing files.
   */
  static String blobFileName(BaseGrid grid, String prefix) {
    return prefix + grid.latitudeIndex + '_' + grid.longitudeIndex + ".json";
  }
}
