package com.gallevo.sdk.manager

import com.gallevo.sdk.engine.NamedThreadFactory
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.ValueCallback2
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Manages scheduling and lifecycle of coroutines. Calls to [launch] are
 * non-blocking and it is upto the [Scheduler] to launch a coroutine to
 * execute the block.
 *
 * @constructor Sets uncaught exception hander for gallevo's scheduler and
 *   initializes the dedicated single threaded scheduler.
 */
open class Scheduler {

    private val coroutineContext: CoroutineContext
        @JvmName("newCoroutineContext") get() {
            // Built fresh on every read, so each coroutine gets the same parent job, single-thread
            // dispatcher and handler; children of a SupervisorJob fail independently, so one
            // failed launch does not cancel the others.
            return supervisorJob + dispatcher + coroutineExceptionHandler
        }

    private val supervisorJob: Job = SupervisorJob()

    private val threadFactory = NamedThreadFactory(THREAD_NAME)

    private val dispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor(threadFactory).asCoroutineDispatcher()

    /**
     * Passing the handler's own key lets the context find this element when a launched coroutine
     * throws.
     */
    private val coroutineExceptionHandler = SchedulerExceptionHandler(CoroutineExceptionHandler.Key)

    private val scope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext
            get() = this@Scheduler.coroutineContext
    }

    /**
     * Launches coroutine in scheduler's dedicated single threaded context
     */
    open fun launch(block: ValueCallback2<Job?>): Job {
        return scope.launch {
            // Passes this coroutine's own Job to the callback, letting the block check or cancel
            // its own run.
            block.onValue(coroutineContext[Job])
        }
    }

    /**
     * Gets scheduler's coroutineContext
     */
    fun getCoroutineContext() = scope.coroutineContext

    /**
     * Cancels [Scheduler]'s [SupervisorJob] and cancels and joins with all its
     * children jobs. A timeout while performing this is caught and logged.
     */
    @Throws(InterruptedException::class)
    fun cancelAll(cancelTimeoutMs: Long) {
        // Must run on the TaskRunner looper; the runBlocking below blocks that thread until
        // children finish or the timeout fires.
        SdkUtils.assertOnLooper(TaskRunner.getLooper())

        SdkLogger.info("Scheduler", "cancelAll", "Tearing down scheduler.")

        try {
            // awaits till all children jobs are cancelled, up to the
            // given timeout.
            runBlocking {
                withTimeout(cancelTimeoutMs) {
                    // Once cancelled, the SupervisorJob stays cancelled, so later launches on this
                    // scheduler start already cancelled.
                    supervisorJob.cancelAndJoin()
                }
            }
        } catch (e: TimeoutCancellationException) {
            SdkLogger.info("Scheduler", "cancelAll", "Failed to cancel scheduler on teardown.")
            // adding thread dump log for debugging
            SdkLogger.info("Scheduler", "cancelAll", "Thread dump: ${threadFactory.dumpThreadStacks()}")
        } finally {
            // Runs even after a timeout, so the executor thread is always released; children still
            // running are left on a closed dispatcher.
            dispatcher.close()
        }
    }

    companion object {

        private const val THREAD_NAME = "ZDExecService1"
    }
}
