package apm.core.config.network

import com.galleza.common.apm.apmcore.model.NetworkResponseModel

/**
 * Outcome of one APM server call: a 2xx reply with dm_error 0, another reply (model null when the
 * body could not be parsed), or an exception before any reply.
 */
sealed class ApiResult<T> {
    data class SuccessResult<T>(val code: Int, @JvmField val model: NetworkResponseModel<T>) : ApiResult<T>()
    data class FailureResult<T>(val code: Int, @JvmField val model: NetworkResponseModel<T>?, val body: String?) : ApiResult<T>()
    data class ErrorResult<T>(val throwable: Throwable) : ApiResult<T>()
}
