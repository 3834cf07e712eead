/*
 * Parses replies into Response<T> and routes every outcome to onResponse. T is resolved by
 * reflection from the subclass, because erasure hides it at runtime, and is then passed to Gson.
 */
package com.dalvatra.voyage.net

import app.sdk.core.util.KeyValueCache
import sdk.core.common.util.ToastUtil

import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.response.BaseResponse
import com.dalvatra.lib.util.ClassUtil
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.model.response.Response

import java.lang.reflect.Type

abstract class IResponse<T> : BaseResponse<Response<T>>() {

    private val iType: Type

    init {
        val types = ClassUtil.findActualArgumentsType(
            this::class.java,
            IResponse::class.java
        )
        // The !! throws during construction when no type argument can be resolved.
        this.iType = types!![0]
    }

    override fun onFailed(errorModel: ErrorModel?, exception: Throwable?) {
        // Transport and parse failures are reported with the RETURN_DATA_ERROR code and a null
        // result.
        val message = exception?.message ?: BusinessCode.RETURN_DATA_ERROR.message()
        onResponse(BusinessCode.RETURN_DATA_ERROR.code, message)
    }

    override fun parse(json: String): Response<T> {
        return GsonUtils.fromJson<Response<T>>(json, GsonUtils.getType(Response::class.java, iType))
    }

    override fun onSuccess(result: Response<T>) {
        // A non-success code shows the server message as a toast, and onResponse still runs with
        // the full result.
        if (!KeyValueCache.isSuccess(result.code)) {
            parseServerError(result)
        }
        onResponse(result.code, result.message, result)
    }

    abstract fun onResponse(code: Int, message: String, result: Response<T>? = null)

    private fun parseServerError(result: Response<T>) {
        ToastUtil.show(result.message)
    }

}
