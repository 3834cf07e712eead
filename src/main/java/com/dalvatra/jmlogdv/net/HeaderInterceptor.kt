/*
 * Adds the current log task id to every request of the log client, as the jmlogdv-task-id header,
 * so the log server files an upload under its task. Nothing is added while the id is 0.
 */
package com.dalvatra.jmlogdv.net

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor private constructor() : Interceptor {

    /** Set from the main thread, read on OkHttp's threads. */
    @Volatile
    var taskId: Long = 0L

    override fun intercept(chain: Interceptor.Chain): Response {
        val id = taskId
        val request = if (id == 0L) {
            chain.request()
        } else {
            chain.request().newBuilder().header(TASK_ID_HEADER, id.toString()).build()
        }
        return chain.proceed(request)
    }

    companion object {
        const val TASK_ID_HEADER = "jmlogdv-task-id"

        private val instance = HeaderInterceptor()

        @JvmStatic
        fun get(): HeaderInterceptor = instance
    }
}
