/*
 * Receives one request's outcome on the main thread: parse turns the body into T, then onSuccess
 * gets it; a transport error, an HTTP error or a parse error goes to onFailed.
 */
package com.dalvatra.lib.net.response

import com.dalvatra.lib.net.model.ErrorModel

abstract class BaseResponse<T> {

    companion object {
        const val TAG = "BaseResponse"
    }

    @Suppress("UNCHECKED_CAST")
    open fun parse(json: String): T = json as T

    abstract fun onSuccess(data: T)

    abstract fun onFailed(errorModel: ErrorModel?, exception: Throwable?)
}
