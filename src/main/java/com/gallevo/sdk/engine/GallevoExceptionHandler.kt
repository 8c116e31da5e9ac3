/*
 * Coroutine exception handler that only logs an uncaught exception and its message at debug level;
 * the caller supplies the context key, such as the CoroutineExceptionHandler companion key.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.utilities.SdkLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class GallevoExceptionHandler(
    key: CoroutineContext.Key<*>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        SdkLogger.debugWithThrowable("GallevoHandlerDispatcher\$\$special\$\$inlined\$CoroutineExceptionHandler\$1",
            "handleException", exception, "Error in GallevoHandlerDispatcher: ${exception.message}")
    }
}
