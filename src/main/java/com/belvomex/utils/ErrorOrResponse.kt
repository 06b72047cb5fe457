/*
 * Wraps a result that is exactly one of two cases; callers test isError or isResponse before
 * calling the matching take accessor.
 */
package com.belvomex.utils

/**
 * Holds either an error or a response.
 */
sealed class ErrorOrResponse<ErrorType, ResponseType> {
    class Error<ErrorType, ResponseType>(val error: ErrorType) :
            ErrorOrResponse<ErrorType, ResponseType>()

    class Response<ErrorType, ResponseType>(val response: ResponseType) :
            ErrorOrResponse<ErrorType, ResponseType>()

    val isError: Boolean
        get() = this is Error<*, *>
    val isResponse: Boolean
        get() = this is Response<*, *>

    /**
     * Throws ClassCastException when called on a Response, so check isError first.
     */
    fun takeError() = (this as Error<ErrorType, ResponseType>).error
    fun takeResponse() = (this as Response<ErrorType, ResponseType>).response
}
