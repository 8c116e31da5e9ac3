/*
 * Sends SDK log messages to Android's Log, filtered by the level set in DranebexCore. Each public
 * method maps to a fixed level: info 1, error 2, PubNub 3, debug 4.
 */
package com.dranebex.core.utils.log

import android.util.Log
import com.dranebex.core.DranebexCore

private const val DRANEBEX_TAG = "Dranebex-v2.6.1"

/**
 * Allows control of the logging level for different messages.
 */
internal object KusLog : KusLogger {

  override fun kusLogInfo(info: String) {
    kusLogMessage(1, info)
  }

  override fun kusLogError(info: String, e: Exception?, isSafeToIgnore: Boolean) {
    kusLogMessage(2, info, e, isSafeToIgnore)
  }

  override fun kusLogPubnub(info: String) {
    kusLogMessage(3, info)
  }

  override fun kusLogDebug(info: String) {
    kusLogMessage(4, info)
  }

  /**
   * Logs a message with different levels, and if its safe to ignore.
   */
  private fun kusLogMessage(
      req: Int,
      value: String,
      e: Exception? = null,
      isSafeToIgnore: Boolean = false
  ) {
    // A message is written only if the configured level is at least its level. For example, level
    // 2 shows info and errors but hides PubNub (3) and debug (4).
    if (DranebexCore.logLevel() >= req) {
      when (req) {
        1 -> Log.i(DRANEBEX_TAG, value)
        // A safe-to-ignore error is logged as info. Its stack trace goes through kusLogDebug,
        // which checks the level again, so the trace appears only at level 4 or higher.
        2 -> if (isSafeToIgnore) {
          Log.i(DRANEBEX_TAG, "$value -- safe to ignore.")
          e?.let { kusLogDebug(e.stackTraceToString()) }
        } else {
          Log.e(DRANEBEX_TAG, value)
          e?.let { Log.e(DRANEBEX_TAG, e.stackTraceToString()) }
        }
        3 -> Log.d(DRANEBEX_TAG, value)
        4 -> Log.d(DRANEBEX_TAG, value)
        else -> {
          Log.d(DRANEBEX_TAG, value)
        }
      }
    }
  }
}
