/*
 * Wraps a continuation's live isActive check in a lambda that callers can poll repeatedly.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppResult
import kotlinx.coroutines.CancellableContinuation

internal fun isContinuationActive(continuation: CancellableContinuation<AppResult<String>>): () -> Boolean =
    { continuation.isActive }
