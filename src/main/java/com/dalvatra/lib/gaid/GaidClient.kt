/*
 * Reads the Google advertising id. Play services answers it through a blocking call that must not
 * run on the main thread, so the read runs on its own thread and the answer is posted back to the
 * main thread: SUCCESS with the id, or a failure code with the reason.
 */
package com.dalvatra.lib.gaid

import android.content.Context
import com.blankj.utilcode.util.ThreadUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import kotlin.concurrent.thread

object GaidClient {

    /**
     * The callback always runs on the main thread, after getGaid has returned.
     */
    fun getGaid(context: Context, callback: IJsonCallback) {
        val appContext = context.applicationContext ?: context
        thread(name = "gaid-reader") {
            try {
                val id = AdvertisingIdClient.getAdvertisingIdInfo(appContext).id
                ThreadUtils.runOnUiThread {
                    if (id.isNullOrEmpty()) {
                        onCallback(callback, GaidCode.EMPTY_ID)
                    } else {
                        onCallback(callback, GaidCode.SUCCESS, id)
                    }
                }
            } catch (e: Exception) {
                ILogger.getLogger("gaid").warn("read advertising id failed", e)
                val message = e.localizedMessage ?: GaidCode.FETCH_FAILED.message()
                ThreadUtils.runOnUiThread { callback.onCallback(GaidCode.FETCH_FAILED.code(), message) }
            }
        }
    }
}
