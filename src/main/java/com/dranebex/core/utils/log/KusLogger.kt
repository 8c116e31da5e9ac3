package com.dranebex.core.utils.log

/**
 * Every method writes only when the configured level reaches the method's own level: info 1, error
 * 2, PubNub 3, debug 4.
 */
internal interface KusLogger {
  /**
   * Logs any generic message related to general operations happening in the Dranebex SDK.
   */
  fun kusLogInfo(info: String)

  /**
   * Logs any error message related to any unexpected cases occurring in the Dranebex SDK.
   */
  fun kusLogError(info: String, e: Exception? = null, isSafeToIgnore: Boolean = false)

  /**
   * Logs any message related to the PubNub part of the Dranebex SDK. This will be more specific
   * than the generic kusLogInfo()
   */
  fun kusLogPubnub(info: String)

  /**
   * Logs for tracking any debug relevant messages we need at runtime.
   */
  fun kusLogDebug(info: String)
}
