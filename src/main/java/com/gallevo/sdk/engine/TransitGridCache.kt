/*
 * Configures the shared grid store for transit grids: rows go in the grids table, blobs go in the
 * app files directory under a gallevo_transit_ prefix, and each point is built as a GisGrid from
 * its latitude and longitude indices.
 */
package com.gallevo.sdk.engine

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.gallevo.sdk.data.BaseGrid
import java.io.File

internal open class TransitGridCache(context: Context, database: SQLiteDatabase) :
    BaseGridDataStore(context, database) {

    override fun getTableName(): String = "grids"

    override fun getBlobPrefix(): String = "gallevo_transit_"

    override fun createPoint(latitudeIndex: Long, longitudeIndex: Long): BaseGrid {
        return GisGrid(latitudeIndex, longitudeIndex, 0, null)
    }

    override fun getBlobDirectory(): File = this.context.filesDir

    companion object
}
