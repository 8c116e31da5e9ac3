/*
 * Scope for upload work: blocking I/O runs on Dispatchers.IO, the SupervisorJob keeps one failed
 * launch from cancelling the scope, and uncaught exceptions go to the given handler.
 */
package com.gallevo.sdk.utilities

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class UploadScope(handler: CoroutineExceptionHandler) : CoroutineScope {
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + handler
}
