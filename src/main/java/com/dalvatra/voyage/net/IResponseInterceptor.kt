/*
 * Logs the raw reply of every SDK request.
 */
package com.dalvatra.voyage.net

import com.dalvatra.lib.log.ILogger

class IResponseInterceptor : com.dalvatra.lib.net.callback.IResponseInterceptor {

    override fun onResponse(url: String, code: Int, body: String) {
        ILogger.getLogger("VOYAGE").debug("response of $url: $code $body")
    }
}
