/*
 * Maps thrown exceptions onto AppError categories and wraps a block's outcome in AppResult.
 * runCatchingApp catches whatever the block throws and sends it through toAppError. getOrElse
 * unwraps a Success or computes a fallback from a Failure's error.
 */
package com.lanlevio.futureai.core.common

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 * SocketTimeoutException is an IOException, so its branch must come before the IOException branch
 * to get the TIMEOUT kind. An existing AppError is returned unchanged.
 */
fun Throwable.toAppError(): AppError = when (this) {
    is AppError -> this
    is CancellationException -> AppError.Cancelled
    is SocketTimeoutException -> AppError.Network(message, this, NetworkFailureKind.TIMEOUT)
    is TimeoutException -> AppError.Network(message, this, NetworkFailureKind.TIMEOUT)
    is IOException -> AppError.Network(message, this)
    else -> AppError.Unknown(message ?: "Unexpected error", this)
}

inline fun <T> AppResult<T>.getOrElse(default: (AppError) -> T): T = when (this) {
    is AppResult.Success -> data
    is AppResult.Failure -> default(error)
}

/**
 * Because Throwable is caught, a cancellation also ends up as a Failure holding AppError.Cancelled
 * instead of propagating.
 */
inline fun <T> runCatchingApp(block: () -> T): AppResult<T> = try {
    AppResult.success(block())
} catch (throwable: Throwable) {
    AppResult.failure(throwable.toAppError())
}
