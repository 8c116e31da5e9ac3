/*
 * Runs suspend blocks one at a time through a single mutex, so each block waits for the block
 * before it to finish.
 */
package com.dranebex.core.utils.helpers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SingleRunner {
  private val mutex = Mutex()

  internal suspend fun <T> afterPrevious(block: suspend () -> T): T {
    mutex.withLock {
      return block()
    }
  }
}
