/*
 * Keeps a shared set of custom headers and attaches a freshly signed copy of them to every OkHttp
 * request. intercept and getHeaderJson each copy the non-empty headers into a new map, add a nonce
 * and a timestamp, and sign the sorted result, so per-request values never reach the shared map.
 * The setBaseHeaders methods and the token methods fill that shared map.
 */
package com.dalvatra.voyage.net

import android.webkit.WebView

import app.sdk.core.util.KeyValueCache

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.voyage.utils.IRuntimeConfig

import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.random.Random

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    /** 自定义请求头部*/
    private val headers = ConcurrentHashMap<String, String>()

    /**
     * generate request sign
     * @param sign headers to sign, receives nonce, timestamp and signature
     */
    private fun generateSign(sign: MutableMap<String, String>) {
        // The nonce lies in 0 until Int.MAX_VALUE, and the timestamp is in milliseconds.
        sign["voyage-nonce"] = Random.nextInt(Int.MAX_VALUE).toString()
        sign["voyage-timestamp"] = System.currentTimeMillis().toString()
        val sortedHeaders: TreeMap<String, String> = TreeMap()
        for (key in sign.keys) {
            val value = sign[key]
            // Skips empty values, so the signature covers exactly the headers that addHeader will
            // send.
            if (!value.isNullOrEmpty()) {
                sortedHeaders[key] = value
            }
        }

        // The signature is added only after it is computed, so it is not part of its own input.
        sign["voyage-signature"] = KeyValueCache.encrypt(getSign(sortedHeaders))
    }

    // Example: {b=2, a=1} gives a=1&b=2, the same form as the order request's sign.
    private fun getSign(sortedHeaders: TreeMap<String, String>): String = KeyValueCache.sign(sortedHeaders)


    fun addHeader(key: String, value: String) {
        headers[key] = value
    }

    fun removeHeader(key: String) {
        headers.remove(key)
    }

    fun addToken(token: String) {
        // An empty token is ignored and leaves any earlier token in place.
        if (token.isNotEmpty()) {
            headers["voyage-client-token"] = token
        }
    }

    fun removeToken() {
        headers.remove("voyage-client-token")
    }


    private fun independentHeader(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = LinkedHashMap()
        // The null check covers a key that is removed between enumeration and lookup in the
        // concurrent map.
        val keys = this.headers.keys()
        while (keys.hasMoreElements()) {
            val headerKey = keys.nextElement()
            val headerValue = this.headers[headerKey]
            if (!headerValue.isNullOrEmpty()) {
                headers[headerKey] = headerValue
            }
        }
        return headers
    }


    fun getHeaderJson(): String {
        val headers = independentHeader()
        generateSign(headers)

        return GsonUtils.toJson(headers)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()

        val headers = independentHeader()
        generateSign(headers)
        addHeader(builder, headers)
        return chain.proceed(builder.build())
    }

    private fun addHeader(builder: Request.Builder, headers: Map<String, String>) {
        for (key in headers.keys) {
            val value: String? = headers[key]
            if (!value.isNullOrEmpty()) {
                builder.addHeader(key, value)
            }
        }
    }

    fun setBaseHeaders() {
        headers["voyage-app-id"] = IRuntimeConfig.require().appId
        headers["voyage-signature-method"] = "HMAC-SHA1"
        headers["voyage-version"] = "1.0.3.1"
        headers["voyage-client-ptype"] = "1"
        val activity = ActivityUtils.getTopActivity()
        // Creating a WebView ties this call to the UI thread. Without a top activity, the
        // http.agent property or an empty string is used, and an empty value is never sent.
        val ua = activity?.run {
            val webView = WebView(this)
            webView.settings.userAgentString.also { webView.destroy() }
        }
        headers["voyage-client-ua"] = ua ?: System.getProperty("http.agent") ?: ""

        headers["voyage-client-source"] = IRuntimeConfig.require().channel //渠道号
    }

    fun setBaseHeadersAfterAgreePolicy(){

        // The uuid and device model headers are sent only after this has been called; the user
        // agent is also read again here.
        headers["voyage-client-uuid"] = IRuntimeConfig.require().uuid
        headers["voyage-client-model"] = DeviceUtils.getModel()
        val activity = ActivityUtils.getTopActivity()
        val ua = activity?.run {
            val webView = WebView(this)
            webView.settings.userAgentString.also { webView.destroy() }
        }
        headers["voyage-client-ua"] = ua ?: System.getProperty("http.agent") ?: ""

    }


}
