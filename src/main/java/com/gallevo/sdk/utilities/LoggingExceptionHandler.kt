/*
 * A coroutine exception handler that only logs the message of an uncaught exception. It is
 * registered under whatever key it is given, and FileUploaderTask passes the
 * CoroutineExceptionHandler key.
 */
package com.gallevo.sdk.utilities

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoggingExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    SdkLogger.debug("FileUploaderTask\$\$special\$\$inlined\$CoroutineExceptionHandler\$1", "handleException", "Error in FileUploaderTask: ${exception.message}")
  }
}
