/*
 * Keeps one SQLite database per driver and stores each DataPoint subclass as JSON in a table named
 * after the class, created on first use with a timestamp index. A static registry maps driver ids
 * to open stores: open() reuses or creates a store and makes it current, while close() and
 * releaseAll() remove stores. The callback, collision-upload, debug-data, grid and transit-cache
 * stores share the same SQLiteDatabase. Reads parse the JSON back with Gson, and filtering by
 * accuracy, event type or production flag happens in memory after the range query. Writes can be
 * grouped into one transaction with setBatchMode and flush.
 */
package com.gallevo.sdk.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.SdkLogger;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The per-driver SQLite store of the SDK, database "com.gallevo.sdk.db." + the 12-character
 * driver id. Each DataPoint class has its own table of (timestamp, JSON of the point's fields);
 * the callback, collision-upload, debug-data and grid stores keep their own tables in the same
 * database. One store is open per driver; the last one opened is the current one.
 */
public class DataStore {
    /**
     * Direction of the ORDER BY in query; its name() is pasted straight into the SQL, so only
     * these two constants can reach it.
     */
    public enum SortOrder { ASC, DESC }

    private static final String PREFIX = "com.gallevo.sdk.db.";
    /**
     * Open stores keyed by driver id. It is read and written only under the class lock, together
     * with current.
     */
    private static final Map<String, DataStore> OPEN = new HashMap<>();
    /**
     * The store most recently returned by open(). It is null before any open() and after that
     * store's close() or after releaseAll().
     */
    private static DataStore current;

    private final Gson gson = new Gson();
    /**
     * Class names whose table this instance has already created, so the CREATE statements run once
     * per class per store.
     */
    private final Set<String> tables = new HashSet<>();
    private final String driverId;
    private final SQLiteDatabase database;
    private final SdkCallbackDataStore callbackStore;
    private final CollisionUploadRequestStore collisionUploadRequestStore;
    private final DebugDataStore debugDataStore;
    private final StopSignDetector2 gridStore;
    private final TransitGridCache transitCache;

    /**
     * True while a transaction begun by setBatchMode or flush is open.
     */
    private boolean batchMode;
    private boolean dirty;
    private boolean tripActive;
    private boolean eventsPending;
    private boolean geofenceBreachPending;
    private boolean hasNewActivity;
    /**
     * Checked only by save; a disabled store still serves reads and deletes.
     */
    private boolean enabled = true;
    private RecognizedActivity currentActivity;

    private DataStore(Context context, String driverId) {
        this.driverId = driverId;
        // The file is opened in private mode, and open() passes the application context, so the
        // store holds no activity.
        database = context.openOrCreateDatabase(databaseNameFor(driverId), Context.MODE_PRIVATE, null);
        callbackStore = new SdkCallbackDataStore(database);
        collisionUploadRequestStore = new CollisionUploadRequestStore(database);
        debugDataStore = new DebugDataStore(database);
        gridStore = new StopSignDetector2(context, database, driverId);
        transitCache = new TransitGridCache(context, database);
        // Version 0 marks a newly created file. The sub-stores' tables are created once and the
        // version is set to 1, so reopening skips this step. DataPoint tables are created lazily
        // by table() instead.
        if (database.getVersion() == 0) {
            callbackStore.createTable();
            collisionUploadRequestStore.createTable();
            debugDataStore.createTable();
            gridStore.createTable();
            transitCache.createTable();
            database.setVersion(1);
        }
    }

    /** Opens (or returns the open) store of the driver and makes it the current one. */
    public static synchronized DataStore open(Context context, String driverId) {
        DataStore store = OPEN.get(driverId);
        if (store == null) {
            store = new DataStore(context.getApplicationContext(), driverId);
            OPEN.put(driverId, store);
        }
        // A reused store also becomes current, so the last open() call decides what getInstance
        // and getCurrent return.
        current = store;
        return store;
    }

    public static synchronized DataStore getInstance() {
        return current;
    }

    public static synchronized DataStore getCurrent() {
        return current;
    }

    /** The open store of the driver, or null. */
    public static synchronized DataStore forDriver(String driverId) {
        return OPEN.get(driverId);
    }

    /** Closes every open store. */
    public static synchronized void releaseAll() {
        for (DataStore store : OPEN.values()) {
            store.database.close();
        }
        // With the registry and current cleared, the next open() for any driver builds a new store
        // and a new database handle.
        OPEN.clear();
        current = null;
    }

    public static String databaseNameFor(String driverId) {
        return PREFIX + driverId;
    }

    public static File getDatabaseFile(Context context, String driverId) {
        return context.getDatabasePath(databaseNameFor(driverId));
    }

    public String getDriverId() {
        return driverId;
    }

    public String getDatabaseName() {
        return databaseNameFor(driverId);
    }

    public SdkCallbackDataStore getCallbackStore() {
        return callbackStore;
    }

    public CollisionUploadRequestStore getCollisionUploadRequestStore() {
        return collisionUploadRequestStore;
    }

    public DebugDataStore getDebugDataStore() {
        return debugDataStore;
    }

    public StopSignDetector2 getGridStore() {
        return gridStore;
    }

    public TransitGridCache getCache() {
        return transitCache;
    }

    private String table(Class<?> cls) {
        String name = cls.getSimpleName();
        // Set.add returns true only for a new name, so later calls skip the SQL. IF NOT EXISTS
        // lets the statements pass when the table already exists in the file from an earlier run.
        if (tables.add(name)) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + name
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, data TEXT)");
            database.execSQL("CREATE INDEX IF NOT EXISTS " + name + "_ts ON " + name + " (timestamp)");
        }
        return name;
    }

    /** Stores the point in the table of its class. */
    public synchronized void save(DataPoint point) {
        // A disabled or closed store logs the point's class and drops the point instead of
        // throwing.
        if (!enabled || !database.isOpen()) {
            SdkLogger.debug("DataStore", "save", "Store closed; dropping %s", point.getClass().getSimpleName());
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", point.timestamp);
        // Gson writes all of the point's fields, timestamp included; the separate timestamp column
        // exists for the range queries and their index.
        values.put("data", gson.toJson(point));
        database.insert(table(point.getClass()), null, values);
    }

    /** Replaces the stored points of the same class and timestamp, or stores it when there is none. */
    public synchronized void update(DataPoint point) {
        ContentValues values = new ContentValues();
        values.put("data", gson.toJson(point));
        // Every row of the class with this timestamp is rewritten, and only the data column
        // changes.
        int rows = database.update(table(point.getClass()), values, "timestamp = ?",
                new String[] {Long.toString(point.timestamp)});
        // When no row has that timestamp, update falls back to save, which also applies the
        // enabled and open checks.
        if (rows == 0) {
            save(point);
        }
    }

    /** The points of the class with start <= timestamp <= end, oldest first; limit -1 is no limit. */
    public <T extends DataPoint> ArrayList<T> query(Class<T> cls, long start, long end, int limit) {
        return query(cls, start, end, limit, SortOrder.ASC);
    }

    public synchronized <T extends DataPoint> ArrayList<T> query(Class<T> cls, long start, long end,
                                                              int limit, SortOrder order) {
        ArrayList<T> result = new ArrayList<>();
        // A closed database yields an empty list rather than an exception.
        if (!database.isOpen()) {
            return result;
        }
        // Both bounds are inclusive. Rows with the same timestamp are ordered by the autoincrement
        // id, which is insertion order, in the same direction. A negative limit passes null, which
        // leaves LIMIT out.
        try (Cursor cursor = database.query(table(cls), new String[] {"data"},
                "timestamp >= ? AND timestamp <= ?",
                new String[] {Long.toString(start), Long.toString(end)}, null, null,
                "timestamp " + order.name() + ", id " + order.name(),
                limit < 0 ? null : Integer.toString(limit))) {
            while (cursor.moveToNext()) {
                result.add(gson.fromJson(cursor.getString(0), cls));
            }
        }
        return result;
    }

    /** The first stored point of the class with exactly this timestamp, or null. */
    public <T extends DataPoint> T get(Class<T> cls, long timestamp) {
        // A one-instant range with limit 1 picks the earliest-inserted point at that timestamp.
        ArrayList<T> points = query(cls, timestamp, timestamp, 1);
        return points.isEmpty() ? null : points.get(0);
    }

    /** GPS points no less accurate than maxAccuracy metres. */
    public ArrayList<GPS> queryGps(long start, long end, int limit, int maxAccuracy) {
        // All points in the range are fetched and then filtered in memory, so the limit applies
        // after the accuracy filter. Example: with maxAccuracy 10, limit 2 and accuracies 5, 50,
        // 8, 9, the filter keeps 5, 8, 9 and the trim leaves 5, 8. A point equal to maxAccuracy is
        // kept.
        ArrayList<GPS> result = query(GPS.class, start, end, -1);
        for (Iterator<GPS> it = result.iterator(); it.hasNext(); ) {
            if (it.next().horizontalAccuracy > maxAccuracy) {
                it.remove();
            }
        }
        // Drops from the end, which are the newest points because the list is ascending; a
        // negative limit keeps everything.
        while (limit >= 0 && result.size() > limit) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /** Events in the range; with prodOnly, only those of production detectors. */
    public ArrayList<Event> queryEvents(long start, long end, int limit, boolean prodOnly) {
        ArrayList<Event> result = new ArrayList<>();
        for (Event event : query(Event.class, start, end, -1)) {
            // With prodOnly false every event qualifies. The loop still scans the whole range
            // after the limit is reached and only stops adding.
            if ((!prodOnly || event.prod) && (limit < 0 || result.size() < limit)) {
                result.add(event);
            }
        }
        return result;
    }

    public ArrayList<Event> queryEventsOfType(long start, long end, DriveEventType type, int limit) {
        ArrayList<Event> result = new ArrayList<>();
        for (Event event : query(Event.class, start, end, -1)) {
            // Uses the same limit rule as queryEvents and matches eventType by reference equality
            // with type.
            if (event.eventType == type && (limit < 0 || result.size() < limit)) {
                result.add(event);
            }
        }
        return result;
    }

    /** The first trip that starts in the range, or null. */
    public Trip findTrip(long start, long end) {
        // The range applies to the trip's stored timestamp; with ascending order and limit 1 the
        // earliest such trip is returned.
        ArrayList<Trip> trips = query(Trip.class, start, end, 1);
        return trips.isEmpty() ? null : trips.get(0);
    }

    /** Deletes the points of the class with start <= timestamp <= end. */
    public void delete(Class<? extends DataPoint> cls, long start, long end) {
        delete(cls, start, end, -1);
    }

    /** Deletes at most limit points (the oldest) of the class in the range; -1 is no limit. */
    public synchronized void delete(Class<? extends DataPoint> cls, long start, long end, int limit) {
        if (database.isOpen()) {
            String table = table(cls);
            // The subquery picks the oldest matching ids, so the limit trims by age. SQLite treats
            // a negative LIMIT as no limit, which is how the -1 from the overload without a limit
            // removes the whole range.
            database.delete(table, "id IN (SELECT id FROM " + table
                            + " WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp LIMIT ?)",
                    new String[] {Long.toString(start), Long.toString(end), Integer.toString(limit)});
        }
    }

    /** The latest client snapshot (upload watermarks), or a new one. */
    public ClientSnapshot getClientSnapshot() {
        // The full time range in descending order with limit 1 gives the newest snapshot. When
        // none is stored, the result is a new ClientSnapshot that is not saved.
        ArrayList<ClientSnapshot> snapshots = query(ClientSnapshot.class, 0, Long.MAX_VALUE, 1, SortOrder.DESC);
        return snapshots.isEmpty() ? new ClientSnapshot() : snapshots.get(0);
    }

    /** Batch mode keeps writes in one transaction until it ends or the store is flushed. */
    public synchronized void setBatchMode(boolean batchMode) {
        // A transaction begins only when batch mode goes from off to on and is committed only when
        // it goes from on to off, so repeated calls with the same value open or commit nothing.
        if (batchMode && !this.batchMode && database.isOpen()) {
            database.beginTransaction();
        } else if (!batchMode && this.batchMode) {
            endTransaction();
        }
        this.batchMode = batchMode;
    }

    /** Commits the open batch; with restart, a new batch begins when batch mode is on. */
    public synchronized void flush(boolean restart) {
        // Outside batch mode only dirty is reset. In batch mode the open batch is committed; with
        // restart and an open database a new transaction begins at once, otherwise batch mode
        // ends.
        if (batchMode) {
            endTransaction();
            if (restart && database.isOpen()) {
                database.beginTransaction();
            } else {
                batchMode = false;
            }
        }
        dirty = false;
    }

    private void endTransaction() {
        // Marking the transaction successful before ending it commits every write in the batch
        // instead of rolling them back. With no open transaction, nothing happens.
        if (database.inTransaction()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    public synchronized void close() {
        // Commits any open batch before the database closes, then takes the class lock to leave
        // the registry and to clear current when this store was current.
        flush(false);
        database.close();
        synchronized (DataStore.class) {
            OPEN.remove(driverId);
            if (current == this) {
                current = null;
            }
        }
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setTripActive(boolean tripActive) {
        this.tripActive = tripActive;
    }

    public void setEventsPending(boolean eventsPending) {
        this.eventsPending = eventsPending;
    }

    public void setGeofenceBreachPending(boolean geofenceBreachPending) {
        this.geofenceBreachPending = geofenceBreachPending;
    }

    public void setHasNewActivity(boolean hasNewActivity) {
        this.hasNewActivity = hasNewActivity;
    }

    public void setCurrentActivity(RecognizedActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /** A disabled store takes no more points. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
