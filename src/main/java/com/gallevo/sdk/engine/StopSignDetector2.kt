/*
 * Grid data store bound to the stop_sign table and its blob name prefix; each point it creates is
 * a StopSignsGrid spanning the given timestamps and tagged with this instance's driverId.
 */
package com.gallevo.sdk.engine

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.gallevo.sdk.data.BaseGrid
import com.gallevo.sdk.data.StopSignsGrid

open class StopSignDetector2(
    context: Context,
    database: SQLiteDatabase,
    private val driverId: String) : BaseGridDataStore(context, database) {

  override fun getTableName(): String = "stop_sign"
  override fun getBlobPrefix(): String = "gallevo_stop_sign_"
  override fun createPoint(startTimestamp: Long, endTimestamp: Long): BaseGrid {
    return StopSignsGrid(startTimestamp, endTimestamp, 0, null, driverId)
  }
}
