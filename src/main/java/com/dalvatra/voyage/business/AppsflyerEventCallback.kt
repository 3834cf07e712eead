/*
 * Logs whether AppsFlyer accepted the event it is named after.
 */
package com.dalvatra.voyage.business

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.dalvatra.lib.log.ILogger

/**
 * The name only labels the two log lines: info when AppsFlyer accepts the event, warn with its
 * code and message when it refuses.
 */
class AppsflyerEventCallback(private val eventName: String) : AppsFlyerRequestListener {

    override fun onSuccess() {
        ILogger.getLogger("VOYAGE").info("appsflyer event $eventName sent")
    }

    override fun onError(code: Int, message: String) {
        ILogger.getLogger("VOYAGE").warn("appsflyer event $eventName failed: $code $message")
    }
}
