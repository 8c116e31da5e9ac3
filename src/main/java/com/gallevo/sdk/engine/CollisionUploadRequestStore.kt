/*
 * Persists collision upload requests in a SQLite table keyed by trip timestamp and data type, with
 * one upload watermark per row. Callers create the table once with createTable, then insert,
 * update, delete and query rows by that composite key. Every operation except createTable first
 * checks that the database is open; when it is closed, the operation does nothing, returns -1 or
 * returns an empty list. Data types are stored by enum name and read back with valueOf.
 */
package com.gallevo.sdk.engine

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.gallevo.sdk.data.CollisionUploadRequest
import com.gallevo.sdk.utilities.SdkLogger

private const val TAG = "CollisionUploadRequestDataStore"

internal class CollisionUploadRequestStore(private val database: SQLiteDatabase) {

    private companion object {
        private val tableName = "CollisionUploadRequest"
        private val timestampColumn = "tripTimestamp"
        private val dataTypeColumn = "dataType"
        private val watermarkColumn = "uploadWatermark"

        /**
         * The composite primary key makes a second row with the same timestamp and data type a
         * constraint conflict.
         */
        private val creationSql = ("CREATE TABLE " + tableName + " (" +
            timestampColumn + " INTEGER, " +
            dataTypeColumn + " TEXT, " +
            watermarkColumn + " INTEGER, " +
            "PRIMARY KEY (" + timestampColumn + ", " + dataTypeColumn + "))")

        private val whereSqlClause =
            (timestampColumn + " = ? AND " + dataTypeColumn + " = ?")
    }

    private fun toContentValues(
        tripTimestamp: Long,
        dataType: DataType,
        uploadWatermark: Long,
    ): ContentValues = ContentValues().apply {
        put(timestampColumn, tripTimestamp)
        put(dataTypeColumn, dataType.name)
        put(watermarkColumn, uploadWatermark)
    }

    fun insertRequest(request: CollisionUploadRequest) {
        if (!database.isOpen) {
            return
        }

        // With CONFLICT_ABORT, a duplicate key is rejected and the stored watermark is not
        // replaced; insertWithOnConflict then returns -1, which is ignored here.
        database.insertWithOnConflict(
            tableName,
            null,
            toContentValues(request.tripTimestamp, request.dataType, request.uploadWatermark),
            SQLiteDatabase.CONFLICT_ABORT,
        )
    }

    fun updateRequest(tripTimestamp: Long, dataType: DataType, uploadWatermark: Long) {
        if (!database.isOpen) {
            return
        }

        // All three columns are written, but the where clause matches the same timestamp and type,
        // so only the watermark can change; no row is created when none matches.
        database.update(
            tableName,
            toContentValues(tripTimestamp, dataType, uploadWatermark),
            whereSqlClause,
            arrayOf(tripTimestamp.toString(), dataType.name),
        )
    }

    fun deleteRequest(tripTimestamp: Long, type: DataType) {
        if (!database.isOpen) {
            return
        }

        val deletedRowsCount = database.delete(
            tableName,
            "$timestampColumn=? AND $dataTypeColumn=?",
            arrayOf(tripTimestamp.toString(), type.name),
        )
        // Zero deleted rows means no request matched the key, and this is only logged.
        if (deletedRowsCount == 0) {
            SdkLogger.debug(
                TAG,
                "deleteRequest",
                "Failed deleting collision request: $tripTimestamp, $type",
            )
        }
    }

    fun getUploadWatermark(tripTimestamp: Long, zdrDataType: DataType): Long {
        if (!database.isOpen) {
            SdkLogger.debug(
                TAG,
                "getUploadWatermark",
                "Db is closed, returning -1 as upload watermark",
            )
            return -1L
        }
        val cursor = database.query(
            tableName,
            arrayOf(watermarkColumn),
            whereSqlClause,
            arrayOf(tripTimestamp.toString(), zdrDataType.name),
            null,
            null,
            null,
        )
        // A null cursor and a missing row both yield -1, the same value returned for a closed
        // database.
        return cursor?.use {
            if (it.moveToFirst()) {
                it.getLong(it.getColumnIndex(watermarkColumn))
            } else -1L
        } ?: -1L
    }

    fun getAllRequests(range: LongRange?): List<CollisionUploadRequest> {
        if (!database.isOpen) {
            SdkLogger.debug(TAG, "getAllRequests", "Db is closed, returning empty collision requests")
            return emptyList()
        }

        val requests = mutableListOf<CollisionUploadRequest>()
        // A null range returns every row; otherwise BETWEEN includes both ends, so 100..200 keeps
        // timestamps 100 and 200.
        database.query(
            tableName,
            null,
            if (range == null) null else "$timestampColumn BETWEEN ? AND ?",
            if (range == null) null else arrayOf(range.first.toString(), range.last.toString()),
            null,
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val tripTimestamp = cursor.getLong(cursor.getColumnIndex(timestampColumn))
                    // valueOf throws IllegalArgumentException if a stored name matches no DataType
                    // constant.
                    val dataType = DataType.valueOf(
                        cursor.getString(cursor.getColumnIndex(dataTypeColumn)),
                    )
                    val uploadWatermark = cursor.getLong(cursor.getColumnIndex(watermarkColumn))
                    requests.add(CollisionUploadRequest(tripTimestamp, dataType, uploadWatermark))
                } while (cursor.moveToNext())
            }
        }
        return requests
    }

    /**
     * Uses a plain CREATE TABLE, so it must run only once per database; a second call fails
     * because the table already exists.
     */
    fun createTable() {
        database.execSQL(creationSql)
    }
}
