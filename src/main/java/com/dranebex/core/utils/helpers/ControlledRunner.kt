package com.dranebex.core.utils.helpers

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs a suspend block once for concurrent callers: a caller arriving while a block runs waits
 * for that block's result instead of starting another.
 */
internal class ControlledRunner<T> {
    private val mutex = Mutex()
    private var active: Deferred<T>? = null

    suspend fun joinPreviousOrRun(block: suspend () -> T): T {
        return coroutineScope {
            val task = async(start = CoroutineStart.LAZY) { block() }
            val running = mutex.withLock {
                active?.takeIf { !it.isCompleted } ?: run { active = task; null }
            }
            if (running != null) {
                task.cancel()
                return@coroutineScope running.await()
            }
            try {
                task.await()
            } finally {
                mutex.withLock { if (active === task) active = null }
            }
        }
    }
}
