/*
 * Stops a GallevoDispatcher on the main looper by waking its blocked thread, if it has one,
 * cancelling its supervisor job and clearing the shared instance.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import java.util.concurrent.locks.LockSupport

/**
 * Shut down the [GallevoDispatcher].
 */
/** Shuts the dispatcher down; see [HandlerDispatcherShutdown.shutdown]. */
internal fun shutdownDispatcher(dispatcher: GallevoDispatcher) = HandlerDispatcherShutdown(dispatcher).shutdown()

private class HandlerDispatcherShutdown(private val dispatcher: GallevoDispatcher) {

    fun shutdown() {
        // Runs before any state changes, so a call from another thread changes nothing.
        SdkUtils.assertOnMainLooper()
        val tag = "GallevoHandlerDispatcher\$shutdown\$1"
        SdkLogger.debug(tag, "invokeSuspend", "Shutting down GallevoHandlerDispatcher")

        dispatcher.getBlockingThread()?.let {
            SdkLogger.debug(tag, "invokeSuspend", "Un-parking thread: ${it.name}")
            LockSupport.unpark(it)
        }

        dispatcher.getSupervisorJob().cancel()
        // Done after cancelling, so the instance is cleared last.
        GallevoDispatcher.setInstance(null)
    }
}
