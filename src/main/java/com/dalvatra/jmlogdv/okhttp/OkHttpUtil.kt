/*
 * The one OkHttp client of the log part, carrying the task id header.
 */
package com.dalvatra.jmlogdv.okhttp

import com.dalvatra.jmlogdv.net.HeaderInterceptor

import okhttp3.OkHttpClient

object OkHttpUtil {

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor.get())
        .build()
}
