/*
 * Models an operation outcome as either a success value or one of a closed set of error kinds.
 * Because both hierarchies are sealed, a when over them can be exhaustive without an else branch.
 */
package com.lanlevio.futureai.core.common

/** 一次操作的结果：成功时携带数据，失败时携带 [AppError]。 */
sealed class AppResult<out T> {
    data class Success<T>(val data: T) : AppResult<T>()
    /**
     * Typed as AppResult<Nothing> so that, with the covariant out T, one Failure value fits any
     * AppResult<T>.
     */
    data class Failure(val error: AppError) : AppResult<Nothing>()

    companion object {
        fun <T> success(value: T): AppResult<T> = Success(value)
        fun <T> failure(error: AppError): AppResult<T> = Failure(error)
    }
}

/** 网络失败的种类：超时或连接失败。 */
enum class NetworkFailureKind { TIMEOUT, CONNECTION }

/**
 * 应用内统一的错误类型。它是接口，所以 [toAppError] 可以把本身实现了它的异常原样返回。
 */
sealed interface AppError {
    /**
     * Nullable because Network, Parse and Cancelled may carry no message, while the other kinds
     * narrow it to a non-null String.
     */
    val message: String?

    data class Network(
        override val message: String?,
        val cause: Throwable?,
        val kind: NetworkFailureKind = NetworkFailureKind.CONNECTION
    ) : AppError

    data class Configuration(override val message: String) : AppError

    data class Parse(override val message: String?, val cause: Throwable? = null) : AppError

    data class Unknown(override val message: String, val cause: Throwable?) : AppError

    data class Auth(override val message: String, val statusCode: Int? = null) : AppError

    data class RateLimited(
        override val message: String,
        val retryAfterSeconds: Long? = null,
        val statusCode: Int? = null
    ) : AppError

    data class Server(override val message: String, val statusCode: Int? = null) : AppError

    data class ModelUnavailable(override val message: String, val statusCode: Int? = null) : AppError

    /**
     * Unlike the other kinds that take a status code, this one requires it.
     */
    data class Http(override val message: String, val statusCode: Int) : AppError

    /** 请求被取消；没有消息。 */
    data object Cancelled : AppError {
        override val message: String? get() = null
    }
}
