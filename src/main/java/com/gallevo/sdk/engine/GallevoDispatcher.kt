/*
 * Lets a worker thread run a block on the TaskRunner looper and wait for its result. runBlocking
 * launches the block in a handler-backed coroutine scope whose supervisor job and logging
 * exception handler stop one failed block from cancelling later ones. It then parks the caller
 * until the coroutine unparks it. The block is skipped when the stored driver id changes between
 * scheduling and running. One shared instance is kept in the companion.
 */
package com.gallevo.sdk.engine

import android.content.Context
import android.os.Handler
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import java.util.concurrent.Callable
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

internal class GallevoDispatcher private constructor(
    private val preferences: GallevoSharedPreferences
) {
    private val supervisorJob: Job = SupervisorJob()
    private val dispatcher: HandlerDispatcher =
        Handler(TaskRunner.getLooper()).asCoroutineDispatcher("Gallevo Handler Dispatcher")
    private val exceptionHandler: CoroutineExceptionHandler = GallevoExceptionHandler(CoroutineExceptionHandler)
    private val scope: CoroutineScope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext =
            supervisorJob + dispatcher + exceptionHandler
    }

    private var blockingThread: Thread? = null

    fun getBlockingThread(): Thread? = blockingThread

    fun getSupervisorJob(): Job = supervisorJob

    fun <T> runBlocking(block: Callable<T>): T? {
        val thread = Thread.currentThread().name
        val currentThread = Thread.currentThread()

        // Only threads whose name starts with ZDExecService1 may block; any other caller gets null
        // without the block being run.
        if (currentThread != null && !currentThread.name.startsWith("ZDExecService1")) {
            SdkLogger.debug("GallevoHandlerDispatcher", "runBlocking",
                "Unexpected blocking call made from thread: $thread.")
            return null
        }

        val driverId = preferences.getDriverId()
        var result: T? = null
        blockingThread = Thread.currentThread()

        scope.launch {
            SdkUtils.assertOnMainLooper()
            try {
                // Skip the block if the driver changed in the meantime
                if (driverId == preferences.getDriverId()) {
                    result = block.call()
                }
            } finally {
                // Unparking in finally wakes the caller even when the block throws or is skipped,
                // and in both cases null is returned.
                LockSupport.unpark(blockingThread)
            }
        }

        SdkLogger.debug("GallevoHandlerDispatcher", "runBlocking",
            "Blocking thread: ${blockingThread?.name}")
        LockSupport.parkNanos(Long.MAX_VALUE)
        SdkLogger.debug("GallevoHandlerDispatcher", "runBlocking",
            "Un-parked, returning result: $result")
        return result
    }

    companion object {
        private var instance: GallevoDispatcher? = null

        @JvmStatic
        fun getInstance(context: Context): GallevoDispatcher {
            if (peekInstance() == null) {
                val preferences = GallevoSharedPreferences.getInstance(context)
                setInstance(GallevoDispatcher(preferences))
            }
            return peekInstance()!!
        }

        private fun peekInstance(): GallevoDispatcher? {
            return GallevoDispatcher.instance
        }

        /**
         * Replaces the shared instance; passing null makes the next getInstance build a new one.
         */
        fun setInstance(instance: GallevoDispatcher?) {
            GallevoDispatcher.instance = instance
        }
    }
}
