package com.gallevo.sdk.engine

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.gallevo.sdk.data.SdkCallback
import com.gallevo.sdk.data.TripEventKind
import com.gallevo.sdk.utilities.SdkLogger
import java.util.Collections

/**
 * Data store for persisting SdkCallbacks to disk. Each callback is keyed by its trip timestamp
 * and type.
 */
internal open class SdkCallbackDataStore(private val database: SQLiteDatabase) {

    private val tableName = "SdkCallback"

    // Column name
    private val tripTimestamp = "tripTimestamp"
    private val columnType = "type"
    private val columnData = "data"

    /**
     * The composite key allows one row per trip timestamp and event kind; a second save of the
     * same pair replaces the first.
     */
    private val createTableQuery =
        "CREATE TABLE $tableName ($tripTimestamp INTEGER, $columnType TEXT, $columnData TEXT, " +
            "PRIMARY KEY ($tripTimestamp, $columnType))"
    private val selectAllQuery = "SELECT * FROM $tableName ORDER BY $tripTimestamp ASC"

    /**
     * Saves callback to the data store
     * @param callback an instance of SdkCallback to be saved in the datastore
     */
    open fun saveCallback(callback: SdkCallback) {
        // Saves are dropped silently when the database is closed.
        if (database.isOpen) {
            val values = ContentValues().apply {
                put(tripTimestamp, callback.timestamp)
                put(columnType, callback.type.name)
                put(columnData, callback.data)
            }

            logMessage("saveCallback",
                "Saving callback with tripTimestamp: ${callback.timestamp}, type: ${callback.type.name}"
            )

            // Returns -1 on failure; that is only logged, not raised to the caller.
            val rowId = database.insertWithOnConflict(
                tableName, null, values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            if (rowId == -1L) {
                logMessage("saveCallback", "Failed saving callback")
            }
        }
    }

    /**
     * Returns list of active callbacks in the data store.
     * @return return sorted order of callbacks by trip timestamp
     */
    fun loadCallbacks(): List<SdkCallback> {
        if (!database.isOpen) {
            return Collections.emptyList<SdkCallback>()
        }
        val cursor = database.rawQuery(selectAllQuery, null)
        // Stays an immutable empty list when there are no rows, so callers must not add to the
        // result.
        var callbackList: MutableList<SdkCallback> = Collections.emptyList()
        if (cursor.moveToFirst()) {
            callbackList = mutableListOf()
            do {
                val tsColumnIndex = cursor.getColumnIndex(tripTimestamp)
                val typeColumnIndex = cursor.getColumnIndex(columnType)
                val dataColumnIndex = cursor.getColumnIndex(columnData)
                val tripTimeStamp = cursor.getLong(tsColumnIndex)
                val type = cursor.getString(typeColumnIndex)
                val data = cursor.getString(dataColumnIndex)
                val sdkCallback =
                    SdkCallback(tripTimeStamp, data, TripEventKind.valueOf(type))
                callbackList.add(sdkCallback)
            } while (cursor.moveToNext())
        }
        // The cursor is closed only on the normal path; an exception while reading skips it.
        cursor.close()
        return callbackList
    }

    /**
     * Deletes the call back specified by tripTimestamp and type
     * @param tripTimestamp timeStamp of a callback
     * @param type event type of a callback
     */
    open fun deleteCallback(tripTimestamp: Long, type: TripEventKind?) {
        // A null type deletes nothing, since type is part of the key.
        if (database.isOpen && (type != null)) {
            logMessage("deleteCallback",
                "deleting callback with tripTimestamp: $tripTimestamp, type: $type")
            // Qualified with this because the parameter shadows the column name property.
            val whereClause = "${this.tripTimestamp}=? AND $columnType=?"
            val whereArgs = arrayOf(tripTimestamp.toString(), type.name)
            val deletedRows = database.delete(tableName, whereClause, whereArgs)
            if (deletedRows == 0) {
                logMessage("deleteCallback", "Failed deleting callback")
            }
        }
    }

    /**
     * Create table method to create sdkCallback table in database
     */
    fun createTable() {
        // Plain CREATE TABLE fails if the table already exists, so call this only on a fresh
        // schema.
        database.execSQL(createTableQuery)
    }

    private fun logMessage(method: String, message: String) {
        SdkLogger.debug("SdkCallbackDataStore", method, message)
    }
}
