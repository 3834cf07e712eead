/*
 * An HTTP client per tag, on OkHttp. init builds the client from a Builder (host, timeout,
 * interceptor); rxJava2Api sends requests to endpoints relative to the host. GET sends the
 * parameters as the query, POST as a form, requestWithBody as a JSON body. Every answer is posted
 * to the main thread.
 */
package com.dalvatra.lib.net

import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.callback.IResponseInterceptor
import com.dalvatra.lib.net.enums.NetRequestEnum
import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.model.HttpInterface
import com.dalvatra.lib.net.response.BaseResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class NetClient private constructor() {

    companion object {
        /**
         * Holds one client per tag for the life of the process, so asking for the same tag twice
         * returns the same NetClient, and so the same host, client and interceptor.
         */
        private val clients = ConcurrentHashMap<String, NetClient>()

        @JvmStatic
        fun getInstance(tag: String): NetClient = clients.getOrPut(tag) { NetClient() }
    }

    /**
     * Set only by init, so any request sent before init fails with
     * UninitializedPropertyAccessException when enqueue reads it.
     */
    private lateinit var client: OkHttpClient
    private var hostUrl = ""
    private var responseInterceptor: IResponseInterceptor? = null
    /**
     * OkHttp calls back on its own threads, so every answer is posted through this handler to
     * reach callers on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    val rxJava2Api = RxJava2Api()

    /**
     * Applies timeOut, in milliseconds, to each of connect, read and write; the default of 10_000
     * gives ten seconds each. Calling init again replaces the client and host for all later
     * requests.
     */
    fun init(builder: Builder) {
        hostUrl = builder.hostUrl
        client = builder.getOKHttpBuilder()
            .connectTimeout(builder.timeOut, TimeUnit.MILLISECONDS)
            .readTimeout(builder.timeOut, TimeUnit.MILLISECONDS)
            .writeTimeout(builder.timeOut, TimeUnit.MILLISECONDS)
            .apply { builder.interceptor?.let { addInterceptor(it) } }
            .build()
    }

    fun setInterceptor(interceptor: IResponseInterceptor) {
        responseInterceptor = interceptor
    }

    class Builder private constructor() {
        internal var hostUrl = ""
        internal var timeOut = 10_000L
        internal var interceptor: Interceptor? = null
        /**
         * Handed out by getOKHttpBuilder so callers can add settings before init, which builds the
         * client from this same builder.
         */
        private val okHttpBuilder = OkHttpClient.Builder()

        fun hostUrl(hostUrl: String) = apply { this.hostUrl = hostUrl }

        fun timeOut(timeOut: Long) = apply { this.timeOut = timeOut }

        fun interceptor(interceptor: Interceptor) = apply { this.interceptor = interceptor }

        fun getOKHttpBuilder(): OkHttpClient.Builder = okHttpBuilder

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    inner class RxJava2Api {

        /**
         * With GET, each parameter becomes a query parameter that HttpUrl encodes; any other
         * method sends them as a form POST. A null map sends no parameters.
         */
        fun <T> request(api: HttpInterface, params: Map<String, String>?, response: BaseResponse<T>) {
            val url = urlOf(api)
            val request = if (api.getRequestMethod() == NetRequestEnum.GET) {
                val httpUrl = url.toHttpUrl().newBuilder()
                params?.forEach { (key, value) -> httpUrl.addQueryParameter(key, value) }
                Request.Builder().url(httpUrl.build()).get()
            } else {
                val form = FormBody.Builder()
                params?.forEach { (key, value) -> form.add(key, value) }
                Request.Builder().url(url).post(form.build())
            }
            enqueue(request.build(), response)
        }

        fun <T> requestWithBody(api: HttpInterface, body: Any, response: BaseResponse<T>) {
            // Always sends a POST, whatever method the endpoint declares, with the body serialised
            // by Gson.
            val json = GsonUtils.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())
            enqueue(Request.Builder().url(urlOf(api)).post(json).build(), response)
        }

        private fun urlOf(api: HttpInterface) = if (api.isFullUrl()) api.getUrl() else hostUrl + api.getUrl()

        private fun <T> enqueue(request: Request, response: BaseResponse<T>) {
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    ILogger.getLogger(BaseResponse.TAG).warn("request ${request.url} failed", e)
                    // A transport failure brings no HTTP status, so it is answered as code -1.
                    mainHandler.post { response.onFailed(ErrorModel(-1, e.message ?: "network error"), e) }
                }

                override fun onResponse(call: Call, reply: Response) {
                    // The body is read here, on OkHttp's thread, and use closes the reply. A
                    // missing body becomes "".
                    val body = reply.use { it.body?.string() ?: "" }
                    // Runs on OkHttp's thread for every reply, error statuses included, before the
                    // answer is posted or parsed.
                    responseInterceptor?.onResponse(request.url.toString(), reply.code, body)
                    mainHandler.post { deliver(reply.code, body, response) }
                }
            })
        }

        private fun <T> deliver(httpCode: Int, body: String, response: BaseResponse<T>) {
            // Any status outside 2xx, for example 404, goes to onFailed as ErrorModel(404, body)
            // without being parsed.
            if (httpCode !in 200..299) {
                response.onFailed(ErrorModel(httpCode, body), null)
                return
            }
            // Only parse is guarded, so an exception thrown in onSuccess is not turned into
            // onFailed.
            val data = try {
                response.parse(body)
            } catch (e: Exception) {
                response.onFailed(ErrorModel(httpCode, "parse error"), e)
                return
            }
            response.onSuccess(data)
        }
    }
}
