/*
 * Sets up the single HTTP client. initHttp registers a NetClient under a fixed tag with both
 * interceptors and then seeds the base headers, and httpApi looks that client up by the same tag.
 */
package com.dalvatra.voyage.net

import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.NetClient
import com.dalvatra.voyage.utils.IRuntimeConfig

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool

class HttpHolder private constructor() {

    private var initialized = false

    val headerInterceptor = HeaderInterceptor()
    val responseInterceptor: com.dalvatra.lib.net.callback.IResponseInterceptor = IResponseInterceptor()

    companion object {
        private const val HTTP_TAG = "voyage-http"
        var instance = HttpHolder()
    }

    fun httpApi(): NetClient.RxJava2Api = NetClient.getInstance(HTTP_TAG).rxJava2Api

    fun initHttp(timeOut: Long) {
        // Repeat calls only log a warning and return, so the first timeout and host are the ones
        // kept.
        if(initialized){
            ILogger.getLogger("VOYAGE")
                .warn("already initialized http library")
            return
        }
        ILogger.getLogger("VOYAGE")
            .info("initialize http library")
        initialized = true
        val builder = NetClient.Builder.newBuilder()
        builder.hostUrl(IRuntimeConfig.require().domain + "voyage/")
            .timeOut(timeOut)
            .interceptor(headerInterceptor)

        // At most five idle connections are kept, and each one is closed after ten idle seconds.
        builder.getOKHttpBuilder().connectionPool(ConnectionPool(5, 10, TimeUnit.SECONDS))

        NetClient.getInstance(HTTP_TAG).init(builder)
        NetClient.getInstance(HTTP_TAG).setInterceptor(responseInterceptor)
        // Runs after the client is built; it reads the runtime config and the top activity.
        headerInterceptor.setBaseHeaders()

    }

}
