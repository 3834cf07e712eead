/*
 * Sees the raw reply of every request before it is parsed.
 */
package com.dalvatra.lib.net.callback

interface IResponseInterceptor {
    fun onResponse(url: String, code: Int, body: String)
}
