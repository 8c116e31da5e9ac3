/*
 * Second sort key: the callback kind's integer value, which breaks ties between equal timestamps.
 */
package com.gallevo.sdk.manager

import com.gallevo.sdk.data.SdkCallback

internal object TypeValueKey : (SdkCallback) -> Int {
  override fun invoke(callback: SdkCallback): Int = callback.type.value
}
