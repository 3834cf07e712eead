/*
 * Sends AppsFlyer in-app events through the shared AppsFlyerLib instance and the application
 * context. Each event gets an AppsflyerEventCallback tagged with its name. The enum overload and
 * the register helper both convert to the string-keyed form before sending.
 */
package com.dalvatra.voyage.business

import app.sdk.core.event.AppsflyerEvent
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.Utils
import com.dalvatra.voyage.utils.IRuntimeConfig

internal object AppsflyerEventBusiness {

    const val PARAMS_OPENID = "af_openid"
    const val PARAMS_PRODUCT_ID = "af_goodsid"
    const val PARAMS_PRODUCT_NUM = "af_goodsnum"
    const val PARAMS_USERID = "af_userid"

    /**
     * 上报事件
     */
    fun logEvent(
        eventName: String, values: Map<String, Any?> = mapOf()
    ) {
        //发送appsflyer事件
        AppsFlyerLib.getInstance().logEvent(
            Utils.getApp(), eventName, values, AppsflyerEventCallback(eventName)
        )
    }

    internal fun logEvent(eventName: AppsflyerEvent, values: Map<String, Any?> = mapOf()) {
        logEvent(eventName.value(), values)
    }

    /**
     * 注册完成
     */
    fun reportRegisterComplete(userId: String) {
        // The register event carries the openId from runtime config and the given userId under the
        // af_ keys.
        val params = mutableMapOf<String, Any?>().apply {
            put(PARAMS_OPENID, IRuntimeConfig.require().openId)
            put(PARAMS_USERID, userId)
        }
        logEvent(AppsflyerEvent.REGISTER_COMPLETE.value(), params)
    }
}
