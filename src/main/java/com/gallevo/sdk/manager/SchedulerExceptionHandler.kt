/*
 * Logs uncaught exceptions from scheduler coroutines at debug level with the throwable attached,
 * and neither rethrows nor cancels anything.
 */
package com.gallevo.sdk.manager

import com.gallevo.sdk.utilities.SdkLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The given key becomes this element's context key; Scheduler passes CoroutineExceptionHandler.Key
 * so that its coroutines use this as their handler.
 */
internal class SchedulerExceptionHandler(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SdkLogger.debugWithThrowable(
            TAG, "handleException",
            exception, "Error in gallevo scheduler: ${exception.message}"
        )
    }

    companion object {

        private const val TAG = "GallevoScheduler\$\$special\$\$inlined\$CoroutineExceptionHandler\$1"
    }
}
