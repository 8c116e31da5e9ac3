/*
 * First sort key: a callback's timestamp, used when broadcastPendingCallbacks orders stored
 * records.
 */
package com.gallevo.sdk.manager

import com.gallevo.sdk.data.SdkCallback

internal object TimestampKey : (SdkCallback) -> Long {
  override fun invoke(callback: SdkCallback): Long = callback.timestamp
}
